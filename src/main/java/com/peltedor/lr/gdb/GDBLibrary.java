/*
 * Singleton that owns the deserialized object list and rebuilds two lookup tables from it after
 * each load. load reads the binary FST form and loadFromJson reads libGDX Json from a string or a
 * file; both replace data and then call finishLoad. finishLoad registers the objects, patches
 * references queued during reading, sets the loaded flag, and only then calls each object's
 * onFinishLoad. GDBObjectRef instances read while loaded is false queue themselves through
 * addPendingRef, which is why resetState clears the flag before reading. dispose nulls the
 * singleton so that the next getInstance builds a fresh one.
 */
package com.peltedor.lr.gdb;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.BootstrapData;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.audio.WorldAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.PrefabConfig;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.bootstrap.config.WorldConfig;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.bootstrap.ui.CustomUIData;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.editor.EntityUnityPrefab;
import com.peltedor.lr.entity.EntityEditorPrefab;
import com.peltedor.lr.player.achievements.AchievementDesc;
import com.peltedor.lr.player.meta.MetaConfig;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.stat.StatConfig;
import com.peltedor.lr.player.stat.StatDesc;
import com.peltedor.lr.pool.PoolConfig;
import com.peltedor.lr.resource.AtlasAnimationResource;
import com.peltedor.lr.resource.AtlasNinePatchResource;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.resource.BitmapFontResource;
import com.peltedor.lr.resource.LocalizationResource;
import com.peltedor.lr.resource.MusicResource;
import com.peltedor.lr.resource.ParticleEffectResource;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.resource.TextureResource;
import com.peltedor.lr.serialization.SerializationHelper;

import java.io.InputStream;
import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;
import org.nustaq.serialization.FSTObjectInput;

// Loads the game database objects from bootstrap/lib.gdb (or its JSON form) and indexes them by id and by class.

public class GDBLibrary {

    /**
     * Created lazily by getInstance and cleared by dispose; GDBObjectRef reads it directly, so it
     * must exist before any nonzero reference is deserialized.
     */
    public static GDBLibrary instance = null;

    /**
     * Absolute path that loadFromJson reads when it is given no JSON string; it is built with a
     * backslash separator.
     */
    public static String libraryPath = SerializationHelper.rawAssetsPath + "bootstrap\\lib.gdb.json";

    public GDBLibraryData data;
    /**
     * Keyed by object id; a later object with the same id replaces the earlier entry here, while
     * the per-class list keeps both.
     */
    private final IntMap<GDBObject> objectsById;
    /**
     * Keyed by exact runtime class, so a lookup by a superclass finds nothing.
     */
    private ObjectMap<Class<? extends GDBObject>, Array<GDBObject>> objectsByClass;
    /**
     * Holds references read before loaded becomes true; finishLoad resolves them and empties the
     * queue.
     */
    private Array<GDBObjectRef> pendingRefs;
    /**
     * When non-null, entry n names the nth object of m_gdbObjectArray during finishLoad.
     */
    private Array<String> objectNames = null;
    private boolean loaded = false;
    private Array<ClassRegistration> classRegistrations;

    private void registerObject(GDBObject obj) {
        objectsById.put(obj.getId(), obj);
        Array<GDBObject> tList = objectsByClass.get(obj.getClass());
        if (tList == null) {
            tList = new Array<>();
            objectsByClass.put(obj.getClass(), tList);
        }
        tList.add(obj);
    }

    private void registerClass(Class<?> clazz, int loadPriority) {
        classRegistrations.add(new ClassRegistration(clazz, loadPriority));
    }

    private GDBLibrary() {

        // In launch mode 0 the registration list stays null, which dispose tolerates.
        if( MainGame.getLaunchMode() != 0)
        {
            classRegistrations = new Array<ClassRegistration>();
            registerClasses();
        }
        data = new GDBLibraryData();
        objectsById = new IntMap<>();
        pendingRefs = new Array<GDBObjectRef>();
        objectsByClass = new ObjectMap<>();
    }

    /**
     * Clearing loaded makes references deserialized next queue themselves instead of looking up
     * the stale tables.
     */
    private void resetState(boolean retainNames) {
        pendingRefs.clear();
        loaded = false;

    }

    public static GDBLibrary getInstance() {
        if (instance == null) {
            instance = new GDBLibrary();
        }
        return instance;
    }

    /**
     * Order matters: the tables are rebuilt first, queued refs are then resolved against them, and
     * onFinishLoad runs last so every object sees resolved refs and isLoaded true.
     */
    private void finishLoad(boolean isLauncherLoad) {
        objectsById.clear();
        objectsByClass.clear();
        objectsById.ensureCapacity(data.m_gdbObjectArray.size);
        Iterator ti = data.m_gdbObjectArray.iterator();
        int n = 0;
        while (ti.hasNext()) {
            GDBObject obj = (GDBObject) ti.next();

            registerObject(obj);
            if (objectNames != null) {
                // Names are matched by position, so objectNames needs at least as many entries as
                // the object array.
                obj.setName(objectNames.get(n));
            }
            n++;
        }

        //Resolve the refs
        ti = pendingRefs.iterator();
        while (ti.hasNext()) {
            GDBObjectRef ref = (GDBObjectRef) ti.next();
            // An id missing from the table resolves to null, which setObject turns into id 0.
            ref.setObject(objectsById.get(ref.getObjectId()));
        }
        pendingRefs.clear();
        loaded = true;

        ti = data.m_gdbObjectArray.iterator();
        while (ti.hasNext()) {
            GDBObject obj = (GDBObject) ti.next();
            obj.onFinishLoad(isLauncherLoad);
        }
    }

    private Json createJsonSerializer() {
        return new Json();
    }

    public GDBObject getObjectById(int id) {
        return objectsById.get(id);
    }

    /**
     * Matches the exact class only and returns null both for an unknown class and for an empty
     * list; otherwise it returns the first object registered for that class.
     */
    public <T extends GDBObject> T getFirstOfType(Class<T> type) {
        Array<GDBObject> obs = objectsByClass.get(type);
        if (obs != null) {
            if (obs.size > 0) {
                return (T) obs.get(0);
            }
        }
        return null;
    }
    
    /**
     * Returns its argument, so a null argument yields null whether or not the file read succeeded;
     * isLoaded tells the two outcomes apart.
     */
    public String loadFromJson(String json) {
        resetState(false);

        Json docser = createJsonSerializer();
       
        // JSON fields that the target classes lack are skipped instead of failing the read.
        docser.setIgnoreUnknownFields(true);

        if (json == null) {
            try {
                data = docser.fromJson(GDBLibraryData.class, Gdx.files.absolute(libraryPath));
            } catch (Exception ex) {
                // On failure data keeps its previous value and loaded stays false, because
                // finishLoad is skipped.
                System.out.println("Error Deserializing GDBLibrary:" + ex.getMessage());
                return null;
            }
        } else {
            data = docser.fromJson(GDBLibraryData.class, json);
        }

        finishLoad(false);
        return json;
    }

    /**
     * Root wrapper for both formats; its only payload is the ordered object list, and that order
     * sets both name matching and onFinishLoad order.
     */
    @Transient
    public static class GDBLibraryData implements Json.Serializable {

        @Serialize
        public Array<GDBObject> m_gdbObjectArray;

        public GDBLibraryData() {
            m_gdbObjectArray = new Array<>(true, 16);
        }

        @Override
        public void read(Json docser, JsonValue data) {
            docser.readFields(this, data);
        }

        @Override
        public void write(Json json) {
            json.writeFields(this);
        }
    }

    /**
     * Registration order differs from level order: MetaConfig and AchievementDesc at level 6 come
     * after the level-8 audio classes, so list position does not imply level.
     */
    public void registerClasses() {
        registerClass(WorldDesc.class, 1);
        registerClass(CharacterDesc.class, 1);
        registerClass(WorldGroupDesc.class, 1);
        registerClass(WorldConfig.class, 1);

        //Resources
        registerClass(AtlasAnimationResource.class, 2);
        registerClass(AtlasSpriteResource.class, 2);
        registerClass(AtlasNinePatchResource.class, 2);
        registerClass(ParticleEffectResource.class, 2);
        registerClass(TextureResource.class, 2);
        registerClass(SoundResource.class, 2);
        registerClass(MusicResource.class, 2);
        registerClass(BitmapFontResource.class, 2);
        registerClass(LocalizationResource.class, 2);

        //Prefabs
        registerClass(EntityEditorPrefab.class, 3);
        registerClass(EntityUnityPrefab.class, 3);

        registerClass(PrefabConfig.class, 3);
        registerClass(PoolConfig.class, 4);

        registerClass(BootstrapData.class, 4);
        registerClass(Tag.class, 4);
        registerClass(TagConfig.class, 4);

        registerClass(WorldUIData.class, 5);
        registerClass(MainMenuUIData.class, 5);
        registerClass(CustomUIData.class, 5);

        registerClass(MetaItemDesc.class, 6);

        registerClass(StatConfig.class, 7);
        registerClass(StatDesc.class, 7);

        registerClass(MainMenuAudioData.class, 8);
        registerClass(WorldAudioData.class, 8);

        registerClass(MetaConfig.class, 6);
        registerClass(AchievementDesc.class, 6);

    }


    public static class ClassRegistration {
        public Class<?> type;
        public int level;

        ClassRegistration(Class<?> type, int level) {
            this.type = type;
            this.level = level;
        }
    }

    /**
     * Called by references deserialized while the library is not loaded; the next finishLoad
     * resolves them and drops them from the queue.
     */
    public void addPendingRef(GDBObjectRef ref) {
        pendingRefs.add(ref);
    }

    /**
     * Returns the live internal list rather than a copy, or null when there are none; changing the
     * list changes later lookups.
     */
    public <T extends GDBObject> Array<GDBObject> getObjectsOfType(Class<T> type) {
        Array<GDBObject> oa = objectsByClass.get(type);
        if (oa != null) {
            if (oa.size > 0) {
                return oa;
            }
        }
        return null;
    }

    /**
     * Resets every object to id 0 with no name before clearing, then nulls the fields and the
     * singleton, so this instance is unusable afterwards and getInstance builds a new one.
     */
    public void dispose() {

        loaded = false;
        pendingRefs.clear();
        objectsByClass.clear();

        Iterator i = data.m_gdbObjectArray.iterator();
        while (i.hasNext()) {
            GDBObject gdbO = (GDBObject) i.next();
            gdbO.reset();
        }
        data.m_gdbObjectArray.clear();
        if (objectNames != null) {
            objectNames.clear();
        }

        if (classRegistrations != null) {
            classRegistrations.clear();
        }

        data = null;
        objectsByClass = null;
        pendingRefs = null;
        objectNames = null;
        classRegistrations = null;
        instance = null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the binary form with the game's serializer; a read failure is only printed, and
     * finishLoad still runs on whatever data already holds.
     */
    public void load() {
        resetState(true);


        InputStream is = Gdx.files.internal("bootstrap/lib.gdb").read();

        FSTObjectInput oi ;


        // The finally block closes the FST wrapper first and then the raw stream, whether or not
        // the read succeeded.
        oi = new FSTObjectInput(is, MainGame.instance.getSerializer());
        try {
            data = (GDBLibraryData) oi.readObject(GDBLibraryData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            try {
                oi.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StreamUtils.closeQuietly(is);
        }

        finishLoad(true);
    }
}

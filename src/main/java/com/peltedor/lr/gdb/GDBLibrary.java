package com.peltedor.lr.gdb;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.m;
import com.badlogic.gdx.utils.o;
import com.badlogic.gdx.utils.q;
import com.badlogic.gdx.utils.x;
import com.peltedor.lr.GameApp;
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
import org.nustaq.serialization.l;

// Loads the game database objects from bootstrap/lib.gdb (or its JSON form) and indexes them by id and by class.

public class GDBLibrary {

    /**
     * Created on first getInstance. dispose sets it back to null, so the next call builds a fresh
     * library.
     */
    public static GDBLibrary instance = null;

    /**
     * Used by loadFromJson only when no string is passed. The binary load reads bootstrap/lib.gdb
     * instead.
     */
    public static String libraryPath = SerializationHelper.rawAssetsPath + "bootstrap\\lib.gdb.json";

    public GDBLibraryData data;
    private final m<GDBObject> objectsById;
    private x<Class<? extends GDBObject>, Array<GDBObject>> objectsByClass;
    private Array<GDBObjectRef> pendingRefs;
    private Array<String> objectNames = null;
    private boolean loaded = false;
    private Array<ClassRegistration> classRegistrations;

    /**
     * The per-class list is keyed by getClass(), not by a declared supertype, so lookups must pass
     * the object's exact class.
     */
    private void registerObject(GDBObject obj) {
        objectsById.a(obj.getId(), obj);
        Array<GDBObject> tList = objectsByClass.c(obj.getClass());
        if (tList == null) {
            tList = new Array<>();
            objectsByClass.a(obj.getClass(), tList);
        }
        tList.a(obj);
    }

    private void registerClass(Class<?> clazz, int loadPriority) {
        classRegistrations.a(new ClassRegistration(clazz, loadPriority));
    }

    private GDBLibrary() {

        // Class registrations exist only when the launch mode is nonzero; otherwise the list stays
        // null, and dispose checks for that.
        if( GameApp.getLaunchMode() != 0)
        {
            classRegistrations = new Array<ClassRegistration>();
            registerClasses();
        }
        data = new GDBLibraryData();
        objectsById = new m<>();
        pendingRefs = new Array<GDBObjectRef>();
        objectsByClass = new x<>();
    }

    private void resetState(boolean retainNames) {
        pendingRefs.d();
        loaded = false;

    }

    public static GDBLibrary getInstance() {
        if (instance == null) {
            instance = new GDBLibrary();
        }
        return instance;
    }

    /**
     * Order matters. Every object is indexed before pending refs are resolved, so a ref may point
     * at any object in the file. loaded becomes true only after that, and onFinishLoad runs last
     * so objects can follow their refs. Names, when present, are matched to objects by position.
     */
    private void finishLoad(boolean isLauncherLoad) {
        objectsById.a();
        objectsById.d(data.m_gdbObjectArray.size);
        Iterator ti = data.m_gdbObjectArray.h();
        int n = 0;
        while (ti.hasNext()) {
            GDBObject obj = (GDBObject) ti.next();

            registerObject(obj);
            if (objectNames != null) {
                obj.setName(objectNames.a(n));
            }
            n++;
        }

        //Resolve the refs
        ti = pendingRefs.h();
        while (ti.hasNext()) {
            GDBObjectRef ref = (GDBObjectRef) ti.next();
            ref.setObject(objectsById.b(ref.getObjectId()));
        }
        // Refs read after loaded is true look up their object at once, so this queue is only
        // needed during the load.
        pendingRefs.d();
        loaded = true;

        ti = data.m_gdbObjectArray.h();
        while (ti.hasNext()) {
            GDBObject obj = (GDBObject) ti.next();
            obj.onFinishLoad(isLauncherLoad);
        }
    }

    private o createJsonSerializer() {
        o docser = new o();
        return docser;
    }

    public GDBObject getObjectById(int id) {
        return objectsById.b(id);
    }

    /**
     * Returns the first object of exactly this class in load order, or null when there is none.
     */
    public <T extends GDBObject> T getFirstOfType(Class<T> type) {
        Array<GDBObject> obs = objectsByClass.c(type);
        if (obs != null) {
            if (obs.size > 0) {
                return (T) obs.a(0);
            }
        }
        return null;
    }
    
    /**
     * Loads from the given string, or from libraryPath when json is null. Returns json unchanged,
     * so the file path always yields null. A file read error is printed and returns before
     * finishLoad, leaving loaded false. Parse errors on a supplied string are not caught here.
     */
    public String loadFromJson(String json) {
        resetState(false);

        o docser = createJsonSerializer();
       
        docser.a(true);

        if (json == null) {
            try {
                data = docser.a(GDBLibraryData.class, Gdx.e.c(libraryPath));
            } catch (Exception ex) {
                System.out.println("Error Deserializing GDBLibrary:" + ex.getMessage());
                return null;
            }
        } else {
            data = docser.b(GDBLibraryData.class, json);
        }

        finishLoad(false);
        return json;
    }

    /**
     * Root serialized container. The array is created ordered with an initial capacity of 16.
     */
    @Transient
    public static class GDBLibraryData implements o.c {

        @Serialize
        public Array<GDBObject> m_gdbObjectArray;

        public GDBLibraryData() {
            m_gdbObjectArray = new Array<>(true, 16);
        }

        @Override
        public void a(o docser, q data) {
            docser.a(this, data);
        }
    }

    /**
     * Levels are stored exactly as given and nothing here sorts them. List order is therefore not
     * level order: MetaConfig at 6 follows the level 8 audio data.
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


    /**
     * Pairs a class with the load level passed to registerClass.
     */
    public static class ClassRegistration {
        public Class<?> type;
        public int level;

        ClassRegistration(Class<?> type, int level) {
            this.type = type;
            this.level = level;
        }
    }

    /**
     * The queue is emptied by resetState at the start of a load and by finishLoad at its end, so
     * refs must be queued during the load itself.
     */
    public void addPendingRef(GDBObjectRef ref) {
        pendingRefs.a(ref);
    }

    /**
     * Returns null rather than an empty array when no object of exactly this class is loaded, so
     * callers must null-check.
     */
    public <T extends GDBObject> Array<GDBObject> getObjectsOfType(Class<T> type) {
        Array<GDBObject> oa = objectsByClass.c(type);
        if (oa != null) {
            if (oa.size > 0) {
                return oa;
            }
        }
        return null;
    }

    /**
     * Resets every object, which zeroes its id and name, then drops the singleton. This instance
     * cannot be reused afterwards because its collections are nulled.
     */
    public void dispose() {

        loaded = false;
        pendingRefs.d();
        objectsByClass.a();

        Iterator i = data.m_gdbObjectArray.h();
        while (i.hasNext()) {
            GDBObject gdbO = (GDBObject) i.next();
            gdbO.reset();
        }
        data.m_gdbObjectArray.d();
        if (objectNames != null) {
            objectNames.d();
        }

        if (classRegistrations != null) {
            classRegistrations.d();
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
     * On a read failure the error is only printed, and finishLoad still runs over whatever data
     * held before.
     */
    public void load() {
        resetState(true);


        InputStream is = Gdx.e.b("bootstrap/lib.gdb").b();

        l oi ;


        oi = new l(is, GameApp.instance.getSerializer());
        try {
            data = (GDBLibraryData) oi.a(GDBLibraryData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            try {
                oi.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        finishLoad(true);
    }
}

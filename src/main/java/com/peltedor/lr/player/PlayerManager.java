/*
 * Loads, applies and writes the player's progress, and keeps the audio flag plus the cached
 * character and world ids in preferences. init builds the stat, meta and achievement managers,
 * reads or creates the version record, then loads the save in that record's slot or writes a first
 * one there. After that it syncs meta items and restores preferences, and only then lets saves
 * through. The savegame, the version record and the settings store are shared by these steps. Each
 * later save writes to the next of five slot files and moves the record's slot pointer there.
 */
package com.peltedor.lr.player;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.platform.MetaQuery;
import com.peltedor.lr.player.achievements.AchievementManager;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.serialization.SerializationHelper;

public class PlayerManager {

    /**
     * Created on demand by writeSavegame or saveSlot. Loading applies a deserialized save to the
     * managers without storing it in this field.
     */
    private Savegame savegame;
    private boolean audioOn = true;
    /**
     * Stays false until enableSaving, so saveSlot returns false and writes nothing while init is
     * still loading.
     */
    private boolean saveEnabled;
    /**
     * Holds the audioOn, cacheCC and cacheCW keys. Writes reach storage only on flush().
     */
    private final Preferences settings = Gdx.app.getPreferences("com.peltedor.lrgame");

    /**
     * Read from rt/vcache by loadVersion. Its slot picks which rt/scache file is read at startup
     * and moves forward on each successful save.
     */
    private CacheVersion version;
    private boolean slotDirty;

    public MetaManager metaItemManager;
    public StatManager statManager;
    public AchievementManager achievementManager;

    public PlayerManager() {
        metaItemManager = new MetaManager();
        statManager = new StatManager();
        achievementManager = new AchievementManager();
    }

    /**
     * Hands the meta manager to the input handler's MetaQuery when one exists, and does nothing
     * otherwise.
     */
    private void syncMetaItems() {
        MetaQuery metaQuery = MainGame.instance.getInputHandler();
        if (metaQuery != null) {
            metaQuery.matches(metaItemManager);
        }
    }

    /**
     * A cached character or world is restored only if its meta item is owned. Otherwise
     * the key is reset to the current desc id. Settings are flushed only when a key was written.
     */
    private void loadPreferences() {
        boolean dirty = false;
        // Reset to true so that a missing key means audio on, and that default is written back.
        audioOn = true;
        if (settings != null) {
            if (settings.contains("audioOn")) {
                audioOn = settings.getBoolean("audioOn",true);
            }
            else {
                settings.putBoolean("audioOn",audioOn);
                dirty = true;
            }

            CharacterDesc cc = null;
            WorldDesc cw = null;

            GDBObject gdbObject;
            MetaItemDesc unsealedRuleGroup;

            // The current character id is the fallback written to cacheCC whenever the cached id
            // cannot be restored.
            int cc_id = MainGame.instance.characterDesc.getId();
            if (settings.contains("cacheCC"))  {
                int cch = settings.getInteger("cacheCC", cc_id);
                // The lookup may return null or an object of another type. The instanceof check
                // then leaves cc null, and the key is overwritten. For example, a cached id that
                // names a WorldDesc is replaced by cc_id.
                gdbObject = GDBLibrary.instance.getObjectById(cch);
                cc = (gdbObject instanceof CharacterDesc) ?
                    (CharacterDesc) gdbObject : null;
                unsealedRuleGroup = (cc != null) ?
                    cc.m_metaItemDesc.getTypedObject() : null;

                if (unsealedRuleGroup != null
                    && unsealedRuleGroup.info != null
                    && unsealedRuleGroup.info.isOwned()) {
                    MainGame.instance.characterDesc = cc;
                }
                else {
                    settings.putInteger("cacheCC", cc_id);
                    dirty = true;
                }
            }
            else {
                settings.putInteger("cacheCC", cc_id);
                dirty = true;
            }

            int cw_id = MainGame.instance.worldDesc.getId();
            if (settings.contains("cacheCW")) {
                int cwh = settings.getInteger("cacheCW", cw_id);
                gdbObject = GDBLibrary.instance.getObjectById(cwh);
                cw = (gdbObject instanceof WorldDesc) ?
                    (WorldDesc) gdbObject : null;
                unsealedRuleGroup = (cw != null) ?
                    cw.m_metaItemDesc.getTypedObject() : null;

                if (unsealedRuleGroup != null
                    && unsealedRuleGroup.info != null
                    && unsealedRuleGroup.info.isOwned()) {
                    MainGame.instance.worldDesc = cw;
                    // The world group is taken from the restored world, so the world and its group
                    // stay matched.
                    MainGame.instance.worldGroupDesc = cw.m_worldGroupDesc.getTypedObject();
                }
                else {
                    settings.putInteger("cacheCW", cw_id);
                    dirty = true;
                }
            }
            else {
                settings.putInteger("cacheCW", cw_id);
                dirty = true;
            }

            // Each branch that wrote a key set dirty, so a run that only reads restored values
            // never flushes.
            if (dirty) {
                settings.flush();
            }
        }
    }

    /**
     * Writes an initial save to the current slot unless an existing one loads. loadSavegame only
     * runs when the first check passes, and loading there also applies the save to the managers. A
     * newly created Savegame carries identity fields only, since writeTo() is not called here.
     */
    private void writeSavegame() {
        // Builds the path from the prefix plus the slot number, so slot 3 gives rt/scache3. With
        // no version record it uses slot 0.
        String path = String.format("%s%d", "rt/scache",
            version != null ? version.slot : 0);
        boolean shouldWrite = true;
        if (Gdx.files.local(path).exists() && loadSavegame()) {
            shouldWrite = false;
        }
        if (savegame == null) {
            savegame = new Savegame();
        }
        if (shouldWrite) {
            savegame.populateIdentity();
            SerializationHelper.saveAsset(path, savegame, Savegame.class);
        }
    }

    /**
     * Reuses the stored record when it loads. Otherwise it creates one with a random version and
     * slot 0, the int default, and saves it at once so later slot updates have a file to replace.
     */
    private void loadVersion() {
        CacheVersion savedVersion = SerializationHelper.
            loadAsset("rt/vcache", CacheVersion.class);
        if (savedVersion != null) {
            version = savedVersion;
        }
        else {
            version = new CacheVersion();
            version.generateVersion();
            SerializationHelper.saveAsset("rt/vcache",
                version, CacheVersion.class);
        }
    }

    public Savegame getSavegame() {
        return savegame;
    }

    /**
     * Flushes at once. On the next start loadPreferences keeps this id only if its meta item is
     * owned.
     */
    public void setCacheCC(int charDescId) {
        if (settings != null) {
            settings.putInteger("cacheCC", charDescId);
            settings.flush();
        }
    }

    /**
     * The field and the sound manager are updated even when no settings store exists.
     */
    public void setAudioOn(boolean audioOn) {
        if (settings != null) {
            settings.putBoolean("audioOn", audioOn);
            settings.flush();
        }
        this.audioOn = audioOn;
        MainGame.instance.getSoundManager().setAudioOn(this.audioOn);
    }

    /**
     * Stats are refreshed and listeners removed first, so the import does not fire stat or rule
     * callbacks halfway through. Listeners are added back only after readFrom. A null save changes
     * nothing and returns false.
     */
    public boolean applySavegame(Savegame savegame) {
        if (savegame != null) {
            savegame.refreshStats(); // before importing
            savegame.unregisterAll(); // before importing
            savegame.readFrom(); // import savegame
            savegame.registerAll(); // after import
        }
        return (savegame != null);
    }

    public int getSlot() {
        // Returns the version record's hash value, or 0 when no record is loaded.
        return (version != null ? version.version : 0);
    };

    /**
     * loadVersion must run before writeSavegame, because the save path uses version.slot.
     * loadPreferences runs after the saved game is applied so its ownership checks see the loaded
     * meta state. Saving is enabled only once everything is loaded, before the final save().
     */
    public void init() {
        // here we are populating and loading all meta stats / items
        statManager.loadFromConfig();
        metaItemManager.init();
        achievementManager.init();
        loadVersion();
        writeSavegame();
        syncMetaItems();
        loadPreferences();
        enableSaving();
        // The first save after init goes to the slot after the one just loaded or written.
        save();
    }

    public void enableSaving() {
        saveEnabled = true;
    }

    public boolean save() {
        return saveSlot(false);
    }

    /**
     * Reads the slot that the version record points at. Returns true only when a save was
     * deserialized and applied.
     */
    public boolean loadSavegame() {
        String path = String.format("%s%d", "rt/scache",
            version != null ? version.slot : 0);
        Savegame saved = SerializationHelper
            .loadAsset(path, Savegame.class, false);
        return applySavegame(saved);
    }

    public void setCacheCW(int worldDescId) {
        if (settings != null) {
            settings.putInteger("cacheCW", worldDescId);
            settings.flush();
        }
    }

    /**
     * Writes to the slot after the current one, modulo 5, so slot 1 goes to 2 and slot 4 wraps to
     * 0. With no version record it always uses slot 0.
     */
    public boolean saveSlot(boolean delayedWrite) {
        int slotId;
        if (!saveEnabled) {
            return false;
        }
        // rotate through five save slots
        if (version != null) {
            slotDirty = true;
            slotId = version.slot;
            if (true) {
                slotId = (slotId + 1) % 5;
                slotDirty = false;
            }
        }
        else {
            slotId = 0;
        }
        String path = String.format("%s%d", "rt/scache", slotId);
        if (savegame == null) {
            savegame = new Savegame();
        }
        savegame.populateIdentity();
        // Copies the current meta, stat and achievement state into the savegame before it is
        // serialized.
        savegame.writeTo();
        boolean saved = SerializationHelper.saveAsset(path, savegame, Savegame.class);
        // The slot pointer moves only after a successful write, so after a failed write the record
        // still names the last good file.
        if (saved) {
            if (version != null && version.slot != slotId) {
                version.slot = slotId;
                SerializationHelper.saveAsset("rt/vcache",
                    version, CacheVersion.class);
            }
        }
        // Drops the meta, global stat and world stat data after writing. Identity fields and the
        // achievement array are kept.
        if (delayedWrite) {
            savegame.clearTransient();
        }
        return saved;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

}

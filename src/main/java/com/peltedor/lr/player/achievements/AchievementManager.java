/*
 * Keeps one AchievementInfo per AchievementDesc in the database and decides when each unlocks. It
 * listens to the global stat group and, for locked achievements, to the meta items their rules
 * depend on, detaching all of these while a save is imported and attaching them again afterwards.
 * Unlocks from saved data are merged in without lowering any flag. Every unlock call is reported
 * to game services, and stat-driven unlocks trigger a player save.
 */
package com.peltedor.lr.player.achievements;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.platform.LifecycleListener;
import com.peltedor.lr.player.PlayerManager;
import com.peltedor.lr.player.Savegame;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatChangeDesc;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.player.stat.StatManager;

import java.util.Iterator;

public class AchievementManager implements StatGroupInfo.StatChangeListener {

    /**
     * One entry per description id. writeTo gives this same array object to the savegame.
     */
    public Array<AchievementInfo> achievements = new Array<>();

    public AchievementManager() {
        // empty
    }

    /**
     * Linear search by description id. Returns null when no entry matches.
     */
    private AchievementInfo findById(int achievementId) {
        AchievementInfo found = null;
        Iterator<AchievementInfo> iterator = achievements.iterator();
        while (iterator.hasNext()) {
            AchievementInfo next = iterator.next();
            if (next.getDescId() == achievementId) {
                found = next;
                break;
            }
        }
        return found;
    }

    /**
     * Only entries whose id is already known locally count, so saved entries for removed
     * descriptions are ignored. A flag only changes from locked to unlocked, and the unlock is
     * recorded without enabling saving.
     */
    private void mergeFrom(Array<AchievementInfo> array) {
        if (array != null) {
            if (achievements == null) {
                achievements = new Array<AchievementInfo>();
            }
            Iterator<AchievementInfo> achieveIter = array.iterator();
            while (achieveIter.hasNext()) {
                AchievementInfo achievementInfo = achieveIter.next();
                int achieveDescId = achievementInfo.getDescId();
                AchievementInfo localAchieve = findById(achieveDescId);
                if (localAchieve != null) {
                    boolean oldUnlock = localAchieve.isUnlocked();
                    boolean newUnlock = achievementInfo.isUnlocked();
                    if (!oldUnlock && newUnlock) {
                        unlock(localAchieve, false); /* not locked before, unlock */
                    }
                }
            }
        }
    }

    /**
     * Unlocked achievements are detached from their meta items because nothing is left to
     * evaluate. cleanUp detaches every achievement.
     */
    private void refreshRuleDependencies(boolean cleanUp) {
        MetaManager metaManager = MainGame.instance.getPlayerMeta();
        Iterator<AchievementInfo> iterator = achievements.iterator();
        while (iterator.hasNext()) {
            AchievementInfo info = iterator.next();
            Array<Integer> ruleDeps = info.getDesc().m_metaItemRuleDependencies;
            if (ruleDeps != null && ruleDeps.size > 0) {
                // if cleanUp is set, it will remove all dependencies
                if (cleanUp || info.isUnlocked()) {
                    metaManager.removeListeners(info, ruleDeps);
                }
                else { // add rule dependencies to achievement
                    metaManager.addListeners(info, ruleDeps);
                }
            }
        }
    }

    /**
     * The local array shadows the field, so this.achievements refers to the stored list.
     * Descriptions that already have an entry are skipped, so repeated calls add no duplicates.
     */
    private void loadDescriptions() {
        if (achievements == null) {
            achievements = new Array<>();
        }
        Array<GDBObject> achievements = GDBLibrary.instance.
            getObjectsOfType(AchievementDesc.class);
        if (achievements != null) {
            Iterator<GDBObject> achIterator = achievements.iterator();
            while (achIterator.hasNext()) {
                GDBObject next = achIterator.next();
                int descId = next.getId();
                AchievementDesc desc = (AchievementDesc) next;
                AchievementInfo info = findById(descId);
                if (info == null) {
                    info = new AchievementInfo(desc);
                    this.achievements.add(info);
                }
            }
        }
    }

    /**
     * Descriptions must be loaded before register, because refreshRuleDependencies reads each
     * entry's description.
     */
    public void init() {
        loadDescriptions();
        register();
    }

    public void writeTo(Savegame savegame) {
        // save state
        savegame.m_achievementInfoArray = achievements;
    }

    /**
     * Uses the changed stat's threshold as a quick filter, then runs the full check across all
     * stats. For thresholds of 10 kills and 60 time, kills reaching 10 starts a check that still
     * needs time at 60 or more. A single save follows if anything unlocked, and the method always
     * returns false.
     */
    @Override
    public boolean onStatChanged(int statId, float oldValue, float newValue) {
        boolean unlocked = false;
        Iterator<AchievementInfo> iterator = achievements.iterator();
        while (iterator.hasNext()) {
            AchievementInfo info = iterator.next();
            if (!info.isUnlocked()) {
                AchievementDesc achieve = info.getDesc();
                if (achieve != null) {
                    StatChangeDesc statInfo = achieve.findStatChange(statId);
                    if (statInfo != null &&
                        statInfo.m_statChangeValue <= newValue) {
                        unlocked |= info.unlockByStats();
                    }
                }
            }
        }
        if (unlocked) {
            PlayerManager playerData = MainGame.instance.getPlayerData();
            playerData.save();
        }
        return false;
    }

    /**
     * setDirty only turns saving on and does not write. The return value is true only when the
     * flag changed here.
     */
    public boolean unlock(AchievementInfo info, boolean setDirty) {
        AchievementDesc achDesc = info.getDesc();
        boolean unlocked = false;

        if (!info.isUnlocked()) {
            info.setUnlocked(true);
            unlocked = true;
            if (setDirty) {
                MainGame.instance.getPlayerData().enableSaving();
            }
        }
        // report the achievement id, also when it was already unlocked
        LifecycleListener listener = MainGame.
            instance.getGameServices();
        if (listener != null) {
            listener.unlockAchievement(achDesc.m_achievementId);
        }
        return unlocked;
    }

    /**
     * Tries both unlock paths for every locked achievement and returns true if any of them
     * unlocked.
     */
    public boolean unlockPending() {
        boolean pending = false;
        Iterator<AchievementInfo> iterator = achievements.iterator();
        while (iterator.hasNext()) {
            AchievementInfo info = iterator.next();
            if (!info.isUnlocked()) {
                pending |= info.checkUnlock();
            }
        }
        return pending;
    }

    /**
     * Meta listeners are added only for achievements that are still locked.
     */
    public void register() {
        StatManager statManager = MainGame.instance.getStatManager();
        int groupId = StatManager.globalGroupId;
        statManager.addStatListener(groupId, this);
        refreshRuleDependencies(false);
    }

    /**
     * A save without an achievement array leaves current state untouched and checks no pending
     * unlocks.
     */
    public void readFrom(Savegame savegame) {
        if(savegame.m_achievementInfoArray != null) {
            mergeFrom(savegame.m_achievementInfoArray);
            unlockPending();
        }
    }

    /**
     * Reverses register: it removes every meta listener, then the global stat listener.
     */
    public void unregister() {
        refreshRuleDependencies(true);
        StatManager statManager = MainGame.instance.getStatManager();
        int groupId = StatManager.globalGroupId;
        statManager.removeStatListener(groupId, this);
    }

    /**
     * Overloads called by Savegame.registerAll and unregisterAll. The savegame argument is
     * ignored.
     */
    public void register(Savegame savegame) {
        register();
    }

    public void unregister(Savegame savegame) {
        unregister();
    }
}

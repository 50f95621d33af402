/*
 * Records, for one achievement, the description id and an unlocked flag, both serialized, plus a
 * runtime reference to its description. It unlocks either by stat thresholds in the global stat
 * group or by its description's rule group. Both paths go through AchievementManager.unlock, so
 * that manager records the flag and reports to game services. As a meta listener it checks its
 * rules again whenever a meta item it depends on is completed or updated.
 */
package com.peltedor.lr.player.achievements;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.meta.MetaRule;
import com.peltedor.lr.player.meta.MetaRuleGroup;
import com.peltedor.lr.player.stat.StatManager;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class AchievementInfo implements MetaManager.MetaListener {

    /**
     * Not serialized. Only the description constructor sets it, so an instance built by the empty
     * constructor returns null from getDesc.
     */
    private AchievementDesc desc;

    @Serialize
    private int m_achievementDescId;

    @Serialize
    private boolean m_isUnlocked;

    public AchievementInfo(){
        // empty
    }

    public AchievementInfo(AchievementDesc achievementDesc) {
        desc = achievementDesc;
        m_achievementDescId = desc.getId();
    }

    public int getDescId() {
        return m_achievementDescId;
    }

    public AchievementDesc getDesc() {
        return desc;
    }

    public boolean isUnlocked() {
        return m_isUnlocked;
    }

    public void setUnlocked(boolean val) {
        m_isUnlocked = val;
    }

    /**
     * Returns true when either path unlocked the achievement during this call.
     */
    public boolean checkUnlock() {
        // both checks always run
        return unlockByStats() | unlockByRules();
    }

    /**
     * Checks thresholds against the global stat group. The result is the manager's unlock result,
     * which is true only if this call changed the flag.
     */
    public boolean unlockByStats() {
        AchievementDesc achieve = getDesc();
        if (!isUnlocked() && achieve.meetsStatRequirements(StatManager.globalGroupId)) {
            return MainGame.instance.getAchievements().unlock(this,true);
        }
        return false;
    }

    /**
     * Unlocks only when a rule group exists and evaluates to RESULT_TRUE. Already-unlocked
     * achievements return false without evaluating.
     */
    public boolean unlockByRules() {
        boolean wasUnlockedByRules = false;
        AchievementDesc achieve = getDesc();
        if (!isUnlocked()) {
            MetaRuleGroup ruleGroup = achieve.getUnlockRuleGroup();
            if (ruleGroup != null &&
                ruleGroup.evaluate() == MetaRule.RESULT_TRUE) {
                wasUnlockedByRules = MainGame.instance.getAchievements().unlock(this,true);
            }
        }
        return wasUnlockedByRules;
    }

    @Override
    public void onItemCompleted(int itemId) {
        unlockByRules();
    }

    @Override
    public void onItemUpdated(int itemId, int oldState, int newState) {
        unlockByRules();
    }
}

/*
 * Describes one achievement from the game database: its external id, the stat thresholds that
 * unlock it, an optional rule group that can also unlock it, and the meta item ids whose changes
 * should cause a new rule check. AchievementInfo and AchievementManager read these fields to
 * decide and report unlocks.
 */
package com.peltedor.lr.player.achievements;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.player.meta.MetaRuleGroup;
import com.peltedor.lr.player.stat.StatChangeDesc;
import com.peltedor.lr.player.stat.StatManager;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class AchievementDesc extends GDBObject {

    @Serialize
    public String m_achievementId;

    @Serialize
    public Array<StatChangeDesc> m_statsArray;

    @Serialize
    private MetaRuleGroup m_unlockMetaRuleGroup;

    /**
     * Meta item ids that AchievementManager subscribes the matching AchievementInfo to while it is
     * still locked.
     */
    @Serialize
    public Array<Integer> m_metaItemRuleDependencies;

    /**
     * Scans in order and returns the first entry for statId. Returns null when there is no match
     * or the array is null or empty.
     */
    public StatChangeDesc findStatChange(int statId) {
        StatChangeDesc ret = null;
        if (m_statsArray != null && m_statsArray.size > 0) {
            Iterator<StatChangeDesc> iterator = m_statsArray.iterator();
            while (iterator.hasNext()) {
                StatChangeDesc next = iterator.next();
                if (next.m_statId == statId) {
                    ret = next;
                    break;
                }
            }
        }
        return ret;
    }

    public MetaRuleGroup getUnlockRuleGroup() {
        return m_unlockMetaRuleGroup;
    }

    /**
     * Every entry's stat value in category must be at least its threshold. With thresholds 10 and
     * 5 and values 12 and 4, the loop stops at the second entry and returns false. A null or empty
     * array also gives false.
     */
    public boolean meetsStatRequirements(int category) {
        if (m_statsArray == null) {
            return false;
        }
        boolean requirementsMet = m_statsArray.size > 0;
        StatManager statManager = MainGame.instance.getStatManager();
        Iterator<StatChangeDesc> statChangeDescIter = m_statsArray.iterator();
        while (statChangeDescIter.hasNext()) {
            StatChangeDesc statChange = statChangeDescIter.next();
            int statId = statChange.m_statId;
            float value = statManager.getStatValue(category, statId);
            if (value < statChange.m_statChangeValue) {
                requirementsMet = false;
                break;
            }
        }
        return requirementsMet;
    }
}

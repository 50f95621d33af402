/*
 * Checks StatManager's merge and reset rules against the stat descriptions a started game loads,
 * and StatSource's comparator on its own. The first test switches to the default world's context,
 * writes local stats and commits them into the world and global groups. It then resets with
 * different reasons to show which stats each reason clears. The second test builds StatSources by
 * hand between initialize and release.
 */
package com.peltedor.lr.player.stat;

import static org.junit.Assert.assertEquals;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game's StatManager with the StatDescs of src/main/gdb, as the level screens drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class StatManagerTest {

    private static final int GLOBAL = StatManager.globalGroupId;
    private static final int LOCAL = StatManager.localGroupId;
    private static final int COINS = StatIndexes.statCoinsTotal; // keepsum, reset on every retry
    private static final int COINS_MAX = StatIndexes.statCoinsMax; // keepmax, world only
    private static final int RETRIES = StatIndexes.statRetryTotal; // keepsum, reset on a win retry only
    private static final int SCORE_MAX = StatIndexes.statScoreMax; // keepmax, no reset flag

    @Test
    public void commitMergesByBehaviourAndResetFollowsEachStatsFlags() {
        GameHost host = new GameHost();
        StatManager stats = MainGame.instance.getStatManager();
        int world = MainGame.instance.getWorldConfig().getDefaultWorld().getId();
        // The global baseline is read first, since the started game may already hold coins.
        float coins = stats.getStatValue(GLOBAL, COINS);

        // Two runs of one world: totals add up, maxima keep the best run.
        stats.switchContext(world);
        stats.applyStatValue(LOCAL, COINS, 3);
        stats.applyStatValue(LOCAL, COINS_MAX, 3);
        stats.commitLocalStats(false);
        // Committing twice must add the 3 only once.
        stats.commitLocalStats(false); // nothing new: no second merge
        assertEquals(coins + 3, stats.getStatValue(GLOBAL, COINS), 0f);

        // Reason 1 clears the local values before the second run, so the 2 below is not added on
        // top of the earlier 3.
        stats.resetStats(1);
        stats.applyStatValue(LOCAL, COINS, 2);
        stats.applyStatValue(LOCAL, COINS_MAX, 2);
        // A commit with true also clears the local group. World totals add up (3 + 2 = 5), while
        // maxima keep the best run (max(3, 2) = 3).
        stats.commitLocalStats(true);
        assertEquals(coins + 5, stats.getStatValue(GLOBAL, COINS), 0f);
        assertEquals(5, stats.getStatValue(world, COINS), 0f);
        assertEquals(3, stats.getStatValue(world, COINS_MAX), 0f);
        assertEquals(0, stats.getStatValue(LOCAL, COINS), 0f);

        // Retry after a failure (5), then after a win (6), then a new level (1).
        stats.applyStatValue(LOCAL, COINS, 4);
        stats.applyStatValue(LOCAL, RETRIES, 1);
        stats.applyStatValue(LOCAL, SCORE_MAX, 7);
        // Reason 5 clears the coins but leaves retries and the score maximum.
        stats.resetStats(5);
        assertEquals(0, stats.getStatValue(LOCAL, COINS), 0f);
        assertEquals(1, stats.getStatValue(LOCAL, RETRIES), 0f);
        // Reason 6 also clears retries; the score maximum survives both 5 and 6, and only reason 1
        // clears it.
        stats.resetStats(6);
        assertEquals(0, stats.getStatValue(LOCAL, RETRIES), 0f);
        assertEquals(7, stats.getStatValue(LOCAL, SCORE_MAX), 0f);
        stats.resetStats(1);
        assertEquals(0, stats.getStatValue(LOCAL, SCORE_MAX), 0f);
        host.stop();
    }

    @Test
    public void theSourceComparatorPutsThisInstallFirstAndTiesTwoOfIt() {
        StatSource.initialize();
        // The comparator's installId decides the order: a source from install 4 sorts before one
        // from install 9 (-1, and 1 reversed), and two sources from install 4 tie both ways.
        StatSource.comparator.installId = 4;
        StatSource mine = new StatSource();
        mine.m_installId = 4;
        StatSource other = new StatSource();
        other.m_installId = 9;
        StatSource mineToo = new StatSource();
        mineToo.m_installId = 4;
        assertEquals(-1, StatSource.comparator.compare(mine, other));
        assertEquals(1, StatSource.comparator.compare(other, mine));
        assertEquals(0, StatSource.comparator.compare(mine, mineToo));
        assertEquals(0, StatSource.comparator.compare(mineToo, mine));
        // release is paired with the initialize call at the start of the test.
        StatSource.release();
    }
}

/*
 * Starts the game twice in one process. The first host must reach the main menu showing the
 * default world's short name and a play button, and must have written the local rt/vcache file. It
 * then records the player slot, applies 250 to the global currency total and saves the player
 * data. After the first host stops, a second host must come up with the same slot and read back a
 * total of 250.
 */
package com.peltedor.lr.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.charselect.MainMenuScreen;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class StartTest {

    @Test
    public void startReachesTheLevelMapAndASecondStartReadsTheSavegameBack() {
        GameHost first = new GameHost();
        assertTrue(first.runUntil(MainMenuScreen.class, 1200));
        first.frame();
        String defaultWorld = MainGame.instance.getWorldConfig().getDefaultWorld().m_worldShortName;
        assertTrue(first.shownText(), first.shownText().contains(defaultWorld));
        assertTrue(first.shownText(), first.shownText().contains("btn_play button"));

        assertTrue(Gdx.files.local("rt/vcache").exists());
        int install = MainGame.instance.getPlayerSlot();
        MainGame.instance.getStatManager().applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, 250);
        MainGame.instance.getPlayerData().save();

        // The first host is stopped so its last frame disposes the game before the second host
        // builds a new one.
        first.stop();
        GameHost second = new GameHost();
        assertEquals(install, MainGame.instance.getPlayerSlot());
        assertEquals(250f, MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal), 0f);
        second.stop();
    }
}

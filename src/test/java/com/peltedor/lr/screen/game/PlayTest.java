package com.peltedor.lr.screen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.charselect.MainMenuScreen;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gameplay.hud.LevelResultScreen;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.screen.WorldLoadingScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play on the level map: the meadow loads, the player runs along the ground to the win trigger and the result popup shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class PlayTest {

    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void playRunsTheMeadowToTheWinTriggerAndShowsTheResult() throws Exception {
        host = new GameHost();
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        MainMenuScreen menu = (MainMenuScreen) MainGame.instance.activeScreen;
        Method locked = MainMenuScreen.class.getDeclaredMethod("isInputLocked");
        locked.setAccessible(true);
        // the menu takes input and the start-up fade has ended (the level map enters a level only then)
        for (int i = 0; i < 5 || (((Boolean) locked.invoke(menu) || MainGame.instance.getCurrentScreen() != null) && i < 600); i++) host.frame();
        float winsBefore = MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statWinworldTotal);

        host.tap((Actor) field(field(menu, "characterSelectPage"), "playButton"));
        assertTrue(host.runUntil(WorldLoadingScreen.class, 600));
        assertTrue(host.runUntil(GameScreen.class, 900));
        GameScreen game = (GameScreen) MainGame.instance.activeScreen;
        World world = MainGame.instance.world;
        assertNotNull(world);
        PlayerComponent player = world.playerComponent;
        assertNotNull("the player is spawned", player);
        Entity body = player.entity;

        // the run starts once the fade-in ends: the player stands on the ground (y 25, 1.7 above it) and runs right
        for (int i = 0; i < 300 && player.state != 3; i++) host.frame();
        assertEquals(3, player.state);
        float startX = body.originX;
        for (int i = 0; i < 60; i++) host.frame();
        assertEquals(3, player.state);
        assertTrue("runs right: " + startX + " -> " + body.originX, body.originX > startX + 15f);
        assertEquals("on the ground", 26.7f, body.originY, 1f);
        assertTrue("the camera follows", world.cameraComponent.entity.originX > 80f);

        // the win trigger at x 360: win animation (state 10), then the result popup
        for (int i = 0; i < 1500 && player.state != 10; i++) host.frame();
        assertEquals("reaches the win trigger", 10, player.state);
        LevelResultScreen result = (LevelResultScreen) field(game, "shopPanel");
        for (int i = 0; i < 400 && !(result.hasParent() && result.isVisible() && (int) field(game, "state") == 6); i++) host.frame();
        assertEquals(6, (int) field(game, "state"));
        assertTrue("the result popup shows", result.hasParent() && result.isVisible());
        assertEquals(winsBefore + 1f,
                MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statWinworldTotal), 0f);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

/*
 * Plays whole levels on a started game through simulated touches and frames, reading private
 * screen state by reflection. play() steps the level map to a named world, starts it and waits
 * until both the player and GameScreen report state 3. The tests then run frames in bounded loops
 * until a state is reached, and assert on HUD labels, stats, achievements, ads and input
 * registration. The @After method stops whatever host the test left in the field, including one
 * built mid-way.
 */
package com.peltedor.lr.screen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.charselect.MainMenuScreen;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.gameplay.hud.FailedPopup;
import com.peltedor.lr.gameplay.hud.LevelResultScreen;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.platform.AdController;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.player.achievements.AchievementInfo;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.screen.WorldLoadingScreen;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.container.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Play on the level map, through the touch screen: each world is flat ground with five coins, a diamond, a hazard at
 * x 240 and the win trigger at x 360.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class PlayTest {

    /**
     * Reassigned by play() and by tests that restart; stop() stops only the host held last.
     */
    private GameHost host;
    /**
     * The GameScreen of the current run, taken once it becomes the active screen.
     */
    private GameScreen game;
    private PlayerComponent player;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void withoutInputThePlayerPicksTheCoinsAndTheDiamondDiesOnTheHazardAndARetryBringsTheCoinsBack() throws Exception {
        play("Meadow");
        Entity body = player.entity;
        float startX = body.originX;
        // After 60 frames with no input, the player must be more than 15 units right of the start
        // and near y 26.7, and the camera entity must be past x 80.
        for (int i = 0; i < 60; i++) host.frame();
        assertEquals(3, player.state);
        assertTrue("runs right: " + startX + " -> " + body.originX, body.originX > startX + 15f);
        assertEquals("on the ground", 26.7f, body.originY, 1f);
        assertTrue("the camera follows", MainGame.instance.world.cameraComponent.entity.originX > 80f);

        // Within 900 frames the player runs into the hazard at x 240 and reaches state 8, which
        // this test treats as death.
        for (int i = 0; i < 900 && player.state != 8; i++) host.frame();
        assertEquals("dies", 8, player.state);
        assertEquals("on the hazard", 240f, body.originX, 6f);
        // All five coins lie before the hazard, so the label reads 5 at death.
        assertEquals("5", coinLabel().getText().toString());
        assertTrue("the first diamond slot lights", diamondSlot(0).isVisible());
        assertFalse(diamondSlot(1).isVisible());

        FailedPopup failed = (FailedPopup) field(game, "failedPanel");
        // Waits until the failed popup is on stage and the screen is in state 5, so the retry tap
        // lands on a button that is shown.
        for (int i = 0; i < 300 && !(failed.hasParent() && (int) field(game, "state") == 5); i++) host.frame();
        assertEquals(5, (int) field(game, "state"));
        // GameHost.button finds the popup's button drawn with the retry region.
        host.tap(GameHost.button(failed, "ui/world/btn_retry"));
        for (int i = 0; i < 300 && player.state != 3; i++) host.frame();
        assertEquals(3, player.state);
        // A retry resets the coin counter and hides the diamond slot.
        assertEquals("0", coinLabel().getText().toString());
        assertFalse(diamondSlot(0).isVisible());
        // Runs back past x 150, and the label reaching 5 again shows the coins were respawned.
        for (int i = 0; i < 600 && player.state == 3 && body.originX < 150f; i++) host.frame();
        assertEquals("the coins are back", "5", coinLabel().getText().toString());
    }

    @Test
    public void aJumpAtTheHazardReachesTheWinAndTheMenuCountersRiseByWhatTheResultPaid() throws Exception {
        play("Meadow");
        // The global stats are read before the run so the menu values can be compared with them
        // afterwards.
        float wins = stat(StatIndexes.statWinworldTotal);
        int score = (int) stat(StatIndexes.statScoreTotal);
        int currency = (int) stat(StatIndexes.statCurrencyTotal);

        LevelResultScreen result = jumpTheHazardToTheResult();
        // The result shows the 5 coins collected out of 200.
        assertEquals("5/200", ((Label) field(result, "lowCoinLabel")).getText().toString());
        assertTrue("the diamond", ((Array<Pair<Image, Image>>) field(result, "diamondPairs")).get(0).getFirst().isVisible());
        // The screen's reward fields say what the result paid; the menu must show the earlier
        // totals plus exactly these amounts.
        int scoreGain = (int) game.scoreReward;
        int currencyGain = (int) game.currencyReward;
        assertTrue(scoreGain > 0 && currencyGain > 0);
        assertEquals(wins + 1f, stat(StatIndexes.statWinworldTotal), 0f);

        host.tap(GameHost.button(result, "ui/world/btn_back_main"));
        assertTrue(host.runUntil(MainMenuScreen.class, 600));
        MainMenuScreen menu = (MainMenuScreen) MainGame.instance.activeScreen;
        // One more frame runs on the menu before its labels are read.
        host.frame();
        assertEquals(String.valueOf(score + scoreGain), ((Label) field(menu, "scoreLabel")).getText().toString());
        assertEquals(String.valueOf(currency + currencyGain), ((Label) field(menu, "currencyLabel")).getText().toString());
    }

    @Test
    public void winningAWorldUnlocksTheFirstWinAchievementButNotTheCoinsOneAndAStartReadsItBack() throws Exception {
        play("Meadow");
        assertFalse(achievement("firstwin").isUnlocked());
        jumpTheHazardToTheResult();
        assertTrue(achievement("firstwin").isUnlocked());
        // Five coins are short of the coins50 achievement.
        assertFalse("5 coins of 50", achievement("coins50").isUnlocked());

        host.stop();
        // A fresh host must read the unlocked achievement back from what was saved.
        host = new GameHost();
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        assertTrue(achievement("firstwin").isUnlocked());
        assertFalse(achievement("coins50").isUnlocked());
    }

    @Test
    public void dyingAndRetryingShowsOneInterstitialOnceTheGameCountAndIntervalAreReachedThenTheCountStartsAgain() throws Exception {
        play("Meadow");
        AdController ads = MainGame.instance.getClientSession();
        assertTrue("an interstitial is loaded", ads.canShow(0));
        FailedPopup failed = (FailedPopup) field(game, "failedPanel");
        // Each pass is one game: run until death, wait for state 5, then retry. The assertion caps
        // the loop at six passes, and the first game must show no ad.
        for (int games = 1; !ads.isShowing(0); games++) {
            assertTrue("at most five games (AdController.maxCount), 20 s apart", games <= 6);
            for (int i = 0; i < 900 && player.state != 8; i++) host.frame();
            for (int i = 0; i < 300 && (int) field(game, "state") != 5; i++) host.frame();
            assertEquals(5, (int) field(game, "state"));
            if (games == 1) assertFalse("none after the first game", ads.isShowing(0));
            // The ad is already showing at the failed state, before any retry tap, so the loop
            // ends here.
            if (ads.isShowing(0)) break;
            host.tap(GameHost.button(failed, "ui/world/btn_retry"));
            for (int i = 0; i < 300 && (int) field(game, "state") != 3; i++) host.frame();
        }

        // the ad covers the game: Android stops the activity and restarts it when the ad is closed
        host.activity.stop();
        host.activity.restart();
        host.frame();
        assertFalse(ads.isShowing(0));
        assertTrue("the next interstitial is loaded", ads.canShow(0));

        // the next retry comes before the threshold and interval are reached again
        if ((int) field(game, "state") != 5) {
            host.tap((Actor) field(game, "pauseButton"));
            for (int i = 0; i < 300 && (int) field(game, "state") != 4; i++) host.frame();
        }
        host.tap(GameHost.button((Actor) field(game, "activePanel"), "ui/world/btn_retry"));
        for (int i = 0; i < 300 && player.state != 3; i++) host.frame();
        assertEquals(3, player.state);
        // This retry comes before the count and interval are reached again, so no ad is shown.
        assertFalse(ads.isShowing(0));
    }

    @Test
    public void pauseAndResumeLeaveTheGameOnceAmongTheInputProcessors() throws Exception {
        play("Meadow");
        host.tap((Actor) field(game, "pauseButton"));
        for (int i = 0; i < 300 && (int) field(game, "state") != 4; i++) host.frame();
        host.tap(GameHost.button((Actor) field(game, "activePanel"), "ui/world/btn_resume"));
        for (int i = 0; i < 300 && (int) field(game, "state") != 3; i++) host.frame();
        assertEquals(3, (int) field(game, "state"));
        int registered = 0;
        // Counts how many times the screen itself appears among the multiplexer's processors after
        // a pause and resume.
        for (InputProcessor processor : ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors()) {
            if (processor == game) registered++;
        }
        assertEquals(1, registered);
    }

    @Test
    public void canyonDashSpeedsThePlayerUpAndGlacierChangeSizeHalvesItWhileHeld() throws Exception {
        host = new GameHost();
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        int meadow = Globals.hashString("MetaItemDesc.world.meadow");
        int canyon = Globals.hashString("MetaItemDesc.world.canyon");
        // Completing meadow and then canyon unlocks canyon and glacier. The save before stop keeps
        // them for the fresh host that play() starts.
        assertTrue(MainGame.instance.getPlayerMeta().completeItem(meadow, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        assertTrue(MainGame.instance.getPlayerMeta().completeItem(canyon, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        MainGame.instance.getPlayerData().save();
        host.stop();

        play("Canyon");
        // A single tap on dash puts the player in state 6 at above 80, and within 120 frames back
        // in state 3 at 40.
        host.tap(skill("ui/world/btn_dash"));
        assertEquals(6, player.state);
        assertTrue("dash: " + player.getCurrentSpeed(), player.getCurrentSpeed() > 80f);
        for (int i = 0; i < 120 && player.state == 6; i++) host.frame();
        assertEquals(3, player.state);
        assertEquals(40f, player.getCurrentSpeed(), 0.01f);
        host.stop();

        play("Glacier");
        Actor size = skill("ui/world/btn_change_size");
        // Change size acts while held: after ACTION_DOWN with no ACTION_UP, the player stays in
        // state 4 at scale 0.5 for 30 frames, and releasing returns state 3 and scale 1.
        host.touch(size, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 30; i++) host.frame();
        assertEquals(4, player.state);
        assertEquals("half size while held", 0.5f, player.entity.scaleX, 0.001f);
        host.touch(size, MotionEvent.ACTION_UP);
        for (int i = 0; i < 60 && player.state == 4; i++) host.frame();
        assertEquals(3, player.state);
        assertEquals("full size again", 1f, player.entity.scaleX, 0f);
    }

    @Test
    public void aRetryDuringStarPowerEndsItAndTheNextStarHoldsThePlayerAgain() throws Exception {
        play("Meadow");
        // A star of 30 holds the player, so isFree reads false while it lasts.
        player.activateStar(30f);
        assertFalse(player.isFree());
        host.tap((Actor) field(game, "pauseButton"));
        for (int i = 0; i < 300 && (int) field(game, "state") != 4; i++) host.frame();
        host.tap(GameHost.button((Actor) field(game, "activePanel"), "ui/world/btn_retry"));
        // Waits for both isFree and state 3, since the retry must end the star and restart the
        // run.
        for (int i = 0; i < 300 && !(player.isFree() && player.state == 3); i++) host.frame();
        assertEquals(3, player.state);
        assertTrue(player.isFree());
        player.activateStar(30f);
        assertFalse("the star's lock counts again", player.isFree());
    }

    /** Starts the game, steps the level map on to the world, taps Play and waits for the run. */
    private void play(String world) throws Exception {
        host = new GameHost();
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        MainMenuScreen menu = (MainMenuScreen) MainGame.instance.activeScreen;
        settle(menu);
        // At most three next-page taps are allowed to reach the named world, with settle() between
        // taps.
        for (int i = 0; i < 3 && !world.equals(MainGame.instance.worldDesc.m_worldShortName); i++) {
            host.tap((Actor) field(menu, "btnNextPage"));
            settle(menu);
        }
        assertEquals(world, MainGame.instance.worldDesc.m_worldShortName);
        // playButton belongs to the menu's level map page field.
        host.tap((Actor) field(field(menu, "levelMapPage"), "playButton"));
        // Waits up to 600 frames for the loading screen, then up to 900 for the game screen.
        assertTrue(host.runUntil(WorldLoadingScreen.class, 600));
        assertTrue(host.runUntil(GameScreen.class, 900));
        game = (GameScreen) MainGame.instance.activeScreen;
        assertNotNull(MainGame.instance.world);
        player = MainGame.instance.world.playerComponent;
        assertNotNull("the player is spawned", player);
        // the run starts once the fade-in ends
        for (int i = 0; i < 300 && (player.state != 3 || (int) field(game, "state") != 3); i++) host.frame();
        assertEquals(3, player.state);
    }

    /** Taps jump just before the hazard, then waits until the result popup has counted up. */
    private LevelResultScreen jumpTheHazardToTheResult() throws Exception {
        // Frames run until the player passes x 231, nine units before the hazard at 240; a jump
        // tapped there clears it.
        for (int i = 0; i < 900 && player.entity.originX < 231f; i++) host.frame();
        host.tap(skill("ui/world/btn_jump"));
        // The wait stops on state 10 or 8 so that a death also ends it, but only 10 passes.
        for (int i = 0; i < 900 && player.state != 10 && player.state != 8; i++) host.frame();
        assertEquals("clears the hazard and reaches the win trigger", 10, player.state);

        LevelResultScreen result = (LevelResultScreen) field(game, "resultPanel");
        // Waits for the result panel's state 8, the end of its count-up.
        for (int i = 0; i < 900 && (int) field(result, "state") != 8; i++) host.frame();
        assertEquals("the result has counted up", 8, (int) field(result, "state"));
        return result;
    }

    private static AchievementInfo achievement(String name) {
        int id = Globals.hashString("AchievementDesc." + name);
        for (AchievementInfo info : MainGame.instance.getAchievements().achievements) {
            if (info.getDescId() == id) return info;
        }
        // An unknown name fails the test and names the missing achievement.
        throw new AssertionError("no achievement " + name);
    }

    /** The menu takes input and the start-up fade has ended (the level map enters a level only then). */
    private void settle(MainMenuScreen menu) throws Exception {
        Method locked = MainMenuScreen.class.getDeclaredMethod("isInputLocked");
        locked.setAccessible(true);
        // At least five frames always run. After that the loop continues while isInputLocked is
        // true or an overlay is shown, up to 600 frames.
        for (int i = 0; i < 5 || (((Boolean) locked.invoke(menu) || MainGame.instance.getOverlay() != null) && i < 600); i++) host.frame();
    }

    /** The image of the HUD's skill button, where a finger presses it. */
    private Actor skill(String region) throws Exception {
        for (ImageButton button : (Array<ImageButton>) field(game, "actionButtons")) {
            // Returns the button's image rather than the button, because touches are sent at the
            // image.
            if (GameHost.button(button, region) != null) return button.getImage();
        }
        throw new AssertionError("no " + region + " button");
    }

    private Label coinLabel() throws Exception {
        return (Label) field(game, "coinLabel");
    }

    private Image diamondSlot(int index) throws Exception {
        return ((Array<Pair<Image, Image>>) field(game, "diamondIcons")).get(index).getFirst();
    }

    private static float stat(int statId) {
        return MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, statId);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class so fields declared in a superclass are found. It
        // rethrows NoSuchFieldException once the class whose superclass is Object has been
        // searched.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == Object.class) throw e;
            }
        }
    }
}

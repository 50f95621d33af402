/*
 * Robolectric tests that drive the main menu through a GameHost by tapping buttons and reading the
 * text the menu shows. reachMenu runs frames until MainMenuScreen is active. settle runs frames
 * after each tap until the menu takes input again, and private page objects are read by reflection
 * through field. The tests cover the settings page and its sound toggle, stepping between worlds,
 * buying and choosing a character, and a rewarded video that pays coins. The @After method stops
 * whichever host the test assigned last.
 */
package com.peltedor.lr.charselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class MainMenuTest {

    /**
     * Reassigned by the character test, so stop ends its second host.
     */
    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void gearOpensSettingsWhereTheSoundToggleIsStoredAndBackReturnsToTheMap() throws Exception {
        host = new GameHost();
        MainMenuScreen menu = reachMenu(host);

        host.tap(menu.btnSettings);
        settle(host, menu);
        // Page numbers as these tests use them: 1 the level map, 2 settings, 3 character select.
        assertEquals(2, menu.getCurrentPage());
        assertTrue(host.shownText(), host.shownText().contains("ui/settings/btn_sound_on button"));
        assertFalse(host.shownText(), host.shownText().contains("btn_play button"));

        // The settings page keeps its buttons in an Array, and index 1 is the sound toggle.
        ImageButton sound = (ImageButton) ((Array<?>) field(field(menu, "settingsPage"), "buttons")).get(1);
        host.tap(sound);
        settle(host, menu);
        // Sound off must show in four places: the game flag, the checked button, a zero volume and
        // the stored audioOn preference, read with true as the default so that a missing key
        // fails.
        assertFalse(MainGame.instance.isAudioOn());
        assertTrue(sound.isChecked());
        assertEquals(0f, MainGame.instance.getSoundManager().getCurrentVolume(), 0f);
        assertFalse(settings().getBoolean("audioOn", true));

        host.tap(menu.btnBack);
        settle(host, menu);
        assertEquals(1, menu.getCurrentPage());
        assertTrue(host.shownText(), host.shownText().contains("btn_play button"));
        assertFalse(host.shownText(), host.shownText().contains("btn_sound_on button"));
    }

    @Test
    public void worldArrowsStepThroughTheGroupAndStopAtTheLastWorld() throws Exception {
        host = new GameHost();
        MainMenuScreen menu = reachMenu(host);
        assertTrue(host.shownText(), host.shownText().contains("Meadow"));
        // On the first world the previous-page arrow cannot be touched.
        assertEquals(Touchable.disabled, menu.btnPrevPage.getTouchable());

        host.tap(menu.btnNextPage);
        settle(host, menu);
        assertTrue(host.shownText(), host.shownText().contains("Canyon"));
        assertTrue(host.shownText(), host.shownText().contains("btn_play_locked button"));
        // Stepping stores the current world's id under cacheCW.
        assertEquals(MainGame.instance.worldDesc.getId(), settings().getInteger("cacheCW", 0));

        host.tap(menu.btnNextPage);
        settle(host, menu);
        assertTrue(host.shownText(), host.shownText().contains("Glacier"));
        // Canyon shows the locked play button, Glacier the sealed one.
        assertTrue(host.shownText(), host.shownText().contains("btn_play_sealed button"));
        assertEquals(Touchable.disabled, menu.btnNextPage.getTouchable());
        // At the last world, stepWorld(true) returns false and leaves the world unchanged.
        assertFalse(((LevelMapScreen) field(menu, "levelMapPage")).stepWorld(true));
        assertEquals("Glacier", MainGame.instance.worldDesc.m_worldShortName);

        host.tap(menu.btnPrevPage);
        settle(host, menu);
        assertTrue(host.shownText(), host.shownText().contains("Canyon"));
    }

    @Test
    public void customPageBuysTheNextCharacterAndTheChosenOneIsShownAtTheNextStart() throws Exception {
        host = new GameHost();
        MainMenuScreen menu = reachMenu(host);
        // 300 coins, the exact price shown for the next character, so the purchase leaves 0.
        MainGame.instance.getStatManager().applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, 300);

        host.tap(menu.btnCustom);
        settle(host, menu);
        assertEquals(3, menu.getCurrentPage());
        // The first character shown is not locked.
        assertFalse(host.shownText(), host.shownText().contains("img_custom_locked"));

        host.tap(menu.btnNextPage);
        settle(host, menu);
        assertTrue(host.shownText(), host.shownText().contains("ui/charselect/img_custom_locked button"));
        assertTrue(host.shownText(), host.shownText().contains("| 300 |"));

        // The same confirm button first buys the locked character and then, once it is owned,
        // chooses it and returns to the map.
        Actor confirm = (Actor) field(field(menu, "charSelectPage"), "confirmButton");
        host.tap(confirm);
        settle(host, menu);
        assertFalse(host.shownText(), host.shownText().contains("img_custom_locked"));
        assertEquals(0f, MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal), 0f);

        host.tap(confirm);
        settle(host, menu);
        assertEquals(1, menu.getCurrentPage());
        // Index 1 of the custom UI list is the character bought here; its id must become the
        // current character and be stored under cacheCC.
        int sky = MainGame.instance.bootstrap.getCustomUIData().m_characterDefUIArray.get(1).m_characterDesc.getTypedObject().getId();
        assertEquals(sky, MainGame.instance.characterDesc.getId());
        assertEquals(sky, settings().getInteger("cacheCC", 0));
        // The preview must show the exact animation that the character page finds for the chosen
        // character.
        assertSame(((CharSelectScreen) field(menu, "charSelectPage")).findAnimation(MainGame.instance.characterDesc),
                menu.characterPreview.getDrawable());

        host.stop();
        // A second host stands for the next app start, and the choice must come back from the
        // stored preference.
        host = new GameHost();
        MainMenuScreen nextMenu = reachMenu(host);
        assertEquals(sky, MainGame.instance.characterDesc.getId());
        assertSame(((CharSelectScreen) field(nextMenu, "charSelectPage")).findAnimation(MainGame.instance.characterDesc),
                nextMenu.characterPreview.getDrawable());
    }

    @Test
    public void theRewardedVideoOfTheSettingsPageConfirmedPaysCoins() throws Exception {
        host = new GameHost();
        MainMenuScreen menu = reachMenu(host);
        host.tap(menu.btnSettings);
        settle(host, menu);
        // Coins are read before the video so that the payment is measured as a difference.
        float before = MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal);

        host.tap(menu.btnRewardedAd);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The watch button is the dialog's negative button and carries the localized OK text.
        Button watch = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainGame.instance.localize("ID_OK"), watch.getText().toString());
        watch.performClick();
        host.frame();
        host.frame();
        // the video covers the game: Android stops the activity and restarts it when the video is closed
        host.activity.stop();
        host.activity.restart();
        // One frame after the restart lets the reward reach the stats and the label.
        host.frame();

        float paid = MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal) - before;
        // The reward is checked as a range, 5 to 15, around 10.
        assertTrue("a reward of 10, give or take half: " + paid, paid >= 5f && paid <= 15f);
        // The label shows the whole-coin total; e.g. 120 before and 10 paid must read "130".
        assertEquals(String.valueOf((int) (before + paid)), menu.currencyLabel.getText().toString());
        // Placement 1 is the rewarded video, which must be loaded again after it closes.
        assertTrue("the next video is loaded", MainGame.instance.getClientSession().canShow(1));
    }

    private static MainMenuScreen reachMenu(GameHost host) {
        // Fails if MainMenuScreen is not active within the limit of 1200 given to runUntil.
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        MainMenuScreen menu = (MainMenuScreen) MainGame.instance.activeScreen;
        settle(host, menu);
        return menu;
    }

    /** Runs frames until every slide and fade has ended and the menu takes input again. */
    private static void settle(GameHost host, MainMenuScreen menu) {
        // At least 5 frames always run; after that, frames continue while input is locked, up to
        // 600 in all.
        for (int i = 0; i < 5 || (menu.isInputLocked() && i < 600); i++) host.frame();
    }

    private static Preferences settings() {
        // The game's preferences file, which the next host started in the same test reads again.
        return Gdx.app.getPreferences("com.peltedor.lrgame");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

/*
 * Drives the player's unlock rules through a real game started on the host: store purchases,
 * currency purchases, completion chains, a rule achievement and unsealing. Each test starts a
 * fresh GameHost, waits for the main menu and reads items from GDBLibrary by hashed
 * "MetaItemDesc." name. The @After method stops whatever host is in the host field, including one
 * a test built mid-way. State that must last is checked by stopping the host and building a new
 * one.
 */
package com.peltedor.lr.player.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.charselect.MainMenuScreen;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.platform.PurchaseManager;
import com.peltedor.lr.player.achievements.AchievementInfo;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.utils.Globals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class UnlockTest {

    @Test
    public void onlyAPurchaseTheStoreReportsUnlocksItsItemAndItIsSaved() throws Exception {
        // started() assigns the host field that stop() uses after the test, so it must run before
        // anything else.
        started();
        MetaManager meta = MainGame.instance.getPlayerMeta();

        // The player confirms the key purchase; the store answers unpaid.
        assertTrue(meta.requestUnlock(item("world.canyon"), MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, "Buy?"));
        // One frame lets the request's dialog appear before ShadowAlertDialog is read.
        host.frame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The buy action sits on the negative button, which is identified by its localized
        // caption.
        Button buy = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainGame.instance.localize("ID_BUYKEY"), buy.getText().toString());
        buy.performClick();
        // Two frames after the click give the purchase flow time to answer. The item stays locked
        // because the store has reported nothing yet.
        host.frame();
        host.frame();
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.canyon").info.m_itemState);

        // The store is reached through PurchaseManager's private storeListener field, read by
        // reflection from the session manager.
        PurchaseManagerGoogleBilling store = store();
        // Only the store's report makes the item owned, and only that item: char.sky stays locked,
        // and ads stay on until key_noads is reported.
        store.reportTestPurchase("key_world_canyon");
        host.frame();
        assertTrue(item("world.canyon").info.isOwned());
        assertEquals(MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, item("world.canyon").info.m_unlockUnlockedSource);
        assertEquals(MetaItemInfo.STATE_LOCKED, item("char.sky").info.m_itemState);
        assertTrue(MainGame.instance.getClientSession().areAdsEnabled());

        store.reportTestPurchase("key_noads");
        host.frame();
        assertFalse(MainGame.instance.getClientSession().areAdsEnabled());

        // The new host is not run to the menu. Ownership and the ads setting must come back from
        // what was saved, and this new host is the one stop() later stops.
        host.stop();
        host = new GameHost();
        assertTrue(item("world.canyon").info.isOwned());
        assertTrue(item("noads").info.isOwned());
        assertFalse(MainGame.instance.getClientSession().areAdsEnabled());
    }

    @Test
    public void aCurrencyPurchaseNeedsTheWholeCostAndDeductsIt() {
        started();
        MetaManager meta = MainGame.instance.getPlayerMeta();
        StatManager stats = MainGame.instance.getStatManager();
        // The global currency is raised by 299, one short of char.sky's cost: 299 is refused, and
        // after adding 1 the purchase of 300 leaves 0.
        stats.applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, 299);

        // A refused purchase leaves both the item and the currency untouched.
        assertFalse(meta.requestUnlock(item("char.sky"), MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE, null));
        assertEquals(MetaItemInfo.STATE_LOCKED, item("char.sky").info.m_itemState);
        assertEquals(299f, currency(), 0f);

        stats.applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, 1);
        assertTrue(meta.requestUnlock(item("char.sky"), MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE, null));
        assertTrue(item("char.sky").info.isOwned());
        assertEquals(0f, currency(), 0f);

        // An owned item is not sold again, and a store-only item (cost -1) is never sold for coins.
        stats.applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, 1000);
        assertFalse(meta.requestUnlock(item("char.sky"), MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE, null));
        assertFalse(meta.requestUnlock(item("world.canyon"), MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE, null));
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.canyon").info.m_itemState);
        assertEquals(1000f, currency(), 0f);
    }

    @Test
    public void completingAWorldUnlocksTheNextOne() {
        started();
        MetaManager meta = MainGame.instance.getPlayerMeta();
        // completeItem takes the desc's id, not the desc itself.
        int meadow = item("world.meadow").getId();
        int canyon = item("world.canyon").getId();

        // Only an owned item can be completed.
        assertFalse(meta.completeItem(canyon, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        assertFalse(item("world.canyon").info.m_isCompleted);

        assertTrue(meta.completeItem(meadow, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        // A second completion of the same item returns false.
        assertFalse(meta.completeItem(meadow, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        assertTrue(item("world.canyon").info.isOwned());
        assertEquals(MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION, item("world.canyon").info.m_unlockUnlockedSource);
        // Owning Canyon reveals Glacier, which stays locked until Canyon is completed.
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.glacier").info.m_itemState);
        // char.moss stays locked, so completing meadow unlocks only canyon.
        assertEquals(MetaItemInfo.STATE_LOCKED, item("char.moss").info.m_itemState);

        // Completing canyon, now owned, is what unlocks glacier.
        assertTrue(meta.completeItem(canyon, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        assertTrue(item("world.glacier").info.isOwned());
    }

    @Test
    public void owningCanyonUnlocksItsRuleAchievement() {
        started();
        AchievementInfo canyonOwned = null;
        for (AchievementInfo info : MainGame.instance.getAchievements().achievements) {
            // The achievement is found by its hashed description id; if none matches, canyonOwned
            // stays null.
            if (info.getDescId() == Globals.hashString("AchievementDesc.canyon")) canyonOwned = info;
        }
        assertFalse(canyonOwned.isUnlocked());

        // The achievement unlocks as soon as canyon is owned, with no frame run in between.
        assertTrue(MainGame.instance.getPlayerMeta().completeItem(item("world.meadow").getId(), MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION));
        assertTrue(item("world.canyon").info.isOwned());
        assertTrue(canyonOwned.isUnlocked());
    }

    @Test
    public void unsealAllRevealsTheSealedWorldsWithoutGivingThem() {
        started();
        MetaManager meta = MainGame.instance.getPlayerMeta();
        // With true, the sealed worlds are revealed but stay locked, and the coupon is recorded as
        // the unseal source.
        meta.unsealAll(true, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.glacier").info.m_itemState);
        assertEquals(MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON, item("world.glacier").info.m_unsealedUnlockSource);
        // With false, neither canyon nor glacier becomes owned either.
        meta.unsealAll(false, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.canyon").info.m_itemState);
        assertEquals(MetaItemInfo.STATE_LOCKED, item("world.glacier").info.m_itemState);
    }

    /**
     * Set by started() or replaced by a restart; stop() stops whichever host is current.
     */
    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    private GameHost started() {
        host = new GameHost();
        // runUntil allows up to 1200 frames to reach the main menu.
        assertTrue(host.runUntil(MainMenuScreen.class, 1200));
        return host;
    }

    private static MetaItemDesc item(String name) {
        // The lookup key is the hash of "MetaItemDesc." plus the short name, and the cast assumes
        // the object found is a MetaItemDesc.
        return (MetaItemDesc) GDBLibrary.instance.getObjectById(Globals.hashString("MetaItemDesc." + name));
    }

    private static float currency() {
        return MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal);
    }

    private static PurchaseManagerGoogleBilling store() throws Exception {
        Field listener = PurchaseManager.class.getDeclaredField("storeListener");
        listener.setAccessible(true);
        // The cast assumes the listener on the session manager is the Google Billing purchase
        // manager.
        return (PurchaseManagerGoogleBilling) listener.get(MainGame.instance.getSessionManager());
    }
}

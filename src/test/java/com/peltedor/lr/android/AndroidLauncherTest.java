/*
 * Builds the real AndroidLauncher with Robolectric and checks that each platform service MainGame
 * exposes has the expected Android implementation. The ad manager is also read by reflection from
 * the launcher's private adsManager field, to prove the game holds that very object rather than a
 * second instance.
 */
package com.peltedor.lr.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.android.ads.AdManager;
import com.peltedor.lr.android.games.CloudSaveManager;
import com.peltedor.lr.android.games.PlayLicenseKeys;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.platform.PassThroughTransform;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

    @Test
    public void onCreateHandsEachServiceToItsSlot() throws Exception {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        MainGame game = MainGame.instance;

        assertTrue(game.getLoadTracker() instanceof AndroidDialogs);
        assertTrue(game.getAnalytics() instanceof FirebaseAnalyticsTracker);
        assertTrue(game.getByteTransform() instanceof PassThroughTransform);
        assertTrue(game.getInputHandler() instanceof RemoteConfigMeta);
        assertTrue(game.getGameServices() instanceof CloudSaveManager);
        assertTrue(game.getSessionManager() instanceof PlayLicenseKeys);
        // getDeclaredField throws if the launcher has no field of that name, which fails the test.
        Field ads = AndroidLauncher.class.getDeclaredField("adsManager");
        ads.setAccessible(true);
        assertTrue(game.getClientSession() instanceof AdManager);
        // assertSame compares identity, so a separate AdManager instance would fail here.
        assertSame(ads.get(launcher), game.getClientSession());
    }
}

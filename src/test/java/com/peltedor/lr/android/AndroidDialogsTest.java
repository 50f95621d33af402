/*
 * Robolectric tests of the Android dialog service as the game sees it through
 * MainGame.getLoadTracker. Each test starts a GameHost and runs one frame so that
 * MainGame.instance exists, then drives the service and stops the host at the end. One test checks
 * that the device id and platform name reach the savegame; the other types into a text dialog and
 * presses its negative button.
 */
package com.peltedor.lr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.player.Savegame;
import com.peltedor.lr.utils.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class AndroidDialogsTest {

    @Test
    public void theSaveHoldsTheDeviceIdAndThePlatformNameUnderTheirNames() {
        // The secure setting is written before the host is built, and getDeviceId must return it
        // unchanged.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        GameHost host = new GameHost();
        host.frame();
        PlatformBridge bridge = MainGame.instance.getLoadTracker();
        assertEquals("5f3a9c", bridge.getDeviceId());
        assertEquals("android", bridge.getPlatformName());
        MainGame.instance.getPlayerData().save();
        Savegame save = MainGame.instance.getPlayerData().getSavegame();
        assertEquals("5f3a9c", save.m_deviceId);
        // The platform name is expected in m_userId.
        assertEquals("android", save.m_userId);
        host.stop();
    }

    @Test
    public void theTextDialogsSecondButtonRunsItsActionWithTheTypedText() {
        GameHost host = new GameHost();
        host.frame();
        // ran[0] belongs to the first action and ran[1] to the second; each stores the label its
        // runnable holds when run, and null means that action never ran.
        final String[] ran = new String[2];
        MainGame.instance.getLoadTracker().showDialog("Extra", null, "OK", "Cancel", new Clock.NamedRunnable() {
            @Override
            public void run() {
                ran[0] = label;
            }
        }, new Clock.NamedRunnable() {
            @Override
            public void run() {
                ran[1] = label;
            }
        });
        // One frame runs before the latest dialog is fetched.
        host.frame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ab12");
        // The negative button is taken as the second button, whose action must receive the typed
        // "ab12".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two frames run before the checks, so an action handed back to the game loop has time to
        // run.
        host.frame();
        host.frame();
        assertNull("the first button's action", ran[0]);
        assertEquals("ab12", ran[1]);
        host.stop();
    }
}

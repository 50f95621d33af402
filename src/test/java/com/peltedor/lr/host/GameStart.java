/*
 * Runs the game from launch to the main menu through GameHost, failing if MainMenuScreen is not
 * active within 1200 frames, about 20 s at the host's pacing. It then runs 240 more frames, about
 * 4 s, so that the screen changes and shown text print.
 */
package com.peltedor.lr.host;

import static org.junit.Assert.assertTrue;

import com.peltedor.lr.charselect.MainMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The game's start (README): `mvn -B -q test -Dtest=GameStart`. Runs AndroidLauncher through the
 * host until the main menu shows, then a few more seconds, printing each screen and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class GameStart {

    @Test
    public void start() {
        GameHost host = new GameHost();
        assertTrue("main menu reached", host.runUntil(MainMenuScreen.class, 1200));
        for (int i = 0; i < 240; i++) host.frame();
    }
}

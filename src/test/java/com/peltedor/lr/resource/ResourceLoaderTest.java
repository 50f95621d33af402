/*
 * Follows the bootstrap loader through one full cycle. After the host is created its assets are
 * only queued; frames then load them, an unload drops everything but an excluded font, and
 * switching to GameScreen loads them again until the menu returns. Three resources cover the
 * cases: an independent texture, a sprite packed in the bootstrap atlas and a sprite from the
 * child atlas, all read from GDBLibrary by hashed path.
 */
package com.peltedor.lr.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.AssetManager;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.charselect.MainMenuScreen;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.utils.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bootstrap's loader (with CustomUIData's child loader) through MainGame's frame loop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class ResourceLoaderTest {

    @Test
    public void assetsQueuedAtStartAreFilledInByTheFrameLoopAndReloadAfterAnUnload() {
        GameHost host = new GameHost();
        Bootstrap bootstrap = MainGame.instance.bootstrap;
        AssetManager assets = MainGame.instance.getAssetManager();
        TextureResource texture = resource("texture/level_bg_sealed.png");
        AtlasSpriteResource packed = resource("ui/white.png");
        AtlasSpriteResource child = resource("custom/btn_select.png");
        // The font is reached through the bootstrap data rather than by path, and it is the one
        // resource kept at unload.
        BitmapFontResource font = bootstrap.getData().m_bitmapFontRes.getTypedObject();

        // create() only queues: the bootstrap and its child atlas wait for the frames.
        assertFalse(bootstrap.isLoaded());
        assertTrue("bootstrap atlas queued", assets.contains("bootstrap/texpack.atlas"));
        assertTrue("child atlas queued", assets.contains("custom/texpack.atlas"));
        assertNull(texture.texture);

        // Runs up to 600 frames, stopping as soon as the bootstrap reports loaded.
        for (int i = 0; i < 600 && !bootstrap.isLoaded(); i++) host.frame();
        assertTrue("loaded by the frame loop", bootstrap.isLoaded());
        assertNotNull("independent asset", texture.texture);
        assertNotNull("atlas-packed asset", packed.sprite);
        assertNotNull("child loader's asset", child.sprite);

        // Leaving for a level (WorldLoadingScreen.show): all but the font is dropped.
        bootstrap.setExcludedResourceId(font.getId());
        bootstrap.unload();
        bootstrap.setExcludedResourceId(0);
        assertNull(texture.texture);
        assertNull(child.sprite);
        // The asset manager itself no longer holds the texture, not just the resource's field.
        assertFalse(assets.isLoaded("texture/level_bg_sealed.png"));
        assertNotNull("the excluded font stays", font.font);

        // Back to the menu (screen.GameScreen): the same loader loads again.
        MainGame.instance.setNextScreen(new com.peltedor.lr.screen.GameScreen());
        // The same bootstrap loads again on the way back; runUntil allows 600 frames for the main
        // menu.
        assertTrue("reloaded", host.runUntil(MainMenuScreen.class, 600));
        assertNotNull(texture.texture);
        assertNotNull(packed.sprite);
        assertNotNull(child.sprite);
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Resource> T resource(String path) {
        // Resources are looked up by the hash of their path, and the unchecked cast relies on the
        // caller's target type.
        return (T) GDBLibrary.instance.getObjectById(Globals.hashString(path));
    }
}

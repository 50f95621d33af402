/*
 * Drives AndroidLauncher under Robolectric as a device would. The constructor builds and focuses
 * the activity, installs GL, and sizes the surface to 1280 by 720. frame draws one GL frame,
 * drains the main looper and reports. touch turns an actor's centre into screen coordinates and
 * sends a MotionEvent through the game's view. runUntil polls the active screen, and stop makes
 * the next draw dispose the game. report scans every Stage field of the active screen and prints
 * only what changed, tracked in shownScreen and shownText.
 */
package com.peltedor.lr.host;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.android.AndroidLauncher;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host example: does the device's part for AndroidLauncher under Robolectric and no more. Robolectric
 * builds the activity; a stand-in GL (StubGL) goes in through AndroidGraphics.setGL20; frames run
 * through onSurfaceChanged / onDrawFrame as Android's GL thread would, about 60 a second. It prints
 * each screen change and the text (and button images) the screen shows.
 */
public final class GameHost {
    /** Robolectric's controller of the activity: a test plays Android's lifecycle calls through it. */
    public final ActivityController<AndroidLauncher> activity;
    public final AndroidLauncher launcher;
    private final AndroidGraphics graphics;
    /**
     * The same GL10 handle is passed to every surface-change and draw call.
     */
    private final GL10 gl10 = StubGL.create(GL10.class);
    private Object shownScreen;
    /**
     * Starts empty, so a first screen showing no text prints no [shows] line.
     */
    private String shownText = "";

    public GameHost() {
        // The media player of the device: every asset plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup runs the activity through its creation lifecycle, and the window focus change
        // completes what a device does when the activity comes to the front.
        activity = Robolectric.buildActivity(AndroidLauncher.class).setup().windowFocusChanged(true);
        launcher = activity.get();
        // The launcher has set Gdx.graphics by this point, and the cast relies on it being the
        // Android backend's graphics.
        graphics = (AndroidGraphics) Gdx.graphics;
        // GL is installed before the first surface change or draw, both of which go through it.
        graphics.setGL20(StubGL.create(GL20.class));
        graphics.onSurfaceChanged(gl10, 1280, 720);
    }

    /** One frame of the GL thread, then the UI thread's pending work; prints what changed on screen. */
    public void frame() {
        graphics.onDrawFrame(gl10);
        // Runs the work that frame posted to the UI thread, so its effects are visible before
        // report.
        ShadowLooper.idleMainLooper();
        report();
        try {
            // The sleep of about 16 ms paces frames near 60 a second; an interrupt restores the
            // thread's flag and skips the rest of the wait.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A finger down and up on the middle of the actor, through the game's view as the touch screen sends it. */
    public void tap(Actor actor) {
        touch(actor, MotionEvent.ACTION_DOWN);
        touch(actor, MotionEvent.ACTION_UP);
    }

    /** One touch-screen event (MotionEvent.ACTION_DOWN or ACTION_UP) on the middle of the actor, then a frame. */
    public void touch(Actor actor, int action) {
        // The centre in the actor's own coordinates goes to stage coordinates and then to screen
        // coordinates, which have y pointing down as touch events expect.
        Vector2 p = actor.getStage().stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both now, with no meta state, and it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /** The first button under root whose image is the given atlas region, e.g. "ui/world/btn_retry"; null if none. */
    public static Actor button(Actor root, String region) {
        // Matches a Button, or an Image with at least one listener, whose image name equals
        // region; the search is depth-first in child order and returns the first match.
        if ((root instanceof Button || root instanceof Image && root.getListeners().size > 0) && region.equals(imageName(root))) return root;
        if (root instanceof Group) {
            for (Actor child : ((Group) root).getChildren()) {
                Actor found = button(child, region);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity is destroyed: as on a device, the GL thread's last frame disposes the game. */
    public void stop() {
        try {
            // Sets the backend's private destroy flag so that the next onDrawFrame takes the
            // destroy path instead of drawing.
            Field destroy = AndroidGraphics.class.getDeclaredField("destroy");
            destroy.setAccessible(true);
            destroy.setBoolean(graphics, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        graphics.onDrawFrame(gl10);
    }

    /** Runs frames until the active screen is of the given class; false if it is not reached in time. */
    public boolean runUntil(Class<?> screen, int maxFrames) {
        // Checks before each frame, so a screen that is already active returns true with no frame
        // run; after maxFrames frames it checks once more.
        for (int i = 0; i < maxFrames; i++) {
            if (screen.isInstance(MainGame.instance.activeScreen)) return true;
            frame();
        }
        return screen.isInstance(MainGame.instance.activeScreen);
    }

    public String shownText() {
        return shownText;
    }

    private void report() {
        Object screen = MainGame.instance.activeScreen;
        if (screen != shownScreen) {
            shownScreen = screen;
            System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
        // LinkedHashSet keeps the order in which texts are first seen and drops duplicates, so two
        // identical labels show once.
        Set<String> texts = new LinkedHashSet<>();
        if (screen != null) {
            // getDeclaredFields covers only one class, so the loop climbs through every superclass
            // and reads each Stage-typed field; null stages are skipped.
            for (Class<?> c = screen.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Stage.class.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    try {
                        Stage stage = (Stage) f.get(screen);
                        if (stage != null) collect(stage.getRoot(), texts);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        String text = String.join(" | ", texts);
        if (!text.equals(shownText)) {
            shownText = text;
            System.out.println("[shows] " + text);
        }
    }

    private static void collect(Actor actor, Set<String> texts) {
        // An invisible actor hides its whole subtree, so its children are not visited.
        if (!actor.isVisible()) return;
        if (actor instanceof Label) {
            String text = ((Label) actor).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text);
        } else if (actor instanceof Button || (actor instanceof Image && actor.getListeners().size > 0)) {
            texts.add("[" + imageName(actor) + " button]");
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) collect(child, texts);
        }
    }

    /** The atlas region name of a button's image, e.g. "ui/main/btn_play". */
    private static String imageName(Actor button) {
        // An Image uses its drawable, an ImageButton uses imageUp and falls back to up when that
        // is null, and any other Button uses up.
        Drawable drawable = button instanceof Image ? ((Image) button).getDrawable()
                : button instanceof ImageButton ? ((ImageButton) button).getStyle().imageUp : ((Button) button).getStyle().up;
        if (button instanceof ImageButton && drawable == null) drawable = ((ImageButton) button).getStyle().up;
        // Only TextureRegionDrawable and SpriteDrawable yield a region, since a Sprite is a
        // TextureRegion; any other drawable falls through to "image".
        TextureRegion region = drawable instanceof TextureRegionDrawable ? ((TextureRegionDrawable) drawable).getRegion()
                : drawable instanceof SpriteDrawable ? ((SpriteDrawable) drawable).getSprite() : null;
        if (region != null) {
            // A region is matched against every loaded atlas by the same texture and the same x
            // and y within it, without comparing sizes; the first match wins.
            for (TextureAtlas atlas : MainGame.instance.getAssetManager().getAll(TextureAtlas.class, new Array<TextureAtlas>())) {
                for (TextureAtlas.AtlasRegion r : atlas.getRegions()) {
                    if (r.getTexture() == region.getTexture() && r.getRegionX() == region.getRegionX()
                            && r.getRegionY() == region.getRegionY()) return r.name;
                }
            }
        }
        return "image";
    }
}

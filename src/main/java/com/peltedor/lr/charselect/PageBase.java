/*
 * Gives every menu page a ScreenLifecycle owner and empty default hooks, so a subclass overrides
 * only build, dispose and the hooks it needs.
 */
package com.peltedor.lr.charselect;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.peltedor.lr.screen.ScreenLifecycle;

/**
 * Base of the main-menu pages (level map, settings, character select). MainMenuScreen builds each
 * page once, calls hide to set the starting layout, onEnter when the page becomes the current one,
 * pause when the menu hides, onPause/onResume with the application, and dispose at the end.
 */
public abstract class PageBase {

    protected final ScreenLifecycle owner;

    PageBase(ScreenLifecycle owner) {
        this.owner = owner;
    }

    /**
     * Builds the page's widgets once with the given button style and returns the table the menu
     * places.
     */
    abstract Table build(ImageButton.ImageButtonStyle style);

    void onEnter() {
    }

    void hide() {
    }

    void transitionIn() {
    }

    void transitionOut() {
    }

    void pause() {
    }

    void onPause() {
    }

    void onResume() {
    }

    public abstract void dispose();

    /**
     * Never locked by default; a page overrides this to report true while it must not take input.
     */
    public boolean isInputLocked() {
        return false;
    }
}

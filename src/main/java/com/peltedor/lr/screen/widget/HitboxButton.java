/*
 * Extends Stage only to loosen the test that decides whether a touch lands inside the viewport, so
 * touches just beside it still reach the stage.
 */
package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

public class HitboxButton extends Stage {

	public HitboxButton(Viewport viewport, Batch batch) {
		super(viewport, batch);
	}

	// widens the hit area horizontally by 15% of the screen width on each side
	@Override	
	protected boolean isInsideViewport(int x, int y) {
	
		Viewport hitBounds = this.getViewport();

		// Example: a 1000-pixel-wide viewport at screen x 0 accepts x from -150 up to but not
		// including 1150.
		int boost = (int) (hitBounds.getScreenWidth() * 0.15f);
		int bx =  hitBounds.getScreenX();				
		int ex = bx + hitBounds.getScreenWidth();
		int by = hitBounds.getScreenY();
		int ey = by + hitBounds.getScreenHeight();
		// Touch y counts down from the top while viewport coordinates count up from the bottom; on
		// a 1000-pixel display, touch y 0 becomes 999.
		y = Gdx.graphics.getHeight() - 1 - y;

		return x >= bx - boost 
                && x < ex + boost 
                && y >= by 
                && y < ey ;
	}
}

/*
 * Shows a centered logo that fades in on a stage from MainMenuScreen.createStage. The screen moves
 * to the main menu once MAX_STEP seconds have accumulated and the bootstrap is loaded. show
 * creates the stage and looks up the logo sprite resource. update builds the logo as soon as the
 * sprite exists, steps the stage and adds up time. The stage is handed to the next screen, and
 * dispose disposes it and clears the field.
 */
package com.peltedor.lr.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.charselect.MainMenuScreen;

public class SplashScreen implements ScreenLifecycle {
	private AtlasSpriteResource spriteResource;	
	private Stage stage;
	private Image logoImage;
	/**
	 * MAX_STEP is both the minimum splash time in seconds and the cap on any single frame's delta.
	 */
	private static float MAX_STEP = 5.0f;	
	private float elapsed;

	public SplashScreen() {

	}

	/**
	 * Needs the stage from show and a non-null sprite, and update checks for the sprite before
	 * calling this.
	 */
	private void buildLogo() {
		logoImage = new Image(spriteResource.sprite);
		logoImage.setOrigin(Align.center);
		// With the origin at the center, both the position and the 1.1 scale pivot about the image
		// middle, so the logo stays centered on the stage.
		logoImage.setPosition(stage.getWidth()/2, stage.getHeight()/2, Align.center);
		logoImage.setScale(1.1f);
		stage.addActor(logoImage);
		logoImage.addAction(Actions.fadeIn(0.3f));
	}

	@Override
	public void render() {
		// clear the screen with black. The
		// arguments to glClearColor are the red, green
		// blue and alpha component in the range [0,1]
		// of the color to be used to clear the screen.
		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if (stage != null) {
			stage.draw();
		}	
	}

	@Override
	public void update(float delta) {

		// The sprite may not exist yet when show runs, so the logo is built on the first update
		// that sees it, and a non-null logoImage prevents a second build.
		if (spriteResource.sprite != null && logoImage == null) {
			buildLogo();
		}
		
		
		if (stage!=null) {
			stage.act(delta);
		}
		
		// Capping delta limits one long frame to 5 seconds of credit; at 0.016 seconds per frame,
		// about 313 frames are needed to reach 5.
		elapsed += Math.min(delta, MAX_STEP);

		// Reaching the time alone is not enough: while the bootstrap is still loading, the splash
		// stays up and this check repeats every frame.
		if (elapsed >= MAX_STEP) {		
			if (MainGame.instance.bootstrap.isLoaded()) {
				FadeOverlay overlay = new FadeOverlay(MainGame.instance.getSpriteBatch());
				overlay.setAlphaRange(1,0);
				MainGame.instance.setOverlay(overlay);
				MainGame.instance.setNextScreen(new MainMenuScreen(stage));
			}
		}
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void show() {		
		stage = MainMenuScreen.createStage();


		Gdx.input.setCatchBackKey(true);


		// Walks the bootstrap data to the logo sprite resource, so the bootstrap data and main
		// menu UI data must be available when the screen is shown.
		spriteResource = MainGame.instance.bootstrap.getData().m_mainMenuUIData.getTypedObject().m_spriteBtnCustomRes.getTypedObject();		
		// Resetting elapsed makes a re-shown splash wait the full time again.
		elapsed = 0;
	}

	@Override
	public void hide() {

		Gdx.input.setCatchBackKey(false);
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void dispose() {


		// Clearing the field makes render and update skip the stage after disposal.
		if (stage != null) {
			stage.dispose();
		}
		stage = null;		
	}

    @Override
    public Viewport getViewport() {
        return null;
    }
}

/*
 * Clears the display to black each frame and, when shown, registers achievements, unlocks pending
 * ones, copies the current world description onto the game, enables sound and saving, resets local
 * stats and starts bootstrap loading if needed. On every update while the bootstrap reports
 * loaded, it installs a fade overlay and requests the main menu screen. The back key is captured
 * from show until hide.
 */
package com.peltedor.lr.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.player.achievements.AchievementManager;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.charselect.MainMenuScreen;

public class GameScreen implements ScreenLifecycle {

	public GameScreen() {
	}
	
	@Override
	public void render() {
		
		// clear the screen with black. The
		// arguments to glClearColor are the red, green
		// blue and alpha component in the range [0,1]
		// of the color to be used to clear the screen.
		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
	  	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

	}

	@Override
	public void update(float delta) {
		// Loading is begun in show, so this check is what carries control from this screen to the
		// main menu once the bootstrap finishes.
		if (MainGame.instance.bootstrap.isLoaded()) {
			FadeOverlay overlay = new FadeOverlay(MainGame.instance.getSpriteBatch());
			
			// SplashScreen gives its overlay the same 1 to 0 range for the same hand-off to the
			// main menu.
			overlay.setAlphaRange(1,0);
			MainGame.instance.setOverlay(overlay);

			MainGame.instance.setNextScreen(new MainMenuScreen());
		}
	}

	@Override
	public void resize(int width, int height) {
	
	}

	@Override
	public void show() {		
		MainGame game = MainGame.instance;
		{
			AchievementManager manager = game.getAchievements();
			manager.register();
			manager.unlockPending();			
		}
		{
			WorldDesc currWorldDesc = game.getCurrentWorldDesc();
			// Without a current world description, the game's worldDesc and worldGroupDesc fields
			// keep whatever values they held before.
			if (currWorldDesc != null) {
				game.worldDesc = currWorldDesc;
	    		game.worldGroupDesc = currWorldDesc.m_worldGroupDesc.getTypedObject();		
			} 
		}

		Gdx.input.setCatchBackKey(true);

		MainGame.instance.getSoundManager().setEnabled(true);
		StatGroupInfo statInfo = MainGame.instance.getStatManager().getLocalStats();
		statInfo.setContextId(0);
		statInfo.resetValues();
		MainGame.instance.getPlayerData().enableSaving();

		// Loading starts only when the bootstrap does not report loaded, and update waits on the
		// same flag.
		if (!MainGame.instance.bootstrap.isLoaded()) {
			MainGame.instance.bootstrap.startLoading();
		}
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
    }

    @Override
    public Viewport getViewport() {
        return null;
    }
}

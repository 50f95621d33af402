package com.peltedor.lr.screen;

/**
 * WorldLoadingScreen's getViewport returns null when it has no stage.
 */
public interface ScreenLifecycle {

	void render();

	void update(float dt);

	void resize(int width, int height);

	void show();

	void hide();

	void pause();

	void resume();

	void dispose();
	
	com.badlogic.gdx.utils.viewport.Viewport getViewport();

}

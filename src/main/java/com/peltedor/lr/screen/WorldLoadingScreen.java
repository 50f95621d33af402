/*
 * Shows a loading screen while a world and the selected character's resources load, then switches
 * to GameScreen. show unloads bootstrap resources except the bitmap font, builds the title labels,
 * creates the world and starts loading the character. update runs a small state machine. Once the
 * character is ready, it spawns the player animation and starts world loading. Once both are
 * ready, it initialises entities and schedules the switch so the screen stays up at least four
 * seconds after construction. MainGame.instance carries the world, the descriptors and the
 * services.
 */
package com.peltedor.lr.screen;

import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.component.renderer.AnimationRendererComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.platform.AdController;
import com.peltedor.lr.pool.PoolGroupDesc;
import com.peltedor.lr.pool.PooledEngine;
import com.peltedor.lr.resource.AtlasAnimationResource;
import com.peltedor.lr.screen.game.GameScreen;
import com.peltedor.lr.screen.widget.AnimatedRegionActor;
import com.peltedor.lr.screen.widget.SpinningImage;

import java.util.Iterator;

public class WorldLoadingScreen extends InputAdapter implements ScreenLifecycle {

	private final com.badlogic.gdx.scenes.scene2d.Stage stage;
	// 2: world created, 1: player animation shown, 3: switching to the game screen
	private int state = 0;
	/**
	 * Set in the constructor rather than in show, so the four-second minimum counts from
	 * construction.
	 */
	private long startTime = 0L;

	public WorldLoadingScreen(com.badlogic.gdx.scenes.scene2d.Stage stage) {
		this.stage = stage;
		// Any actors already on the stage are removed, so only this screen's UI is drawn.
		stage.getActors().clear();
		startTime = TimeUtils.millis();
	}

	/**
	 * Entities flagged GENERIC_MASK get an engine pool from the pool group description, which may
	 * be null. Every definition then enters the world, and the engine is prefilled only after all
	 * definitions have entered.
	 */
	private void initEntities(World world) {
		PooledEngine engine = world.getEngine();
		GDBObjectRefTyped<PoolGroupDesc> poolGroupDescRef = MainGame.instance.worldDesc.m_poolGroupDescRef;
		// A missing reference passes a null description to getPool.
		PoolGroupDesc desc = poolGroupDescRef != null ? poolGroupDescRef.getTypedObject() : null;
		Iterator<Entity> iterator = world.getEntityDefinitions().iterator();
		while (iterator.hasNext()) {
			Entity e = iterator.next();
			if (e.hasFlag(Entity.GENERIC_MASK)) {
				engine.getPool(e, desc);
			}
			e.enterWorld(world, true);
		}
		engine.prefill(world);
	}

	private void buildLoadingUi() {
		// Builds two half-scale white labels, the localized "world" word plus the short name and a
		// localized "loading...", stacked under a 50-pixel top padding.
		BitmapFont font = MainGame.instance.getWorldConfig().getBitmapFont();
		Table table = new Table();
		WorldDesc worldDesc = MainGame.instance.worldDesc;
		String worldTitle = String.format("%s %s", MainGame.instance.localize("ID_WORLD"), worldDesc.m_worldShortName);
		Label.LabelStyle labelStyle = new Label.LabelStyle(font, Color.WHITE);
		Label worldNameLabel = new Label(worldTitle, labelStyle);
		worldNameLabel.setFontScale(0.5f);
		Label loading = new Label(String.format("%s...", MainGame.instance.localize("ID_LOADING")), labelStyle);
		loading.setFontScale(0.5f);

		table.align(Align.top);
		table.add(worldNameLabel).spaceTop(10f).padTop(50f).growX();
		table.row();
		table.add(loading).spaceTop(10f).growX();
		table.setFillParent(true);

		stage.addActor(table);
	}

	private void createWorld() {
		// Each load gets a fresh engine, and the world is stored on MainGame before update reads
		// it back.
		World world = World.load(MainGame.instance.getWorldName(), new PooledEngine(), true);
		MainGame.instance.setWorld(world);
	}

	private void spawnPlayerAnimation() {
		CharacterDesc characterDesc = MainGame.instance.characterDesc;
		// Without a player entity no animation is shown, but loading still proceeds.
		Entity player = characterDesc.getPlayerEntity();
		if (player != null) {
			AnimationRendererComponent animationRenderer = player.findComponent(AnimationRendererComponent.class);
			// Uses the renderer's first animation resource.
			final AtlasAnimationResource animationResource = animationRenderer.getAnimationResource(0);
			AnimatedRegionActor animationActor = new AnimatedRegionActor(animationResource.animation);
			SpinningImage spinningImage = new SpinningImage(animationActor);
			spinningImage.setWidth(140f);
			spinningImage.setHeight(147f);
			spinningImage.setOrigin(Align.center);
			// The origin is centred, so any rotation or scaling pivots around the middle of the
			// stage.
			spinningImage.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
			// Starts fully transparent and fades in over 0.3 s.
			spinningImage.getColor().a = 0.0f;
			spinningImage.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.3f));
			stage.addActor(spinningImage);
		}
	}

	@Override
	public void render() {
		// Clears to opaque black every frame before drawing the stage.
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		// clear the colour buffer
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if (stage != null) {
			stage.draw();
		}
	}

	@Override
	public void update(float dt) {
		if (stage != null) {
			stage.act(dt);
		}
		CharacterDesc characterDesc = MainGame.instance.characterDesc;
		// Read without a null check, so show must have created the world first.
		World world = MainGame.instance.world;
		boolean worldLoaded = world.isLoaded();
		// State 1 plus both resources ready moves to 3 at once, so this branch runs only once.
		if (worldLoaded && characterDesc.isResourcesLoaded() && state == 1) {
			state = 3;
			initEntities(world);
			long currentTime = TimeUtils.millis();
			// keep the loading screen up for at least four seconds in total
			final double secondsLeft = Math.max(0.0, 4.0 - (currentTime - startTime) / 1000.0f);
			stage.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(new com.badlogic.gdx.scenes.scene2d.actions.DelayAction((float) secondsLeft), new RunnableAction() {
				@Override
				public void run() {
					MainGame.instance.setNextScreen(new GameScreen());
				}
			}));
		} else {
			// State 2 is set only by show, so the animation spawns once the character resources
			// are loaded.
			if (characterDesc.isResourcesLoaded() && state == 2) {
				state = 1;
				spawnPlayerAnimation();
				// World resources start loading only after the character's have finished.
				world.startLoadingResources();
			}
		}
	}

	@Override
	public void resize(int width, int height) {
		if (stage != null) {
			// Passing true recentres the camera on the new viewport.
			stage.getViewport().update(width, height, true);
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		// InputAdapter returns false, so key presses are not consumed here.
		return super.keyDown(keycode);
	}

	@Override
	public void show() {
		MainGame instance = MainGame.instance;
		WorldDesc currentWorldDesc = instance.worldDesc;
		// The description is kept locally because the shared field is cleared, and analytics and
		// stats still need it.
		instance.setCurrentWorldDesc(null);
		// The back key is caught while loading, and hide releases it.
		Gdx.input.setCatchBackKey(true);
		instance.getAnalytics().onEvent(currentWorldDesc.m_worldShortName, currentWorldDesc.getWorldFileName());
		buildLoadingUi();
		// The bootstrap bitmap font is kept out of the unload, and the exclusion is reset right
		// afterwards.
		instance.bootstrap.setExcludedResourceId(instance.bootstrap.getData().m_bitmapFontRes.getTypedObject().getId());
		instance.bootstrap.unload();
		instance.bootstrap.setExcludedResourceId(0);
		AdController clientSession = instance.getClientSession();
		// The ad counter is reset only when ads are enabled.
		if (clientSession.areAdsEnabled()) {
			clientSession.resetCounter();
		}

		instance.getAchievements().unregister();
		instance.getStatManager().switchContext(currentWorldDesc.getId());
		createWorld();
		// Set after the world exists and before character loading starts, so update can begin
		// advancing.
		state = 2;
		instance.characterDesc.getResourceLoader().startLoading();
	}

	@Override
	public void hide() {
		// State 0 matches neither branch in update, so no further loading steps start.
		state = 0;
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
		// The screen disposes the stage it was given, so that stage must not be used afterwards.
		if (stage != null)
			stage.dispose();
	}

	@Override
	public com.badlogic.gdx.utils.viewport.Viewport getViewport() {
		return stage != null ? stage.getViewport() : null;
	}

}

package com.peltedor.lr.screen;

import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.c;
import com.badlogic.gdx.j;
import com.badlogic.gdx.utils.aq;
import com.peltedor.lr.GameCore;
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

/**
 * Shows the world title and a loading label while world and character resources load, then
 * switches to GameScreen.
 */
public class WorldLoadingScreen extends j implements ScreenLifecycle {

	private final com.badlogic.gdx.g.a.h stage;
	// 2: world created, 1: player animation shown, 3: switching to the game screen
	private int state = 0;
	private long startTime = 0L;

	public WorldLoadingScreen(com.badlogic.gdx.g.a.h stage) {
		this.stage = stage;
		stage.c().d();
		// Start of the minimum display time checked in update.
		startTime = aq.b();
	}

	private void initEntities(World world) {
		PooledEngine engine = (PooledEngine) world.getEngine();
		GDBObjectRefTyped<PoolGroupDesc> poolGroupDescRef = GameCore.instance.worldDesc.m_poolGroupDescRef;
		// A missing pool group reference passes a null desc to getPool.
		PoolGroupDesc desc = poolGroupDescRef != null ? poolGroupDescRef.resolve() : null;
		Iterator iterator = world.getEntityDefinitions().h();
		while (iterator.hasNext()) {
			Entity e = (Entity) iterator.next();
			// Only entities with GENERIC_MASK get a pool, but every definition enters the world.
			if (e.hasFlag(Entity.GENERIC_MASK)) {
				engine.getPool(e, desc);
			}
			e.enterWorldFlagged(world, true);
		}
		// Prefill runs after all definitions have entered the world.
		engine.prefill(world);
	}

	private void buildLoadingUi() {
		c font = GameCore.instance.getWorldConfig().getFont();
		r table = new r();
		WorldDesc worldDesc = GameCore.instance.worldDesc;
		String worldTitle = String.format("%s %s", GameCore.instance.localize("ID_WORLD"), worldDesc.m_worldShortName);
		i.a_2 labelStyle = new i.a_2(font, Color.c);
		i worldNameLabel = new i(worldTitle, labelStyle);
		worldNameLabel.i(0.5f);
		i loading = new i(String.format("%s...", GameCore.instance.localize("ID_LOADING")), labelStyle);
		loading.i(0.5f);

		table.e(2);
		table.e(worldNameLabel).e(10f).i(50f).k();
		table.ac();
		table.e(loading).e(10f).k();
		table.g(true);

		stage.b(table);
	}

	private void createWorld() {
		World world = World.load(GameCore.instance.getWorldName(), new PooledEngine(), true);
		GameCore.instance.setWorld(world);
	}

	private void spawnPlayerAnimation() {
		CharacterDesc characterDesc = GameCore.instance.characterDesc;
		Entity player = characterDesc.getPlayerEntity();
		// Without a player entity no animation is added, yet the state still moves on.
		if (player != null) {
			AnimationRendererComponent animationRenderer = player.findComponent(AnimationRendererComponent.class);
			final AtlasAnimationResource animationResource = animationRenderer.getAnimationResource(0);
			AnimatedRegionActor animationActor = new AnimatedRegionActor(animationResource.animation);
			SpinningImage spinningImage = new SpinningImage(animationActor);
			spinningImage.d(140f);
			spinningImage.e(147f);
			spinningImage.c(1);
			spinningImage.a(stage.j() / 2f, stage.k() / 2f, 1);
			// The image starts fully transparent.
			spinningImage.C().a = 0.0f;
			spinningImage.a(com.badlogic.gdx.g.a.a.a_2.a(0.3f));
			stage.b(spinningImage);
		}
	}

	@Override
	public void render() {
		g_2.g.a(0f, 0f, 0f, 1f);
		// clear the colour buffer
		g_2.g.c(16384);
		if (stage != null) {
			stage.a();
		}
	}

	@Override
	public void update(float dt) {
		if (stage != null) {
			stage.a(dt);
		}
		CharacterDesc characterDesc = GameCore.instance.characterDesc;
		World world = GameCore.instance.world;
		boolean worldLoaded = world.isLoaded();
		// Requiring state 1 means entities are set up only after the animation step. Moving to 3
		// stops this from running on later frames.
		if (worldLoaded && characterDesc.isResourcesLoaded() && state == 1) {
			state = 3;
			initEntities(world);
			long currentTime = aq.b();
			// keep the loading screen up for at least four seconds in total
			final double secondsLeft = Math.max(0.0, 4.0 - (currentTime - startTime) / 1000.0f);
			stage.a(com.badlogic.gdx.g.a.a.a_2.a(new com.badlogic.gdx.g.a.a.c((float) secondsLeft), new k() {
				@Override
				public void e() {
					GameCore.instance.setNextScreen(new GameScreen());
				}
			}));
		} else {
			// Runs once, when character resources are ready after show set state 2.
			if (characterDesc.isResourcesLoaded() && state == 2) {
				state = 1;
				spawnPlayerAnimation();
				world.isResourcesReady();
			}
		}
	}

	@Override
	public void resize(int width, int height) {
		if (stage != null) {
			stage.i().a(width, height, true);
		}
	}

	@Override
	public boolean a(int keycode) {
		return super.a(keycode);
	}

	@Override
	public void show() {
		GameCore instance = GameCore.instance;
		// The description is kept locally before the field is cleared; the rest of show uses this
		// copy.
		WorldDesc currentWorldDesc = instance.worldDesc;
		instance.setCurrentWorldDesc((WorldDesc) null);
		g_2.d.a(true);
		instance.getSaveManager().selectWorld(currentWorldDesc.m_worldShortName, currentWorldDesc.getWorldFileName());
		buildLoadingUi();
		instance.bootstrap.setFont(instance.bootstrap.getConfig().m_bitmapFontRes.get());
		instance.bootstrap.rebuild();
		instance.bootstrap.setMode(0);
		AdController clientSession = instance.getClientSession();
		if (clientSession.canAutoShow()) {
			clientSession.resetAds();
		}

		instance.getAchievements().refresh();
		instance.getStatManager().onWorldStarted(currentWorldDesc.getWorldId());
		createWorld();
		// State 2 is set after the world exists and before character loading starts, so update
		// cannot advance too early.
		state = 2;
		instance.characterDesc.getResourceLoader().startLoading();
	}

	@Override
	public void hide() {
		// With state 0, update advances no further until show runs again.
		state = 0;
		g_2.d.a(false);
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void dispose() {
		if (stage != null)
			stage.e();
	}

	@Override
	public com.badlogic.gdx.utils.c.d getStage() {
		return stage != null ? stage.i() : null;
	}

}

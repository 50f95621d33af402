/*
 * Runs a libGDX game. create() starts the global subsystems, player data, sound, a sprite batch
 * and the configuration library, then follows the static launch mode into purchase, ad and sign-in
 * setup and queues a splash screen. Each render() clamps the frame delta, advances the overlay
 * action, swaps in any queued screen, then updates assets, sound and the active screen before
 * clearing and drawing. Platform services arrive through setters before create() and are read back
 * through getters, while the static instance lets other code reach the running game.
 */
package com.peltedor.lr;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.I18NBundle;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.bootstrap.config.WorldConfig;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.editor.EditorBase;
import com.peltedor.lr.entity.EntityEngine;
import com.peltedor.lr.entity.EntityRegistry;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.platform.AdController;
import com.peltedor.lr.platform.AnalyticsListener;
import com.peltedor.lr.platform.ByteTransform;
import com.peltedor.lr.platform.LifecycleListener;
import com.peltedor.lr.platform.MetaQuery;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.platform.PurchaseManager;
import com.peltedor.lr.player.PlayerManager;
import com.peltedor.lr.player.achievements.AchievementManager;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.player.stat.StatSource;
import com.peltedor.lr.pool.PoolConfig;
import com.peltedor.lr.resource.LocalizationResource;
import com.peltedor.lr.resource.Loadable;
import com.peltedor.lr.resource.ParticleEffectLoader;
import com.peltedor.lr.screen.OverlayListener;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.SplashScreen;
import com.peltedor.lr.serialization.SerializationHelper;
import com.peltedor.lr.sound.SoundManager;
import com.peltedor.lr.utils.Clock;
import com.peltedor.lr.utils.Globals;

import java.util.Locale;

/** Main application class driving the game's update and render loop. */
public final class MainGame extends ApplicationAdapter {

    /**
     * Assigned in the constructor, so static access through it works only once a MainGame exists;
     * create() itself goes through it for getGameServices().
     */
    public static MainGame instance;
    /**
     * Selects the startup path in loadConfigs() and create(): 0 loads the binary library,
     * localization and bootstrap and runs platform setup, while 1 and 2 load the library from JSON
     * instead.
     */
    private static int launchMode;

    private SpriteBatch spriteBatch;
    private SoundManager soundManager;
    private AssetManager assetManager;
    /**
     * Polled by updateFrame(): its load() runs on each frame where the asset manager reports its
     * queue done, and it is dropped only once the manager is finished.
     */
    private Loadable resourceLoader;
    /**
     * Advanced by updateOverlay() and cleared when its act() returns true; resize() and dispose()
     * cast it to OverlayListener, so any action set here must also implement that interface.
     */
    private com.badlogic.gdx.scenes.scene2d.Action overlay;
    private PlayerManager playerData;

    public ScreenLifecycle activeScreen;
    public EditorBase editor;
    public WorldDesc worldDesc;
    public WorldGroupDesc worldGroupDesc;
    public CharacterDesc characterDesc;
    public World world;
    /**
     * Clamped delta of the latest render() call, kept public so other code can read the same step
     * the frame used.
     */
    public float frameDelta;
    /**
     * Incremented once per render() call and never reset.
     */
    public int frameCount;
    public Bootstrap bootstrap;

    private ByteTransform byteTransform;
    private PurchaseManager sessionManager;
    private PlatformBridge loadTracker;
    private LifecycleListener gameServices;
    private AdController clientSession;
    private AnalyticsListener analytics;
    private MetaQuery inputHandler;
    private org.nustaq.serialization.FSTConfiguration serializer;
    /**
     * Pending screen that render() swaps in at the start of the next frame, before any update, so
     * a queued screen is shown and resized before its first update.
     */
    private ScreenLifecycle nextScreen;

    private PoolConfig poolConfig;
    private WorldConfig worldConfig;
    private TagConfig tagConfig;

    /**
     * Lifecycle marker: 1 while create() runs, 4 once it finishes, 2 after pause(), 3 after resume(), 5 after
     * dispose().
     */
    private int gameState = 0;
    private final int bootMode = 0;
    /**
     * Only setPaused() and isPaused() touch this; render() does not read it, so setting it does
     * not stop updates on its own.
     */
    private boolean paused;
    private boolean inputLocked;
    private boolean worldReady;
    /**
     * Kept apart from worldDesc, which loadConfigs() fills with the configured default world.
     */
    private WorldDesc currentWorldDesc;
    /**
     * Stays null unless launch mode 0 finds a LocalizationResource, in which case localize()
     * returns its placeholder text.
     */
    private I18NBundle localizer;

    /**
     * Paired with disposeSubsystems(), which dispose() calls last, after every other resource has been
     * released.
     */
    private void initSubsystems() {
        Globals.init();
        Clock.start();
        StatSource.initialize();
        EntityRegistry.init();
        EntityEngine.init();
    }

    /**
     * Stops the clock first, then tears down the globals and the stat, registry and engine
     * statics.
     */
    private void disposeSubsystems() {
        Clock.stop();
        Globals.dispose();
        StatSource.release();
        EntityRegistry.dispose();
        EntityEngine.dispose();
    }

    private void loadConfigs() {
        // The returned value is discarded; the call is there so the static GDBLibrary.instance
        // used below is set up.
        GDBLibrary.getInstance();
        switch (launchMode) {
            // These modes read the library from JSON, so no serializer, localizer or bootstrap is
            // created here and the descriptor block at the end is skipped unless bootstrap was
            // already set.
            case 1: case 2:
                GDBLibrary.instance.loadFromJson(null);
                break;
            case 0:
                // The serializer is built from the platform's version code before the library is
                // loaded.
                initSerializer(loadTracker.getVersionCode());
                GDBLibrary.instance.load();
                LocalizationResource loc = GDBLibrary.instance.getFirstOfType(LocalizationResource.class);
                if (loc != null) {
                    com.badlogic.gdx.files.FileHandle file = Gdx.files.internal(loc.getAssetFilePath());

                    // The bundle is created for the device's default locale; without a file,
                    // localizer stays null.
                    if (file != null) {
                        localizer = I18NBundle.createBundle(file, Locale.getDefault());
                    }
                }
                bootstrap = Bootstrap.load();
        }
        // These lookups run in every mode; getFirstOfType can return null, so each config may be
        // null when the library holds no entry of that type.
        poolConfig = GDBLibrary.instance.getFirstOfType(PoolConfig.class);
        worldConfig = GDBLibrary.instance.getFirstOfType(WorldConfig.class);
        tagConfig = GDBLibrary.instance.getFirstOfType(TagConfig.class);
        // The default character comes from bootstrap data, the world from the world config's
        // default, and the world group from that world, so worldConfig must be present here.
        if (bootstrap != null) {
            characterDesc = bootstrap.getData().m_defaultCharacterDesc.getTypedObject();
            worldDesc = worldConfig.getDefaultWorld();
            worldGroupDesc = worldDesc.m_worldGroupDesc.getTypedObject();
        }
    }
    private void renderFrame() {
        // Clears to opaque black each frame so the screen draws on a fresh buffer rather than over
        // the previous frame.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (activeScreen != null) {
            activeScreen.render();
        }
    }
    /**
     * A null loadTracker counts as ready. The sound manager updates every frame, but the active
     * screen's update waits until the tracker reports focus.
     */
    private void updateFrame(float delta) {
        boolean hasFocus = (loadTracker == null || loadTracker.hasFocus());

        // AssetManager.update() returns true once its queue is loaded; if resourceLoader.load()
        // then queues more assets, isFinished() is false and the loader stays for another pass.
        if (assetManager != null && assetManager.update() && resourceLoader != null) {
            resourceLoader.load();
            if (assetManager.isFinished())
                resourceLoader = null;
        }

        soundManager.update(delta);

        if (activeScreen != null && hasFocus) {
            activeScreen.update(delta);
        }
    }

    private void updateOverlay(float delta) {
        // act() returns true when the action completes, which is when the overlay is released.
        if (overlay != null && overlay.act(delta))
            overlay = null;
    }

    public static int getLaunchMode() {
        return launchMode;
    }

    public String getWorldName() {
        // Falls back to the first WorldDesc in the library when there is no default world or its
        // file name is empty, so an empty name from the default still yields a library name.
        String worldName = (worldDesc != null? worldDesc.getWorldFileName() : null);

        if (worldName == null || worldName.isEmpty())
            worldName = GDBLibrary.instance.getFirstOfType(WorldDesc.class).getWorldFileName();

        return worldName;
    }

    /**
     * With no loadTracker, input counts as accepted.
     */
    public boolean acceptsInput() {
        return loadTracker == null || loadTracker.acceptsInput();
    }

    public SpriteBatch getSpriteBatch() {
        return spriteBatch;
    }

    public com.badlogic.gdx.scenes.scene2d.Action getOverlay() {
        return overlay;
    }

    public World getWorld() {
        return world;
    }

    public boolean isWorldReady() {
        return worldReady;
    }

    public WorldDesc getCurrentWorldDesc() {
        return currentWorldDesc;
    }

    public void onBootstrapLoaded() {
    }

    public void stopMenuAudio() {
        // Reads bootstrap through the static instance, so this needs the bootstrap created in
        // launch mode 0; it plays the unlock sound, releases meta items, then saves.
        MainMenuAudioData audioData =MainGame.instance.bootstrap.getMainMenuAudioData ();

        if (audioData.m_soundUnlock != null){
            audioData.m_soundUnlock.getTypedObject().play();
        }


        if(playerData != null){
            if (playerData.metaItemManager != null){
                playerData.metaItemManager.release();
            }

            playerData.save();
        }
    }
    public void swapScreen() {
        // The old screen is hidden before the new one is shown, and nextScreen is cleared so
        // render() does not swap again; called with no pending screen, this leaves activeScreen
        // null.
        if (activeScreen != null) {
            activeScreen.hide();
        }

        activeScreen = nextScreen;
        nextScreen = null;

        if (activeScreen != null) {
            activeScreen.show();
            // Passes the current window size so the new screen lays out before its first render.
            activeScreen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
    }

    public String localize(String msgId) {
        // Missing keys do not throw because the constructor turned that off for all bundles.
        return localizer != null? localizer.get(msgId) : "[TextUndefined]";
    }

    public String localize(String msgId, Object... args) {
        // Formats the arguments into the message through the bundle, which uses its locale's
        // formatting.
        return localizer != null? localizer.format(msgId, args) : "[TextUndefined]";
    }

    /**
     * Startup. analytics and loadTracker must be injected before this runs. In mode 0,
     * sessionManager, inputHandler, clientSession and gameServices must be too.
     */
    @Override
    public void create() {
        // Analytics is told of the start before any subsystem is created, which is why it must
        // already be injected.
        analytics.onStart();

        gameState = 1;
        initSubsystems();
        // Reseeds only after Globals.init() has run inside initSubsystems().
        Globals.reseedRandom();
        playerData = new PlayerManager();

        soundManager = new SoundManager();
        // The batch holds up to 60 sprites before it has to flush.
        spriteBatch = new SpriteBatch(60);

        loadConfigs();

        if (launchMode == 0) {
            // Known purchases are loaded before the restore request, and player data is
            // initialised only on this path.
            sessionManager.loadPurchases();
            sessionManager.restorePurchases();

            inputHandler.reset();

            playerData.init();
            clientSession.registerAdListener();

            LifecycleListener services = MainGame.instance.getGameServices();
            // Sign-in is skipped when no game services object was injected.
            if (services != null) services.signIn();
        }

        assetManager = new AssetManager();
        com.badlogic.gdx.assets.loaders.FileHandleResolver resolver = assetManager.getFileHandleResolver();
        // Particle effects go through the game's own loader, which shares the manager's file
        // resolver.
        assetManager.setLoader(com.badlogic.gdx.graphics.g2d.ParticleEffect.class,
                new ParticleEffectLoader(resolver));

        // The tracker receives the asset manager before any screen exists.
        loadTracker.onSetup(assetManager);
        // Installs an empty InputMultiplexer, replacing any earlier processor.
        Gdx.input.setInputProcessor(new com.badlogic.gdx.InputMultiplexer());

        switch (launchMode) {
            case 1: break;
            case 2:
                bootstrap = new Bootstrap();
                editor.onActiveChanged(true);
                break;
            case 3: break;
            case 0:
                soundManager.initMusic();
        }

        // The splash screen is only queued here. It becomes active at the first swap in render().
        setNextScreen(new SplashScreen());

        if (launchMode == 0) {
            // Bootstrap loading starts only after the splash screen is queued, so that screen is
            // in place when loading begins.
            bootstrap.startLoading();
        } else System.exit(0);

        // Marks startup complete for the lifecycle marker.
        gameState = 4;
    }

    public void initSerializer(int version) {
        // Created once; a later call with another version is ignored and the first configuration
        // stays.
        if (serializer == null)
            serializer = SerializationHelper.createConfiguration(version);
    }

    @Override
    public void resize(int width, int height) {
        if (activeScreen != null) {
            activeScreen.resize(width, height);
        }

        // The overlay is resized after the screen, through its OverlayListener side.
        if (overlay != null) {
            ((OverlayListener)overlay).resize(width, height);
        }
    }

    public void handleKey(com.badlogic.gdx.pay.Transaction keyEvent, boolean ignoreActivation) {
        // A non-empty store identifier is hashed to an int and unlocked by that id; with
        // ignoreActivation true the item is unlocked but the player is not saved here.
        if (keyEvent.getIdentifier() != null && !keyEvent.getIdentifier().isEmpty()) {
            int id = Globals.hashString(keyEvent.getIdentifier());

            if (playerData != null && playerData.metaItemManager != null) {
                playerData.metaItemManager.unlockByStoreId(id, ignoreActivation);
            }
        }

        if (!ignoreActivation)
            playerData.save();
    }

    public void setOverlay(com.badlogic.gdx.scenes.scene2d.Action overlay) {
        this.overlay = overlay;
    }

    public void setNextScreen(ScreenLifecycle nextScreen) {
        this.nextScreen = nextScreen;
    }

    public void setCurrentWorldDesc(WorldDesc currentWorldDesc) {
        this.currentWorldDesc = currentWorldDesc;
    }

    public void setClientSession(AdController clientSession) {
        this.clientSession = clientSession;
    }

    public void setByteTransform(ByteTransform byteTransform) {
        this.byteTransform = byteTransform;
    }

    public void setAnalytics(AnalyticsListener analytics) {
        this.analytics = analytics;
    }

    public void setGameServices(LifecycleListener gameServices) {
        this.gameServices = gameServices;
    }

    public void setLoadTracker(PlatformBridge loadTracker) {
        this.loadTracker = loadTracker;
    }

    public void setSessionManager(PurchaseManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setInputHandler(MetaQuery inputHandler) {
        this.inputHandler = inputHandler;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void setResourceLoader(Loadable resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void render() {
        // A 0.1 second hitch is passed on as 0.033333335, and a 0.005 second frame is raised to
        // 0.011111111, so updates never see a step outside those bounds.
        frameDelta = com.badlogic.gdx.math.MathUtils.clamp(Gdx.graphics.getDeltaTime(), 0.011111111F, 0.033333335F);
        frameCount++;

        // The overlay advances before the swap, and the swap happens before update and render, so
        // both work on the same screen within a frame.
        updateOverlay(frameDelta);
        if (nextScreen != null) {
            swapScreen();
        }

        updateFrame(frameDelta);
        renderFrame();
    }

    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;
    }

    @Override
    public void pause() {
        // Player data is saved before audio and the screen pause, so progress is written even if
        // the process is not resumed.
        gameState = 2;

        if (playerData != null) {
            playerData.save();
        }

        if (soundManager != null) {
            soundManager.pauseChannels(SoundManager.ALL_CHANNELS_MASK);
        }

        if (activeScreen != null) {
            activeScreen.pause();
        }
    }

    public void setWorldReady(boolean isWorldReady) {
        this.worldReady = isWorldReady;
    }

    @Override
    public void resume() {
        gameState = 3;

        if (soundManager != null) {
            // Resumes all sound channels before the screen resumes, mirroring pause().
            soundManager.resumeChannels(SoundManager.ALL_CHANNELS_MASK);
        }

        if (activeScreen != null) {
            activeScreen.resume();
        }
    }

    @Override
    public void dispose() {
        // The ad listener goes first, then the screen, sound, assets and library; the input
        // processor is cleared and global subsystems are released last.
        gameState = 5;

        if (clientSession != null) {
            clientSession.unregisterAdListener();
        }

        if (activeScreen != null) {
            activeScreen.dispose();
        }

        if (soundManager != null) {
            soundManager.dispose();
        }

        if (assetManager != null) {
            assetManager.dispose();
        }

        if (GDBLibrary.instance != null) {
            GDBLibrary.instance.dispose();
        }

        // The overlay action itself is not disposed, only its shader is switched off.
        if (overlay != null)
            ((OverlayListener)overlay).setShaderEnabled(false);

        if (spriteBatch != null) {
            spriteBatch.dispose();
        }

        if (sessionManager != null) {
            sessionManager.stopObserver();
        }

        // Dropping the bundle makes later localize() calls return the placeholder.
        localizer = null;

        Gdx.input.setInputProcessor(null);
        disposeSubsystems();
    }

    public boolean isPaused() {
        return paused;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public PlayerManager getPlayerData() {
        return playerData;
    }

    public PurchaseManager getSessionManager() {
        return sessionManager;
    }
    public PlatformBridge getLoadTracker() {
        return loadTracker;
    }

    public AdController getClientSession() {
        return clientSession;
    }

    public int getPlayerSlot() {
        // Returns -1 when there is no player data yet.
        return playerData != null ? playerData.getSlot() : -1;
    }

    public boolean isAudioOn() {
        // Audio counts as on until player data exists.
        return playerData != null ? playerData.isAudioOn () : true;
    }

    public LifecycleListener getGameServices() {
        return gameServices;
    }

    public AnalyticsListener getAnalytics() {
        return analytics;
    }

    /**
     * Valid only after create() has created playerData. The same holds for the next two getters.
     */
    public StatManager getStatManager() {
        return playerData.statManager;
    }

    public MetaManager getPlayerMeta() {
        return playerData.metaItemManager;
    }

    public AchievementManager getAchievements() {
        return playerData.achievementManager;
    }

    public ByteTransform getByteTransform() {
        return byteTransform;
    }

    public MetaQuery getInputHandler() {
        return inputHandler;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public org.nustaq.serialization.FSTConfiguration getSerializer() {
        return serializer;
    }

    public TagConfig getTagConfig() {
        return tagConfig;
    }

    public MainGame() {
        // Setting the static here lets create() and other code reach this game through instance
        // from the moment it is constructed.
        instance = this;
        // This is a static setting, so it applies to every I18NBundle, not just localizer.
        I18NBundle.setExceptionOnMissingKey(false);
    }
}

/*
 * Runs the play screen for a loaded world: each frame it steps the world's entity engine, draws
 * the world under a scene2d HUD, and moves through an integer state machine covering start,
 * restart, play, pause panel, failed panel, result panel and teardown. requestState records one
 * pending target in pendingState and starts a transition animation for it. The animation's last
 * action calls applyPendingState, which clears the pending value and calls setState to apply the
 * target's music, pause flag, player control and HUD visibility. show must run first: it builds
 * the HUD and the three popups, registers input and stat listeners, adds the engine systems and
 * enters state 1. hide removes those registrations, and dispose releases the stage and world.
 */
package com.peltedor.lr.screen.game;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.component.BackgroundComponent;
import com.peltedor.lr.component.CameraComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gameplay.hud.BasePopup;
import com.peltedor.lr.gameplay.hud.FailedPopup;
import com.peltedor.lr.gameplay.hud.LevelResultScreen;
import com.peltedor.lr.gameplay.hud.PausePopup;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.platform.AdController;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.pool.PooledEngine;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.screen.ColorDelegateActor;
import com.peltedor.lr.screen.FadeOverlay;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.screen.widget.HitboxButton;
import com.peltedor.lr.sound.SoundManager;
import com.peltedor.lr.system.CollisionSystem;
import com.peltedor.lr.system.RenderSystem;
import com.peltedor.lr.system.SpawningSystem;
import com.peltedor.lr.system.UpdateSystem;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.container.Pair;

import java.util.Iterator;

/**
 * Besides being a screen, this class is an input processor (keys and raw touches) and a listener
 * for local stat changes. show registers it in both roles and hide removes it.
 */
public final class GameScreen extends InputAdapter
        implements ScreenLifecycle, StatGroupInfo.StatChangeListener {

    /**
     * Tuning values for computeBars, in HUD width units; statCap also clamps the coin counter in
     * onStatChanged.
     */
    public static float barMaxWidth = 85f;
    public static float statCap = 200f;
    public static float speedWeight = 1;
    public static float jumpWeight = 5;
    public static float dashWeight = 10;
    public static float healthDivisor = 3f;
    /**
     * Computed once when the class loads, so it is 100 - 85 = 15 and does not follow later changes
     * to barMaxWidth.
     */
    public static float healthBarWidth = 100f - barMaxWidth;

    /**
     * Popup currently shown or being animated. selectPanel points it at one of the three panels
     * below, and it stays null until the first time state 4, 5 or 6 is reached.
     */
    private BasePopup activePanel;
    private LevelResultScreen resultPanel;
    private FailedPopup failedPanel;
    private PausePopup pausePanel;
    private Image fadeOverlay;
    private ImageButton.ImageButtonStyle buttonStyles;
    /**
     * One pair per diamond slot: the first image is the lit icon and the second is the unlit icon
     * drawn beneath it.
     */
    private Array<Pair<Image, Image>> diamondIcons;
    private Label coinLabel;
    private Image coinIcon;
    private ImageButton pauseButton;
    /**
     * Skill buttons in creation order: flip, jump, size and dash, each present only if the world
     * enables it. Every state change shows, hides or fades them as one group.
     */
    private Array<ImageButton> actionButtons;

    private WorldUIData uiData;
    private SpawningSystem spawningSystem;
    private RenderSystem renderSystem;
    private PooledEngine engine;
    private World world;
    private com.badlogic.gdx.utils.viewport.Viewport worldViewport;
    private com.badlogic.gdx.utils.viewport.Viewport viewport;
    private com.badlogic.gdx.graphics.OrthographicCamera camera;
    private HitboxButton stage;

    public Entity player;
    public Entity cameraTarget;
    /**
     * Results of computeBars: bar segment widths in HUD units, plus scoreTotal, which is the coin
     * segment plus the diamond segment.
     */
    public float scoreBarWidth;
    public float bonusBarWidth;
    public float comboBarWidth;
    public float remainderBarWidth;
    public float healthBarFill;
    public float scoreTotal;
    /**
     * Filled in by applyRewards before the result panel opens; bestScore holds the best completion
     * value from before this run.
     */
    public float scoreReward;
    public float currencyReward;
    public float bestScore;

    /**
     * Current state number, 0 before show. pendingState holds the single requested target, with 0
     * meaning none, and no new request is accepted while it is set.
     */
    private int state;
    private int pendingState;

    /**
     * Leaves a popup state. The panel shrinks and fades while the black overlay dips to
     * transparent and back to opaque, then the overlay holds for fadeDuration before the pending
     * state is applied. With fadeDuration 0.5 the change happens after 0.2 + 0.3 + 0.5 = 1.0 s.
     * Player control is removed first, so no skill button acts during the fade.
     */
    private void fadeOutTo(int targetState, float fadeDuration) {
        this.world.playerComponent.setControllable(false);
        this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        this.activePanel.setTransform(true);

        SequenceAction hideAction = Actions.action(SequenceAction.class);
        // Fade over 0.3 s plus a scale to 0.2; the setTransform(true) call above is what lets the
        // scale show when the panel is drawn.
        hideAction.addAction(Actions.parallel(Actions.fadeOut(0.3f, com.badlogic.gdx.math.Interpolation.fade), Actions.scaleTo(0.2f, 0.2f, 0.3f, com.badlogic.gdx.math.Interpolation.linear)));
        this.activePanel.addAction(hideAction);

        SequenceAction actionGroup = Actions.action(SequenceAction.class);
        actionGroup.addAction(Actions.alpha(0.0f, 0.2f));
        actionGroup.addAction(Actions.alpha(1.0f, 0.3f));
        actionGroup.addAction(Actions.delay(fadeDuration));
        // Runs only once the overlay is fully opaque again, so the state change and the panel
        // removal happen behind a black screen.
        actionGroup.addAction(new RunnableAction() {
            @Override
            public void run() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.onEnter();
                GameScreen.this.activePanel.remove();
            }
        });
        this.fadeOverlay.addAction(actionGroup);
    }

    private void addButton(ImageButton actor) {
        actionButtons.add(actor);
    }

    /**
     * Builds a skill button from an atlas sprite. A press switches the player component to
     * targetState only while the player is controllable, so presses during transitions and popups
     * do not change the player. The super call runs in both cases so the button's own press
     * feedback still happens. Callers add the button to the stage and place it themselves.
     */
    private void addSpriteButton(GDBObjectRefTyped<AtlasSpriteResource> spriteRef, final int targetState) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new Image(spriteRef.getTypedObject().sprite).getDrawable();

        ColorDelegateActor button = new ColorDelegateActor(style);
        button.addListener(new FadeOutButton(button) {
            @Override
            public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
                if (GameScreen.this.world.playerComponent.isControllable()) {
                    GameScreen.this.world.playerComponent.changeState(targetState);
                }
                return super.touchDown(event, x, y, pointer, button);
            }
        });
        addButton(button);
    }

    /**
     * Applies a state immediately, setting music, the game pause flag, player control and the
     * visibility and touchability of the overlay, pause button, skill buttons and panel.
     * Re-entering the current state does nothing. In this class it is called only from
     * applyPendingState.
     */
    private void setState(int newState) {
        int previousState = this.state;
        if (newState == previousState) {
            return;
        }

        this.state = newState;
        boolean controllable = true;

        switch (newState) {
            case 1:
            // States 1 and 2 both restart from a black screen. Music restarts at full volume,
            // stats are reset with the previous state passed in, the game is unpaused and every
            // HUD control is hidden and made untouchable.
            case 2: {
                SoundManager soundManager = MainGame.instance.getSoundManager();
                soundManager.stopMusic(true);
                soundManager.setVolume(1.0F);
                soundManager.playMusic();

                MainGame.instance.getStatManager().resetStats(previousState);
                MainGame.instance.setPaused(false);
                this.world.playerComponent.setControllable(false);

                this.fadeOverlay.setVisible(true);
                // A fully opaque overlay makes render clear the screen to black instead of drawing
                // the world.
                this.fadeOverlay.getColor().a = 1.0F;

                this.pauseButton.setVisible(false);
                this.pauseButton.getColor().a = 0.0F;
                this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

                Iterator<ImageButton> it = actionButtons.iterator();
                while (it.hasNext()) {
                    ImageButton button = it.next();
                    button.setVisible(false);
                    button.getColor().a = 0.0F;
                    button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                }
                BasePopup panel = this.activePanel;
                if (panel != null) {
                    panel.setVisible(false);
                    this.activePanel.getColor().a = 0.0F;
                    this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                    this.activePanel.setScale(0.1F);
                }
                // The coin counter and diamond slots return to empty: lit icons are hidden at
                // scale 0 and unlit icons are shown.
                this.coinLabel.setText(String.format("%d", 0));

                Iterator<Pair<Image, Image>> diamonds = diamondIcons.iterator();
                while (diamonds.hasNext()) {
                    Pair<Image, Image> pair = diamonds.next();
                    Image onIcon = pair.getFirst();
                    onIcon.setVisible(false);
                    onIcon.setScale(0.0f);
                    pair.getSecond().setVisible(true);
                }

                // Only state 2 reloads the world in place. State 1 leaves the move to state 3 to
                // update, which requests it every frame.
                if (this.state == 2) {
                    this.engine.unloadWorld(this.world);
                    this.world.activate();
                    this.engine.flush();

                    // A restart from the result panel (6) is neither counted as a retry nor
                    // followed by an ad. From the pause or failed panel it adds 1 to the retry
                    // total, which applyRewards later reads for the currency malus.
                    if (previousState != 6) {
                        MainGame.instance.getStatManager().applyStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal, 1.0f);
                        AdController provider = MainGame.instance.getClientSession();
                        if (provider.areAdsEnabled()) {
                            provider.tryShowAd();
                        }
                    }
                    // applyPendingState cleared pendingState before calling setState, so this
                    // request is accepted and starts the 1-second fade-in.
                    this.requestState(3);
                }
                break;
            }
            // Play state. This screen is re-added to the input multiplexer if missing, the overlay
            // is hidden, the HUD controls become visible and touchable, the panel is collapsed and
            // the player regains control. Button alpha is left to the fade actions already started
            // by requestState or showPauseTransition.
            case 3: {
                com.badlogic.gdx.InputMultiplexer multiplexer = (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
                if (!multiplexer.getProcessors().contains(this, true)) {
                    multiplexer.addProcessor(this);
                }

                this.fadeOverlay.setVisible(false);
                this.fadeOverlay.getColor().a = 0.0F;
                this.pauseButton.setVisible(true);
                this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);

                Iterator<ImageButton> it = actionButtons.iterator();
                while (it.hasNext()) {
                    ImageButton button = it.next();
                    button.setVisible(true);
                    button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                }

                BasePopup panel = this.activePanel;
                if (panel != null) {
                    panel.setVisible(false);
                    this.activePanel.getColor().a = 0.0F;
                    this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                    this.activePanel.setScale(0.1F);
                }
                MainGame.instance.setPaused(false);
                this.world.playerComponent.setControllable(true);
                break;
            }
            // Popup states. The overlay dims the world to 70% black and the panel for the state is
            // shown at full size. selectPanel runs only when the panel is missing from the stage;
            // it is already in the stage when showResumeTransition placed it.
            case 4:
            case 5:
            case 6: {
                this.fadeOverlay.setVisible(true);
                this.fadeOverlay.getColor().a = 0.7F;

                BasePopup panel = this.activePanel;
                if (panel == null || !panel.isAttached()) {
                    selectPanel(newState);
                }
                this.activePanel.setVisible(true);
                this.activePanel.getColor().a = 1.0F;
                this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                this.activePanel.setScale(1.0F);

                this.pauseButton.setVisible(false);
                this.pauseButton.getColor().a = 0.0F;
                this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

                Iterator<ImageButton> it = actionButtons.iterator();
                while (it.hasNext()) {
                    ImageButton button = it.next();
                    button.setVisible(false);
                    button.getColor().a = 0.0F;
                    button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                }
                // controllable is always true here, so the game is paused only in state 4. The
                // failed and result panels leave the world updating behind the overlay.
                MainGame.instance.setPaused(this.state != 4 ? false : controllable);
                this.world.playerComponent.setControllable(false);

                if (this.state == 5) {
                    AdController controller = MainGame.instance.getClientSession();
                    if (controller.areAdsEnabled()) {
                        controller.tryShowAd();
                    }
                }
                break;
            }
            case 7: {
                this.world.deactivate();
                // player and cameraTarget are entities of this world, so they are dropped before
                // it is unloaded and disposed.
                this.player = null;
                this.cameraTarget = null;

                this.world.unloadResources();
                MainGame.instance.characterDesc.getResourceLoader().unload();
                this.world.dispose();
                MainGame.instance.setWorld(null);
                this.world = null;

                // The next screen is a new com.peltedor.lr.screen.GameScreen, shown behind an
                // overlay that fades from alpha 1 to 0. Because this.world is now null, render
                // returns early from here on.
                FadeOverlay fade = new FadeOverlay(MainGame.instance.getSpriteBatch());
                fade.setAlphaRange(1.0F, 0.0F);
                MainGame.instance.setOverlay(fade);
                MainGame.instance.setNextScreen(new com.peltedor.lr.screen.GameScreen());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns from a popup to play. The overlay fades out and the HUD controls fade in over 0.1 s
     * while the panel fades and shrinks. Both sequences go on the panel, which runs its actions
     * side by side. phase2 restores HUD input and unpauses after 0.1 s. phase1 ends when the 0.3 s
     * scale finishes, then applies state 3 and removes the panel.
     */
    private void showPauseTransition(int fromState) {
        this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        this.activePanel.setTransform(true);

        this.fadeOverlay.addAction(Actions.alpha(0.0f, 0.1f));
        this.pauseButton.getColor().a = 0.0F;
        this.pauseButton.addAction(Actions.alpha(1.0f, 0.1f));
        this.pauseButton.setVisible(true);

        Iterator<ImageButton> it = actionButtons.iterator();
        while (it.hasNext()) {
            ImageButton child = it.next();
            child.getColor().a = 0.0F;
            child.addAction(Actions.alpha(1.0f, 0.1f));
            child.setVisible(true);
        }

        SequenceAction phase2 = Actions.action(SequenceAction.class);
        phase2.addAction(Actions.delay(0.1f));
        phase2.addAction(new RunnableAction() {
            @Override
            public void run() {
                // Re-adds this screen to the multiplexer if it was removed and makes the HUD
                // touchable 0.1 s in, before setState(3) runs.
                com.badlogic.gdx.InputMultiplexer multiplexer = (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
                if (!multiplexer.getProcessors().contains(GameScreen.this, true)) {
                    multiplexer.addProcessor(GameScreen.this);
                }
                GameScreen.this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);

                Iterator<ImageButton> children = GameScreen.this.actionButtons.iterator();
                while (children.hasNext()) {
                    ImageButton child = children.next();
                    child.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                }
                GameScreen.this.fadeOverlay.setVisible(false);
                MainGame.instance.setPaused(false);
            }
        });

        SequenceAction phase1 = Actions.action(SequenceAction.class);
        phase1.addAction(Actions.parallel(Actions.fadeOut(0.2f, com.badlogic.gdx.math.Interpolation.fade), Actions.scaleTo(0.2f, 0.2f, 0.3f, com.badlogic.gdx.math.Interpolation.linear)));
        phase1.addAction(new RunnableAction() {
            @Override
            public void run() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.onEnter();
                GameScreen.this.activePanel.remove();
            }
        });

        this.activePanel.addAction(phase2);
        this.activePanel.addAction(phase1);
    }

    /**
     * Brings in the panel for targetState. The game pauses only for state 4, player control is
     * removed, the panel is inserted above the overlay and grows from scale 0.1 and alpha 0 while
     * the overlay darkens to 0.7 over 0.15 s. The pending state is applied after the 0.25 s scale
     * ends, followed by onShown. It is called directly for pause, and after a 0.7 s stage delay
     * for the failed and result panels.
     */
    private void showResumeTransition(int targetState) {
        MainGame.instance.setPaused(targetState == 4);
        this.world.playerComponent.setControllable(false);
        selectPanel(targetState);

        this.activePanel.setVisible(true);
        this.activePanel.setTransform(true);
        this.activePanel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        this.activePanel.setScale(0.1f);
        this.activePanel.getColor().a = 0.0F;

        this.fadeOverlay.setVisible(true);
        this.fadeOverlay.getColor().a = 0.0F;
        this.fadeOverlay.addAction(Actions.alpha(0.7f, 0.15f));

        // For states 5 and 6, requestState has already faded the HUD controls out, so only the
        // pause case does it here.
        if (targetState == 4) {
            this.pauseButton.addAction(Actions.alpha(0.0f, 0.1f));
            this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

            Iterator<ImageButton> children = this.actionButtons.iterator();
            while (children.hasNext()) {
                ImageButton child = children.next();
                child.addAction(Actions.alpha(0.0f, 0.1f));
                child.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
            }
        }

        SequenceAction group = Actions.action(SequenceAction.class);
        group.addAction(new RunnableAction() {
            @Override
            public void run() {
            }
        });
        // swingOut overshoots past scale 1 before settling. Transform stays on until the scale
        // ends and is switched off afterwards, once the panel no longer needs scaling to draw.
        group.addAction(Actions.parallel(Actions.fadeIn(0.1f, com.badlogic.gdx.math.Interpolation.fade), Actions.scaleTo(1.0f, 1.0f, 0.25f, com.badlogic.gdx.math.Interpolation.swingOut)));
        group.addAction(new RunnableAction() {
            @Override
            public void run() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.setTransform(false);
                GameScreen.this.activePanel.onShown();
            }
        });
        this.activePanel.addAction(group);
    }

    /**
     * Points activePanel at the pause, failed or result panel for states 4, 5 or 6. Any other
     * value keeps the current panel, which must then be non-null for the calls below. The insert
     * index is one past the overlay: an overlay at index 9 gives 10, and an overlay missing from
     * the stage gives -1 + 1 = 0.
     */
    private void selectPanel(int targetState) {
        BasePopup nextPanel = null;
        switch (targetState) {
            case 4:
                nextPanel = this.pausePanel;
                this.activePanel = nextPanel;
                break;
            case 5:
                nextPanel = this.failedPanel;
                this.activePanel = nextPanel;
                break;
            case 6:
                nextPanel = this.resultPanel;
                this.activePanel = nextPanel;
                break;
            default:
                break;
        }

        this.activePanel.hidePopup(this.stage);
        // Place the panel directly above the fade overlay
        Array<Actor> children = this.stage.getActors();
        int insertIdx = children.indexOf(this.fadeOverlay, true) + 1;
        // A panel already in the stage keeps its position, so showing the same panel again never
        // inserts it twice.
        if (!children.contains(this.activePanel, true)) {
            this.stage.getRoot().addActorAt(insertIdx, this.activePanel);
        }
    }

    /**
     * Registers the spawning, update, collision and render systems in that order, then loads the
     * world into the engine. The spawning and render systems are also kept in fields because
     * update and render call them directly.
     */
    private void initRenderers() {
        this.spawningSystem = new SpawningSystem();
        this.engine.addSystem(this.spawningSystem);

        this.engine.addSystem(new UpdateSystem());
        this.engine.addSystem(new CollisionSystem());

        this.renderSystem = new RenderSystem();
        this.engine.addSystem(this.renderSystem);

        this.engine.loadWorld(world);
    }

    /**
     * Builds the HUD stage on a 1280x720 virtual screen. Android uses FitViewport, which keeps the
     * aspect ratio and adds bars, while other platforms stretch to the window. uiData must be set
     * before initHud because every HUD sprite comes from it. The fade overlay is added last so it
     * sits above all HUD actors, and selectPanel later places popups just above it.
     */
    private void initUi() {
        // Setup Camera
        this.camera = new com.badlogic.gdx.graphics.OrthographicCamera();
        if (Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android) {
            this.viewport = new com.badlogic.gdx.utils.viewport.FitViewport(1280.0f, 720.0f, this.camera);
        } else {
            this.viewport = new com.badlogic.gdx.utils.viewport.StretchViewport(1280.0f, 720.0f, this.camera);
        }

        // Setup Stage
        this.stage = new HitboxButton(this.viewport, MainGame.instance.getSpriteBatch());

        this.uiData = MainGame.instance.getWorldConfig().m_worldUIData.getTypedObject();

        initHud();
        // Main up/down button style, exposed through getButtonStyles.
        this.buttonStyles = new ImageButton.ImageButtonStyle();

        com.badlogic.gdx.graphics.g2d.Sprite mainUp = this.uiData.m_spriteMainUpRes.getTypedObject().sprite;
        this.buttonStyles.up = new Image(mainUp).getDrawable();

        com.badlogic.gdx.graphics.g2d.Sprite mainDown = this.uiData.m_spriteBtnMainDownRes.getTypedObject().sprite;
        this.buttonStyles.down = new Image(mainDown).getDrawable();

        // Each popup is built once with this screen and laid out against the stage, then reused
        // every time its state is entered.
        this.resultPanel = new LevelResultScreen(this);
        this.resultPanel.layout(this.stage);

        this.failedPanel = new FailedPopup(this);
        this.failedPanel.layout(this.stage);

        this.pausePanel = new PausePopup(this);
        this.pausePanel.layout(this.stage);

        // A white nine-patch tinted black. Its alpha alone fades the screen, dims it behind popups
        // (0.7) and, at exactly 1, makes render skip the world. Being untouchable, it lets taps
        // reach the HUD beneath it.
        this.fadeOverlay = new Image(this.uiData.m_ninePatchWhiteFillColorRes.getTypedObject().ninePatch);
        this.fadeOverlay.setFillParent(true);
        this.fadeOverlay.setVisible(false);
        this.fadeOverlay.setColor(Color.BLACK);
        this.fadeOverlay.getColor().a = 0.0F;
        this.fadeOverlay.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        this.stage.addActor(this.fadeOverlay);
    }

    /**
     * Creates the pause button, the optional skill buttons, the coin counter and three diamond
     * slots, all placed in 1280x720 stage coordinates measured from the bottom-left.
     */
    private void initHud() {
        com.badlogic.gdx.graphics.g2d.BitmapFont font = MainGame.instance.getWorldConfig().getBitmapFont();
        WorldDesc worldDesc = MainGame.instance.worldDesc;

        ImageButton.ImageButtonStyle pauseStyle = new ImageButton.ImageButtonStyle();
        pauseStyle.imageUp = new Image(this.uiData.m_spriteBtnPauseRes.getTypedObject().sprite).getDrawable();
        this.pauseButton = new ColorDelegateActor(pauseStyle);
        this.pauseButton.setTransform(true);
        this.pauseButton.setOrigin(Align.center);

        // The bounds make the button 90 wider and 40 taller than its image, starting at x -50. The
        // image cell is pushed to the top-right with 20 padding, so the tap area is much larger
        // than the icon.
        this.pauseButton.setBounds(-50.0f, 0.0F, this.pauseButton.getStyle().imageUp.getMinWidth() + 90.0f, this.pauseButton.getStyle().imageUp.getMinHeight() + 40.0f);
        this.pauseButton.getImageCell().expand().right().top().padRight(20.0f).padTop(20.0f);
        this.pauseButton.addListener(new FadeOutButton(this.pauseButton) {
            @Override
            public void invalidateTapSquare() {
                super.invalidateTapSquare();
            }

            @Override
            public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
                // Control is removed as soon as the button is pressed, before it is known whether
                // the click completes.
                GameScreen.this.world.playerComponent.setControllable(false);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                PlayerComponent comp = GameScreen.this.world.playerComponent;
                // No pause is requested while the player component is in state 8 or 10.
                if (comp.state != 8 && comp.state != 10) {
                    GameScreen.this.requestState(4);
                }
            }
        });
        this.stage.addActor(this.pauseButton);
        this.actionButtons = new Array<>(4);

        // Flip button: x is 1280 minus the image width, and the hit box is 100 wider than the
        // image, extending past the right screen edge while the image stays left-aligned on
        // screen. With a 120-wide image it starts at 1160 and is 220 wide.
        if (worldDesc.isFlipSkillBtnUsed()) {
            addSpriteButton(this.uiData.m_spriteBtnFlipRes, 7);
            ImageButton flipBtn = this.actionButtons.peek();
            flipBtn.setTransform(true);
            flipBtn.setBounds(1280 - flipBtn.getStyle().imageUp.getMinWidth(), 0.0F, flipBtn.getStyle().imageUp.getMinWidth() + 100.0f, flipBtn.getStyle().imageUp.getMinHeight());
            flipBtn.getImageCell().expand().left();
            this.stage.addActor(flipBtn);
        }

        if (worldDesc.isJumpSkillBtnUsed()) {
            addSpriteButton(this.uiData.m_spriteBtnJumpRes, 5);
            ImageButton jumpBtn = this.actionButtons.peek();
            jumpBtn.setTransform(true);
            jumpBtn.setOrigin(Align.center);
            // One image width left of the right-hand column plus 10, at y 0 (the height is
            // multiplied by 0). With a 120-wide image, x is 1280 - 240 + 10 = 1050.
            jumpBtn.setPosition(1280 - jumpBtn.getStyle().imageUp.getMinWidth() * 2.0f + 10.0f, jumpBtn.getStyle().imageUp.getMinHeight() * 0.0f);
            this.stage.addActor(jumpBtn);
        }

        // Built by hand rather than through addSpriteButton because its listener also drives the
        // player's grounded flag while the button is held.
        if (worldDesc.isChangeSizeSkillBtnUsed()) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.imageUp = new Image(this.uiData.m_spriteBtnChangeSizeRes.getTypedObject().sprite).getDrawable();
            ColorDelegateActor sizeBtn = new ColorDelegateActor(style);
            sizeBtn.addListener(new FadeOutButton(sizeBtn) {
                @Override
                public void invalidateTapSquare() {
                    // While this button is held, grounded is forced false on every act. A press
                    // sets it true only when the player is controllable.
                    if (this.held) {
                        GameScreen.this.world.playerComponent.grounded = false;
                    }
                    super.invalidateTapSquare();
                }

                @Override
                public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
                    PlayerComponent playerComponent = GameScreen.this.world.playerComponent;
                    if (playerComponent.isControllable()) {
                        playerComponent.changeState(4);
                        playerComponent.grounded = true;
                    }
                    return super.touchDown(event, x, y, pointer, button);
                }
            });
            addButton(sizeBtn);
            // firstBtn is whichever button was added first, possibly this one. Its image height
            // becomes this button's y, placing it one row above the bottom row.
            ImageButton firstBtn = this.actionButtons.first();

            ImageButton lastBtn = this.actionButtons.peek();
            lastBtn.setTransform(true);
            lastBtn.setBounds(1280 - lastBtn.getStyle().imageUp.getMinWidth() + 10.0f, firstBtn.getStyle().imageUp.getMinHeight() * 1.0f, lastBtn.getStyle().imageUp.getMinWidth() + 100.0f, lastBtn.getStyle().imageUp.getMinHeight());
            lastBtn.getImageCell().expand().left();
            this.stage.addActor(lastBtn);
        }

        if (worldDesc.isDashSkillBtnUsed()) {
            addSpriteButton(this.uiData.m_spriteBtnDashRes, 6);
            // As with the size button, the first button's image height sets the y of this row, and
            // the image is right-aligned at 1280 minus its width.
            ImageButton firstBtn = this.actionButtons.first();
            ImageButton dashBtn = this.actionButtons.peek();
            dashBtn.setTransform(true);
            dashBtn.setOrigin(Align.center);
            dashBtn.setPosition(1280 - dashBtn.getStyle().imageUp.getMinWidth() * 1.0f, firstBtn.getStyle().imageUp.getMinHeight() * 1.0f);
            this.stage.addActor(dashBtn);
        }

        this.coinIcon = new Image(this.uiData.m_spriteImgCoin.getTypedObject().sprite);
        this.coinIcon.setOrigin(Align.center);
        // 0.65 is the resting scale that the coin pickup bounce in onStatChanged returns to.
        this.coinIcon.setScale(0.65f);
        this.coinIcon.setPosition(40.0f, 685.0f, Align.center);
        this.stage.addActor(this.coinIcon);

        Label.LabelStyle labelStyle = new Label.LabelStyle(font, Color.WHITE);
        // The label is created only if missing, so a later initHud call reuses it.
        if (this.coinLabel == null) {
            this.coinLabel = new Label("0", labelStyle);
        }
        this.coinLabel.setOrigin(Align.center);
        this.coinLabel.setFontScale(0.5f);
        this.coinLabel.setPosition(120.0f, 680.0f, Align.center);
        this.stage.addActor(this.coinLabel);

        if (this.diamondIcons == null) {
            this.diamondIcons = new Array<>(true, 3);
        }
        // Three slots spaced at 0.75 of the sprite width, starting at x 40, y 620. A 40-wide
        // sprite gives centres at 40, 70 and 100. The lit icon starts hidden at scale 0 and is
        // added after the unlit one, so it draws on top when onStatChanged grows it.
        for (int i = 0; i < 3; ++i) {
            com.badlogic.gdx.graphics.g2d.Sprite offSprite = this.uiData.m_spriteImgDiamAOff.getTypedObject().sprite;
            com.badlogic.gdx.graphics.g2d.Sprite onSprite = this.uiData.m_spriteImgDiamAOn.getTypedObject().sprite;

            Image enabledDiam = new Image(onSprite);
            enabledDiam.setOrigin(Align.center);
            enabledDiam.setScale(0.0f);
            enabledDiam.setVisible(false);
            enabledDiam.setPosition((enabledDiam.getWidth() * 0.75f) * i + 40.0f, 620.0f, Align.center);

            Image disabledDiam = new Image(offSprite);
            disabledDiam.setOrigin(Align.center);
            disabledDiam.setScale(0.75f);
            disabledDiam.setPosition(disabledDiam.getWidth() * 0.75f * i + 40.0f, 620.0f, Align.center);

            this.stage.addActor(disabledDiam);
            this.stage.addActor(enabledDiam);
            this.diamondIcons.add(new Pair<>(enabledDiam, disabledDiam));
        }
    }

    /**
     * Clears pendingState before calling setState, because setState(2) itself calls
     * requestState(3), which would be refused while a request is pending. A zero pending value
     * does nothing, so a repeated callback has no effect.
     */
    private void applyPendingState() {
        int pending = this.pendingState;
        if (pending != 0) {
            this.pendingState = 0;
            setState(pending);
        }
    }

    /**
     * Turns the finished run into stats and rewards just before the result panel appears. It reads
     * the previous best, computes the bars, records completion, score and currency, copies
     * collected totals into their max stats and the retry total into its min, marks the world won,
     * commits, completes the world's meta item and saves player data.
     */
    private void applyRewards() {
        MainGame mainGame = MainGame.instance;
        StatManager manager = mainGame.getStatManager();

        // Load old best
        this.bestScore = manager.getStatValue(StatManager.localGroupId, StatIndexes.statCompletionPercentMax);
        computeBars(manager);

        // Save some stats for rewards
        int retryCount = (int) manager.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
        // scoreTotal from computeBars lies between 0 and 100 (85 from coins plus 15 from diamonds)
        // and is truncated to an int for the completion stats.
        int scoreTotal = (int) this.scoreTotal;
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statCompletionPercentTotal, scoreTotal);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statCompletionPercentMax, scoreTotal);

        // Example: a scoreTotal of 52.5 with a reward factor of 2 gives a scoreReward of 105,
        // stored as int 105.
        this.scoreReward = Math.abs(this.scoreTotal * mainGame.worldDesc.m_scoreRewardFactor);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statScoreTotal, (int) this.scoreReward);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statScoreMax, (int) this.scoreReward);

        // Currency starts from scoreTotal, is reduced by applyRetryMalus using the retry count
        // read above, and is then scaled by the world's currency factor.
        this.currencyReward = Math.abs(mainGame.getWorldConfig().applyRetryMalus(this.scoreTotal, retryCount) * mainGame.worldDesc.m_currencyRewardFactor);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statCurrencyTotal, (int) this.currencyReward);

        // Save collected stats
        float value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statCoinsTotal);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statCoinsMax, value);

        value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsTotal);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statDiamsMax, value);

        value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsL1Total);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statDiamsL1Max, value);

        value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsL2Total);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statDiamsL2Max, value);

        value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsL3Total);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statDiamsL3Max, value);

        value = manager.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statRetryMin, value);

        // Save world completed
        manager.applyStatValue(StatManager.localGroupId, StatIndexes.statWinworldTotal, 1.0f);

        // Commit stats
        manager.commitLocalStats(false);

        // Complete the world's meta item, if any
        GDBObjectRefTyped<MetaItemDesc> metaRef = mainGame.worldDesc.m_metaItemDesc;
        // The meta item is completed only when the reference points at an object and the item is
        // not already completed.
        if (metaRef != null && metaRef.hasObjectId()) {
            MetaItemDesc metaItem = metaRef.getTypedObject();
            int metaId = metaItem.getId();

            // Unlock new stuff immediately
            if (!metaItem.info.m_isCompleted) {
                // Setup unlock listener
                MetaManager.MetaListener listener = new MetaManager.MetaListener() {
                    @Override
                    public void onItemUpdated(int itemId, int oldState, int newState) {
                        if (newState == MetaItemInfo.STATE_OWNED && mainGame.getCurrentWorldDesc() == null) {
                            MetaItemDesc metaItemDesc = (MetaItemDesc) GDBLibrary.instance.getObjectById(itemId);
                            mainGame.setCurrentWorldDesc((WorldDesc) metaItemDesc.m_userGDBObject.getObject());
                        }
                    }

                    @Override
                    public void onItemCompleted(int itemId) {
                    }
                };

                MetaManager metaManager = mainGame.getPlayerMeta();
                metaManager.addGlobalListener(listener);
                metaManager.completeItem(metaId, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION);
                metaManager.removeGlobalListener(listener);
            }
        }

        // Save player data
        mainGame.getPlayerData().save();
    }

    /**
     * Draws nothing until the world is loaded; after state 7 clears the world, this returns early.
     */
    @Override
    public void render() {
        // Loading finished - ready to render
        if (this.world == null || !this.world.isLoaded()) {
            return;
        }

        // Draw world unless the overlay fully covers it
        if (this.fadeOverlay.getColor().a != 1.0F) {
            this.renderSystem.draw();
        } else {
            Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }

        // Draw HUD, if HUD is available
        if (this.stage != null) {
            this.stage.draw();
        }
    }

    /**
     * Acts the stage first, so transition callbacks and state changes happen before the world
     * steps. While paused, only the render system updates. Otherwise the player, camera target,
     * spawning system and engine update, then removals are flushed and the engine flushed.
     */
    @Override
    public void update(float deltaTime) {
        if (this.world.isLoaded()) {
            // Repeated every frame in state 1; requestState ignores the repeats while the 1-second
            // fade-in is pending.
            if (this.state == 1) {
                this.requestState(3);
            }

            if (this.stage != null) {
                this.stage.act(deltaTime);
            }

            // Checked after stage.act because an action run there can reach state 7, which
            // disposes the world and nulls player and cameraTarget.
            if (this.state != 7) {
                if (MainGame.instance.isPaused()) {
                    this.renderSystem.update(deltaTime);
                } else {
                    this.player.update(deltaTime);
                    this.cameraTarget.update(deltaTime);
                    this.spawningSystem.update(deltaTime);
                    this.engine.update(deltaTime);
                    this.world.flushRemovals();
                    this.engine.flush();
                }
            }
        }
    }

    /**
     * The camera is recaptured after the world viewport takes the new size.
     */
    @Override
    public void resize(int width, int height) {
        // Passing true re-centres the camera on the resized viewport, and capture runs afterwards
        // so it works from the updated camera.
        this.worldViewport.update(width, height, true);
        if (this.stage != null) {
            this.stage.getViewport().update(width, height, true);
        }
        if (this.world != null) {
            if (this.world.cameraComponent != null) {
                this.world.cameraComponent.capture();
            }
        }
    }

    /**
     * Splits collected coins and diamonds into bar widths. Example: 100 coins give min(100,
     * 85*100/200) = 42.5. 10 level-1 coins at speedWeight 1 give 4.25, and 4 level-2 coins at
     * jumpWeight 5 give 20*85/200 = 8.5. The remainder is |42.5 - 12.75| = 29.75. 2 diamonds give
     * 2*15/3 = 10, so scoreTotal is 52.5.
     */
    public void computeBars(StatManager sm) {
        final int localGroupId = StatManager.localGroupId;

        // Bar segment sizes
        this.scoreBarWidth = 0.0f;
        this.bonusBarWidth = 0.0f;
        this.comboBarWidth = 0.0f;
        this.remainderBarWidth = 0.0f;
        this.healthBarFill = 0.0f;

        float coinCount = Math.min(statCap, sm.getStatValue(localGroupId, StatIndexes.statCoinsTotal));
        this.scoreBarWidth = Math.abs(Math.min((coinCount * barMaxWidth / statCap), barMaxWidth));

        coinCount = sm.getStatValue(localGroupId, StatIndexes.statCoinsL1Total) * speedWeight;
        coinCount = Math.abs(Math.min((coinCount * barMaxWidth / statCap), barMaxWidth));
        this.bonusBarWidth = coinCount;

        coinCount = sm.getStatValue(localGroupId, StatIndexes.statCoinsL2Total) * jumpWeight;
        coinCount = Math.abs(Math.min((coinCount * barMaxWidth / statCap), barMaxWidth));
        this.comboBarWidth = coinCount;

        // The remainder is the part of the coin bar not covered by the two weighted segments; abs
        // keeps it non-negative when they exceed the coin bar.
        this.remainderBarWidth = Math.abs(this.scoreBarWidth - (this.bonusBarWidth + this.comboBarWidth));

        float diamCount = sm.getStatValue(localGroupId, StatIndexes.statDiamsTotal);

        // The diamond segment fills healthBarWidth (15) at healthDivisor (3) diamonds. Five
        // diamonds would give 25, which is capped to 15.
        this.healthBarFill = Math.abs(Math.min(diamCount * healthBarWidth / healthDivisor, healthBarWidth));
        // scoreTotal reaches 100 only with statCap coins and at least 3 diamonds.
        this.scoreTotal = Math.abs(this.scoreBarWidth + this.healthBarFill);
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back (Android) and DEL request the pause panel, but only during play. Returning super's
        // false leaves the key unconsumed for later processors.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL) {
            if (this.state == 3) {
                requestState(4);
            }
        }
        return super.keyDown(keycode);
    }

    /**
     * Updates the HUD when a local stat changes. A coin change refreshes the counter, clamped at
     * statCap, and bounces the icon from 0.585 back to 0.65. Level 1 to 3 diamond stats light
     * slots 0 to 2. It returns false in every case. After dispose, coinLabel is null, so late
     * notifications do nothing.
     */
    @Override
    public boolean onStatChanged(int statId, float oldValue, float newValue) {
        if (this.coinLabel != null) {

            // Index of the diamond icon to light up, -1 for none
            int diamondLevel = -1;

            if (statId == StatIndexes.statCoinsTotal) {

                newValue = Math.min(newValue, statCap);
                // clearActions restarts the bounce on rapid pickups instead of stacking scale
                // actions.
                this.coinIcon.clearActions();
                this.coinIcon.addAction(Actions.sequence(Actions.scaleTo(0.585f, 0.585f, 0.1f),
                        Actions.scaleTo(0.65f, 0.65f, 0.6f, Globals.defaultInterp)));

                this.coinLabel.setText(String.format("%d", (int) newValue));

            } else if (statId == StatIndexes.statDiamsL1Total) {
                diamondLevel = 0;
            } else if (statId == StatIndexes.statDiamsL2Total) {
                diamondLevel = 1;
            } else if (statId == StatIndexes.statDiamsL3Total) {
                diamondLevel = 2;
            }

            if (diamondLevel >= 0 && diamondLevel <= this.diamondIcons.size) {
                Pair<Image, Image> icons = this.diamondIcons.get(diamondLevel);

                Image iconChild = icons.getFirst();
                iconChild.setVisible(true);
                // The lit icon grows to 0.75 with an overshoot over 0.3 s, and the unlit icon
                // hides after 0.23 s, near the end of that growth.
                iconChild.addAction(Actions.scaleTo(0.75f, 0.75f, 0.3f, com.badlogic.gdx.math.Interpolation.swingOut));

                iconChild = icons.getSecond();
                iconChild.addAction(Actions.sequence(Actions.delay(0.23f), Actions.hide()));
            }
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Desktop) {

        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    /**
     * Sets up the screen for the world already held by MainGame. The state is reset to 0, the UI
     * is built, this screen is registered before the stage so it sees keys first, the stat
     * listener is added, systems are created and the world is loaded, and the camera and world
     * viewport are bound. requestState(1) from state 0 applies immediately, hiding everything
     * behind the black overlay until update moves on to state 3.
     */
    @Override
    public void show() {
        MainGame.instance.setInputLocked(true);
        Gdx.input.setCatchBackKey(true);

        this.state = 0;
        this.engine = MainGame.instance.world.getEngine();
        this.world = MainGame.instance.world;

        initUi();
        // Assumes the installed input processor is an InputMultiplexer; the cast fails otherwise.
        com.badlogic.gdx.InputMultiplexer multiplexer = (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
        multiplexer.addProcessor(this);
        if (this.stage != null) {
            multiplexer.addProcessor(this.stage);
        }

        MainGame.instance.getStatManager().addStatListener(StatManager.localGroupId, this);

        initRenderers();

        // The camera lookup must follow initRenderers, which loads the world into the engine.
        this.world.cameraComponent = this.engine.findComponent(CameraComponent.class);
        this.cameraTarget = this.world.cameraComponent.entity;

        this.engine.findComponent(BackgroundComponent.class).getBackgroundColor();
        // The world view is 160x90 units, the same 16:9 ratio as the 1280x720 HUD: Android fits
        // with bars, other platforms stretch.
        if (Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android) {
            this.worldViewport = new com.badlogic.gdx.utils.viewport.FitViewport(160.0f, 90.0f, this.world.cameraComponent.camera);
        } else {
            this.worldViewport = new com.badlogic.gdx.utils.viewport.StretchViewport(160.0f, 90.0f, this.world.cameraComponent.camera);
        }
        this.worldViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        this.world.cameraComponent.syncToEntity();

        this.player = this.world.playerComponent.entity;
        requestState(1);
    }

    @Override
    public boolean keyUp(int keycode) {
        return super.keyUp(keycode);
    }

    /**
     * Reverses the registrations made in show and disposes nothing.
     */
    @Override
    public void hide() {
        com.badlogic.gdx.InputMultiplexer multiplexer = (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
        multiplexer.removeProcessor(this);

        if (this.stage != null) {
            multiplexer.removeProcessor(this.stage);
        }

        MainGame.instance.getStatManager().removeStatListener(StatManager.localGroupId, this);
        Gdx.input.setCatchBackKey(false);
        MainGame.instance.setInputLocked(false);
    }

    /**
     * Single entry point for state changes. A request is stored only when none is pending and the
     * target differs from the current state. The current state then picks the transition, whose
     * final action applies the target. pendingState stays set until applyPendingState runs, even
     * when the current state has no transition for the target.
     */
    public void requestState(int targetState) {
        if (this.pendingState == 0 && targetState != this.state) {

            this.pendingState = targetState;

            switch (this.state) {
                // From the initial state only 1 is accepted, and it applies immediately without
                // animation.
                case 0: {
                    if (targetState == 1) {
                        applyPendingState();
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // From a popup, 3 shrinks the panel back into play. 2 (restart) and 7
                    // (teardown) stop all sound and fade to black, with 7 holding the black longer
                    // (1.0 s against 0.5 s).
                    if (targetState == 3) {
                        showPauseTransition(this.state);
                    } else if (targetState == 2) {
                        MainGame.instance.getSoundManager().clearChannels(SoundManager.ALL_CHANNELS_MASK);
                        fadeOutTo(this.state, 0.5F);
                    } else if (targetState == 7) {
                        MainGame.instance.getSoundManager().clearChannels(SoundManager.ALL_CHANNELS_MASK);
                        fadeOutTo(this.state, 1.0F);
                    }
                    break;
                }
                case 1:
                case 2: {
                    // After a reset, the HUD controls and the overlay fade together over 1 s, and
                    // play starts when the overlay reaches alpha 0.
                    if (targetState == 3) {
                        this.pauseButton.getColor().a = 0.0F;
                        this.pauseButton.addAction(Actions.alpha(1.0f, 1.0f));
                        this.pauseButton.setVisible(true);

                        Iterator<ImageButton> it = actionButtons.iterator();
                        while (it.hasNext()) {
                            ImageButton child = it.next();
                            child.getColor().a = 0.0F;
                            child.addAction(Actions.alpha(1.0f, 1.0f));
                            child.setVisible(true);
                        }

                        SequenceAction phase2 = Actions.action(SequenceAction.class);
                        phase2.addAction(Actions.alpha(0.0f, 1.0f, com.badlogic.gdx.math.Interpolation.fade));
                        phase2.addAction(new RunnableAction() {
                            @Override
                            public void run() {
                                GameScreen.this.applyPendingState();
                            }
                        });
                        this.fadeOverlay.addAction(phase2);
                    }
                    break;
                }
                // During play, 4 opens the pause panel at once. 5 and 6 first fade the HUD out,
                // then open their panel 0.7 s later through a stage action.
                case 3: {
                    if (targetState == 4) {
                        showResumeTransition(targetState);
                    } else if (targetState == 5 || targetState == 6) {
                        // Apply rewards immediately
                        if (this.pendingState == 6) {
                            applyRewards();
                        }

                        this.world.playerComponent.setControllable(false);

                        // Make sure no disturbing elements exist
                        this.pauseButton.addAction(Actions.alpha(0.0f, 0.1f));
                        this.pauseButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

                        Iterator<ImageButton> it = actionButtons.iterator();
                        while (it.hasNext()) {
                            ImageButton child = it.next();
                            child.addAction(Actions.alpha(0.0f, 0.1f));
                            child.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                        }
                        // Show the panel after a short delay
                        SequenceAction phase1 = Actions.action(SequenceAction.class);
                        phase1.addAction(Actions.delay(0.7f));
                        phase1.addAction(new RunnableAction() {
                            @Override
                            public void run() {
                                // pendingState is read when the delay ends, not when the action is
                                // created.
                                GameScreen.this.showResumeTransition(GameScreen.this.pendingState);
                            }
                        });
                        this.stage.addAction(phase1);
                    }
                }
            }
        }
    }

    /**
     * When the app is paused during play, state 4 is written into pendingState and applied at
     * once, bypassing requestState's checks and animations. setState(4) then attaches the pause
     * panel through selectPanel if it is not already in the stage.
     */
    @Override
    public void pause() {
        if (this.state == 3) {
            this.pendingState = 4;
            applyPendingState();
        }
    }

    @Override
    public void resume() {
    }

    /**
     * Releases the stage and, unless state 7 already disposed and cleared it, the world. It then
     * clears the popups and HUD arrays and drops every reference. Input processors and the stat
     * listener are removed by hide, not here.
     */
    @Override
    public void dispose() {
        if (this.stage != null) {
            this.stage.dispose();
        }

        if (world != null) {
            this.world.dispose();
        }

        if (this.resultPanel != null) {
            this.resultPanel.clear();
        }

        if (this.failedPanel != null) {
            this.failedPanel.clear();
        }

        if (this.pausePanel != null) {
            this.pausePanel.clear();
        }

        // Clear HUD components
        if (this.diamondIcons != null) {
            this.diamondIcons.clear();
        }
        if (this.actionButtons != null) {
            this.actionButtons.clear();
        }

        // Null HUD components
        this.uiData = null;
        this.buttonStyles = null;
        this.diamondIcons = null;
        this.coinLabel = null;

        // Null stage
        this.stage = null;

        // Null world stuff
        this.engine = null;
        this.world = null;
        this.player = null;
        this.cameraTarget = null;
        this.worldViewport = null;
        this.resultPanel = null;
        this.failedPanel = null;
        this.pausePanel = null;
        this.viewport = null;
        this.camera = null;
        this.activePanel = null;
        this.fadeOverlay = null;
        this.pauseButton = null;
        this.actionButtons = null;
    }

    /**
     * Returns the world viewport, not the 1280x720 HUD viewport used by the stage.
     */
    @Override
    public com.badlogic.gdx.utils.viewport.Viewport getViewport() {
        return this.worldViewport;
    }

    /**
     * The style built in initUi: null before show and after dispose.
     */
    public ImageButton.ImageButtonStyle getButtonStyles() {
        return this.buttonStyles;
    }
}

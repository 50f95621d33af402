package com.peltedor.lr.screen.game;

import com.badlogic.gdx.g.a.a.a_2;
import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.a.m;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b_2;
import com.badlogic.gdx.g_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.j;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.component.BackgroundComponent;
import com.peltedor.lr.component.CameraComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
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
import com.peltedor.lr.screen.MenuScreen;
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

public final class GameScreen extends j
        implements ScreenLifecycle, StatGroupInfo.Listener {

    public static float barMaxWidth = 85f;
    public static float statCap = 200f;
    public static float speedWeight = 1;
    public static float jumpWeight = 5;
    public static float dashWeight = 10;
    public static float healthDivisor = 3f;
    /**
     * This is computed once at class load. Changing barMaxWidth later does not update it.
     */
    public static float healthBarWidth = 100f - barMaxWidth;

    private BasePopup activePanel;
    private LevelResultScreen shopPanel;
    private FailedPopup upgradePanel;
    private PausePopup reviewPanel;
    private f fadeOverlay;
    private g.a_2 buttonStyles;
    private Array<Pair<f, f>> diamondIcons;
    private i coinLabel;
    private f coinIcon;
    private g pauseButton;
    private Array<g> actionButtons;

    private WorldUIData uiData;
    private SpawningSystem renderPipeline;
    private RenderSystem batchRenderer;
    private PooledEngine engine;
    private World world;
    private com.badlogic.gdx.utils.c.d hudViewport;
    private com.badlogic.gdx.utils.c.d viewport;
    private com.badlogic.gdx.graphics.i camera;
    private HitboxButton stage;

    public Entity player;
    public Entity cameraTarget;
    public float scoreBarWidth;
    public float bonusBarWidth;
    public float comboBarWidth;
    public float remainderBarWidth;
    public float healthBarFill;
    public float scoreTotal;
    public float scoreReward;
    public float currencyReward;
    public float bestScore;

    /**
     * state and pendingState use the screen state numbers documented on setState. pendingState 0
     * means none.
     */
    private int state;
    private int pendingState;

    /**
     * Leaves the open panel for state 2 (retry) or state 7 (back to menu). Player control and the
     * panel are disabled at once. The pending state is applied only after the overlay sequence
     * ends, including the extra fadeDuration: 0.5 s for a retry and 1.0 s for the menu.
     */
    private void fadeOutTo(int targetState, float fadeDuration) {
        this.world.playerComponent.setControllable(false);
        this.activePanel.a(com.badlogic.gdx.g.a.i.disabled);
        this.activePanel.b_(true);

        m hideAction = a_2.a(m.class);
        hideAction.a(a_2.b(a_2.a(0.3f, com.badlogic.gdx.math.f.e), a_2.b(0.2f, 0.2f, 0.3f, com.badlogic.gdx.math.f.a)));
        this.activePanel.a(hideAction);

        m actionGroup = a_2.a(m.class);
        actionGroup.a(a_2.b(0.0f, 0.2f));
        actionGroup.a(a_2.b(1.0f, 0.3f));
        actionGroup.a(a_2.b(fadeDuration));
        // This runs last in the sequence. applyPendingState must come before onEnter so the panel
        // sees the new state.
        actionGroup.a(new k() {
            @Override
            public void e() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.onEnter();
                GameScreen.this.stage.c().c(GameScreen.this.activePanel, true);
            }
        });
        this.fadeOverlay.a(actionGroup);
    }

    private void addButton(g actor) {
        actionButtons.a(actor);
    }

    private void addSpriteButton(GDBObjectRefTyped<AtlasSpriteResource> spriteRef, final int targetState) {
        g.a_2 style = new g.a_2();
        style.p = new f(spriteRef.resolve().sprite).I();

        ColorDelegateActor button = new ColorDelegateActor(style);
        button.a(new FadeOutButton(button) {
            @Override
            public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer, int button) {
                if (GameScreen.this.world.playerComponent.isControllable()) {
                    GameScreen.this.world.playerComponent.changeState(targetState);
                }
                return super.a(event, x, y, pointer, button);
            }
        });
        addButton(button);
    }

    /**
     * Does nothing if newState equals the current state. Screen states: 1 is start, 2 is retry, 3
     * is play, 4 is pause panel, 5 is failed panel, 6 is result panel and 7 is exit to menu. Each
     * case sets HUD visibility and alpha to final values directly, so any transition that calls
     * this ends in the same layout.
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
            // States 1 and 2 start at full overlay alpha. render() then clears to black instead of
            // drawing the world until the fade-in toward state 3 lowers it.
            case 2: {
                SoundManager volume = NexradGame.instance.getRenderer();
                volume.stopMusic(true);
                volume.setVolume(1.0F);
                volume.playMusic();

                NexradGame.instance.getStatManager().resetStats(previousState);
                NexradGame.instance.setPaused(false);
                this.world.playerComponent.setControllable(false);

                this.fadeOverlay.a(true);
                this.fadeOverlay.C().a = 1.0F;

                this.pauseButton.a(false);
                this.pauseButton.C().a = 0.0F;
                this.pauseButton.a(com.badlogic.gdx.g.a.i.disabled);

                Iterator<g> itr = actionButtons.h();
                while (itr.hasNext()) {
                    g btn1 = itr.next();
                    btn1.a(false);
                    btn1.C().a = 0.0F;
                    btn1.a(com.badlogic.gdx.g.a.i.disabled);
                }
                BasePopup menu = this.activePanel;
                if (menu != null) {
                    menu.a(false);
                    this.activePanel.C().a = 0.0F;
                    this.activePanel.a(com.badlogic.gdx.g.a.i.disabled);
                    this.activePanel.g(0.1F);
                }
                this.coinLabel.a(String.format("%d", 0));

                // This undoes the lighting done in onStatChanged: the "on" icon is hidden at scale
                // 0 and the "off" icon is shown again.
                Iterator<Pair<f, f>> itr2 = diamondIcons.h();
                while (itr2.hasNext()) {
                    Pair<f, f> pair = itr2.next();
                    f child1 = pair.getFirst();
                    child1.a(false);
                    child1.g(0.0f);
                    pair.getSecond().a(true);
                }

                // A retry rebuilds the world in place: unload, activate, then flush the engine
                // before play resumes.
                if (this.state == 2) {
                    this.engine.unloadWorld(this.world);
                    this.world.activate();
                    this.engine.flush();

                    // A retry started from the result panel (state 6) is not counted as a retry
                    // and does not trigger the retry ad.
                    if (previousState != 6) {
                        NexradGame.instance.getStatManager().applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statRetryTotal, 1.0f);
                        AdController provider = NexradGame.instance.getClientSession();
                        if (provider.canAutoShow()) {
                            provider.retryShow();
                        }
                    }
                    // This is accepted even though we are inside setState. applyPendingState
                    // cleared pendingState before calling here.
                    this.requestState(3);
                }
                break;
            }
            case 3: {
                // Registers this screen only if it is not already in the multiplexer. show() and
                // showPauseTransition also add it, so the check prevents a second registration.
                com.badlogic.gdx.k multiplexer = (com.badlogic.gdx.k) g_2.d.e();
                if (!multiplexer.a().a(this, true)) {
                    multiplexer.a(this);
                }

                this.fadeOverlay.a(false);
                this.fadeOverlay.C().a = 0.0F;
                this.pauseButton.a(true);
                this.pauseButton.a(com.badlogic.gdx.g.a.i.enabled);

                Iterator<g> children = actionButtons.h();
                while (children.hasNext()) {
                    g btn2 = children.next();
                    btn2.a(true);
                    btn2.a(com.badlogic.gdx.g.a.i.enabled);
                }

                BasePopup menu2 = this.activePanel;
                if (menu2 != null) {
                    menu2.a(false);
                    this.activePanel.C().a = 0.0F;
                    this.activePanel.a(com.badlogic.gdx.g.a.i.disabled);
                    this.activePanel.g(0.1F);
                }
                NexradGame.instance.setPaused(false);
                this.world.playerComponent.setControllable(true);
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.fadeOverlay.a(true);
                this.fadeOverlay.C().a = 0.7F;

                BasePopup menu1 = this.activePanel;
                // The panel is chosen here only if no panel is attached yet. showResumeTransition
                // has already attached one, so this branch is mainly reached when pause() jumps
                // straight to state 4.
                if (menu1 == null || !menu1.isAttached()) {
                    selectPanel(newState);
                }
                this.activePanel.a(true);
                this.activePanel.C().a = 1.0F;
                this.activePanel.a(com.badlogic.gdx.g.a.i.enabled);
                this.activePanel.g(1.0F);

                this.pauseButton.a(false);
                this.pauseButton.C().a = 0.0F;
                this.pauseButton.a(com.badlogic.gdx.g.a.i.disabled);

                Iterator<g> child = actionButtons.h();
                while (child.hasNext()) {
                    g btn = child.next();
                    btn.a(false);
                    btn.C().a = 0.0F;
                    btn.a(com.badlogic.gdx.g.a.i.disabled);
                }
                // controllable is still true here, so the game pauses only in state 4. The failed
                // and result panels leave the engine in its unpaused update path.
                NexradGame.instance.setPaused(this.state != 4 ? false : controllable);
                this.world.playerComponent.setControllable(false);

                if (this.state == 5) {
                    AdController controller = NexradGame.instance.getClientSession();
                    if (controller.canAutoShow()) {
                        controller.tryShowAd();
                    }
                }
                break;
            }
            case 7: {
                // Teardown order: deactivate the world, drop entity references, unload character
                // resources, then dispose the world and clear it globally. From here on world is
                // null.
                this.world.deactivate();
                this.player = null;
                this.cameraTarget = null;

                this.world.isResourcesFailed();
                NexradGame.instance.characterDesc.getResources().unloadAll();
                this.world.dispose();
                NexradGame.instance.setWorld((World) null);
                this.world = null;

                FadeOverlay fade = new FadeOverlay(NexradGame.instance.getRenderBuffer());
                fade.setFade(1.0F, 0.0F);
                NexradGame.instance.setTransition(fade);
                NexradGame.instance.setNextScreen(new MenuScreen());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes the active panel and returns to play (pending state 3). Both action groups are added
     * to the panel. phase2 re-enables input and buttons and unpauses after 0.1 s. phase1 applies
     * state 3 once the panel hide finishes.
     */
    private void showPauseTransition(int fromState) {
        this.activePanel.a(com.badlogic.gdx.g.a.i.disabled);
        this.activePanel.b_(true);

        this.fadeOverlay.a(a_2.b(0.0f, 0.1f));
        this.pauseButton.C().a = 0.0F;
        this.pauseButton.a(a_2.b(1.0f, 0.1f));
        this.pauseButton.a(true);

        Iterator<g> it = actionButtons.h();
        while (it.hasNext()) {
            g child = it.next();
            child.C().a = 0.0F;
            child.a(a_2.b(1.0f, 0.1f));
            child.a(true);
        }

        m phase2 = a_2.a(m.class);
        phase2.a(a_2.b(0.1f));
        phase2.a(new k() {
            @Override
            public void e() {
                ((com.badlogic.gdx.k) g_2.d.e()).a(GameScreen.this);
                GameScreen.this.pauseButton.a(com.badlogic.gdx.g.a.i.enabled);

                Iterator<g> children = GameScreen.this.actionButtons.h();
                while (children.hasNext()) {
                    g child1 = children.next();
                    child1.a(com.badlogic.gdx.g.a.i.enabled);
                }
                GameScreen.this.fadeOverlay.a(false);
                NexradGame.instance.setPaused(false);
            }
        });

        m phase1 = a_2.a(m.class);
        phase1.a(a_2.b(a_2.a(0.2f, com.badlogic.gdx.math.f.e), a_2.b(0.2f, 0.2f, 0.3f, com.badlogic.gdx.math.f.a)));
        phase1.a(new k() {
            @Override
            public void e() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.onEnter();
                GameScreen.this.stage.c().c(GameScreen.this.activePanel, true);
            }
        });

        this.activePanel.a(phase2);
        this.activePanel.a(phase1);
    }

    /**
     * Opens the panel for targetState. The engine pauses at once only for state 4. The panel
     * starts disabled at scale 0.1 and alpha 0, and the overlay fades to 0.7, the same alpha
     * setState uses for states 4–6.
     */
    private void showResumeTransition(int targetState) {
        NexradGame.instance.setPaused(targetState == 4);
        this.world.playerComponent.setControllable(false);
        selectPanel(targetState);

        this.activePanel.a(true);
        this.activePanel.b_(true);
        this.activePanel.a(com.badlogic.gdx.g.a.i.disabled);
        this.activePanel.g(0.1f);
        this.activePanel.C().a = 0.0F;

        this.fadeOverlay.a(true);
        this.fadeOverlay.C().a = 0.0F;
        this.fadeOverlay.a(a_2.b(0.7f, 0.15f));

        // Only the pause path fades the HUD buttons here. For states 5 and 6, requestState has
        // already faded them before its 0.7 s delay.
        if (targetState == 4) {
            this.pauseButton.a(a_2.b(0.0f, 0.1f));
            this.pauseButton.a(com.badlogic.gdx.g.a.i.disabled);

            Iterator<g> children = this.actionButtons.h();
            while (children.hasNext()) {
                g child = children.next();
                child.a(a_2.b(0.0f, 0.1f));
                child.a(com.badlogic.gdx.g.a.i.disabled);
            }
        }

        m group = a_2.a(m.class);
        group.a(new k() {
            @Override
            public void e() {
            }
        });
        group.a(a_2.b(a_2.b(0.1f, com.badlogic.gdx.math.f.e), a_2.b(1.0f, 1.0f, 0.25f, com.badlogic.gdx.math.f.O)));
        // When the panel's grow-in ends, the pending state is applied, then onShown is called on
        // the panel.
        group.a(new k() {
            @Override
            public void e() {
                GameScreen.this.applyPendingState();
                GameScreen.this.activePanel.b_(false);
                GameScreen.this.activePanel.onShown();
            }
        });
        this.activePanel.a(group);
    }

    /**
     * Only states 4, 5 and 6 change activePanel. Any other value reattaches whatever panel is
     * already active.
     */
    private void selectPanel(int targetState) {
        BasePopup nextPanel = null;
        switch (targetState) {
            case 4:
                nextPanel = this.reviewPanel;
                this.activePanel = nextPanel;
                break;
            case 5:
                nextPanel = this.upgradePanel;
                this.activePanel = nextPanel;
                break;
            case 6:
                nextPanel = this.shopPanel;
                this.activePanel = nextPanel;
                break;
            default:
                break;
        }

        this.activePanel.attach(this.stage);
        // Place the panel directly above the fade overlay
        Array<b_2> children = this.stage.c();
        int insertIdx = children.b(this.fadeOverlay, true) + 1;
        if (!children.a(this.activePanel, true)) {
            children.b(insertIdx, this.activePanel);
        }
    }

    /**
     * Systems are added in this order, and the world is added last.
     */
    private void initRenderers() {
        this.renderPipeline = new SpawningSystem();
        this.engine.addSystem(this.renderPipeline);

        this.engine.addSystem(new UpdateSystem());
        this.engine.addSystem(new CollisionSystem());

        this.batchRenderer = new RenderSystem();
        this.engine.addSystem(this.batchRenderer);

        this.engine.addSystem(world);
    }

    /**
     * The UI uses a 1280×720 virtual size, and Android gets a different viewport class. initHud
     * runs before the panels and the fade overlay are created. The overlay is added to the stage
     * last, so the panel insertion in selectPanel can sit right after it.
     */
    private void initUi() {
        // Setup Camera
        this.camera = new com.badlogic.gdx.graphics.i();
        if (g_2.a.d() == com.badlogic.gdx.a_2.a_3.Android) {
            this.viewport = new com.badlogic.gdx.utils.c.a_2(1280.0f, 720.0f, this.camera);
        } else {
            this.viewport = new com.badlogic.gdx.utils.c.c(1280.0f, 720.0f, this.camera);
        }

        // Setup Stage
        this.stage = new HitboxButton(this.viewport, NexradGame.instance.getRenderBuffer());

        this.uiData = NexradGame.instance.getWorldConfig().m_worldUIData.resolve();

        initHud();
        this.buttonStyles = new g.a_2();

        WorldUIData uiData = this.uiData;
        com.badlogic.gdx.graphics.g2d.k mainUp = uiData.m_spriteMainUpRes.resolve().sprite;
        this.buttonStyles.a = new f(mainUp).I();

        WorldUIData uiData2 = this.uiData;
        com.badlogic.gdx.graphics.g2d.k mainDown = uiData2.m_spriteBtnMainDownRes.resolve().sprite;
        this.buttonStyles.b = new f(mainDown).I();

        this.shopPanel = new LevelResultScreen(this);
        this.shopPanel.layout(this.stage);

        this.upgradePanel = new FailedPopup(this);
        this.upgradePanel.layout(this.stage);

        this.reviewPanel = new PausePopup(this);
        this.reviewPanel.layout(this.stage);

        WorldUIData uiData3 = this.uiData;
        this.fadeOverlay = new f(uiData3.m_ninePatchWhiteFillColorRes.resolve().sprite);
        this.fadeOverlay.d(true);
        this.fadeOverlay.a(false);
        this.fadeOverlay.a(Color.h);
        this.fadeOverlay.C().a = 0.0F;
        this.fadeOverlay.a(com.badlogic.gdx.g.a.i.disabled);
        this.stage.b(this.fadeOverlay);
    }

    /**
     * Builds the pause button, the optional skill buttons, the coin counter and three diamond
     * slots. Skill buttons are added only when worldDesc enables them, so actionButtons can hold
     * zero to four entries.
     */
    private void initHud() {
        com.badlogic.gdx.graphics.g2d.c font = NexradGame.instance.getWorldConfig().getFont();
        WorldDesc worldDesc = NexradGame.instance.worldDesc;

        g.a_2 pauseStyle = new g.a_2();
        pauseStyle.p = new f(this.uiData.m_spriteBtnPauseRes.resolve().sprite).I();
        this.pauseButton = new ColorDelegateActor(pauseStyle);
        this.pauseButton.b_(true);
        this.pauseButton.c(1);

        g pauseBtn = this.pauseButton;
        pauseBtn.a(-50.0f, 0.0F, pauseBtn.X().p.e() + 90.0f, this.pauseButton.X().p.f() + 40.0f);
        this.pauseButton.ab().j().i().f().l(20.0f).i(20.0f);
        this.pauseButton.a(new FadeOutButton(this.pauseButton) {
            @Override
            public void act() {
                super.act();
            }

            // Control is dropped on press. State 4 is requested only on release, and not while the
            // player component is in state 8 or 10.
            @Override
            public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer, int button) {
                GameScreen.this.world.playerComponent.setControllable(false);
                return super.a(event, x, y, pointer, button);
            }

            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                PlayerComponent comp = GameScreen.this.world.playerComponent;
                if (comp.state != 8 && comp.state != 10) {
                    GameScreen.this.requestState(4);
                }
            }
        });
        this.stage.b(this.pauseButton);
        this.actionButtons = new Array<>(4);

        if (worldDesc.isFlipSkillBtnUsed()) {
            // The numbers passed to addSpriteButton (7, 5, 6) and to changeState below (4) are
            // PlayerComponent states, not screen states.
            addSpriteButton(this.uiData.m_spriteBtnFlipRes, 7);
            g flipBtn = this.actionButtons.b();
            flipBtn.b_(true);
            flipBtn.a((float) 1280 - flipBtn.X().p.e(), 0.0F, flipBtn.X().p.e() + 100.0f, flipBtn.X().p.f());
            flipBtn.ab().j().g();
            this.stage.b(flipBtn);
        }

        if (worldDesc.isJumpSkillBtnUsed()) {
            addSpriteButton(this.uiData.m_spriteBtnJumpRes, 5);
            g jumpBtn = this.actionButtons.b();
            jumpBtn.b_(true);
            jumpBtn.c(1);
            jumpBtn.a((float) 1280 - jumpBtn.X().p.e() * 2.0f + 10.0f, jumpBtn.X().p.f() * 0.0f);
            this.stage.b(jumpBtn);
        }

        if (worldDesc.isChangeSizeSkillBtnUsed()) {
            g.a_2 style = new g.a_2();
            style.p = new f(this.uiData.m_spriteBtnChangeSizeRes.resolve().sprite).I();
            ColorDelegateActor sizeBtn = new ColorDelegateActor(style);
            sizeBtn.a(new FadeOutButton(sizeBtn) {
                @Override
                public void act() {
                    // While this button is fading, grounded is forced false on every act. A press
                    // sets it true only when the player is controllable.
                    if (this.fading) {
                        GameScreen.this.world.playerComponent.grounded = false;
                    }
                    super.act();
                }

                @Override
                public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer, int button) {
                    PlayerComponent playerComponent = GameScreen.this.world.playerComponent;
                    if (playerComponent.isControllable()) {
                        playerComponent.changeState(4);
                        playerComponent.grounded = true;
                    }
                    return super.a(event, x, y, pointer, button);
                }
            });
            addButton(sizeBtn);
            g btn2 = this.actionButtons.c();

            g btn3 = this.actionButtons.b();
            btn3.b_(true);
            btn3.a((float) 1280 - btn3.X().p.e() + 10.0f, btn2.X().p.f() * 1.0f, btn3.X().p.e() + 100.0f, btn3.X().p.f());
            btn3.ab().j().g();
            this.stage.b(btn3);
        }

        if (worldDesc.isDashSkillBtnUsed()) {
            addSpriteButton(this.uiData.m_spriteBtnDashRes, 6);
            g dashControl = this.actionButtons.c();
            g dashIcon = this.actionButtons.b();
            dashIcon.b_(true);
            dashIcon.c(1);
            dashIcon.a((float) 1280 - dashIcon.X().p.e() * 1.0f, dashControl.X().p.f() * 1.0f);
            this.stage.b(dashIcon);
        }

        this.coinIcon = new f(this.uiData.m_spriteImgCoin.resolve().sprite);
        this.coinIcon.c(1);
        this.coinIcon.g(0.65f);
        this.coinIcon.a(40.0f, 685.0f, 1);
        this.stage.b(this.coinIcon);

        i.a_2 labelStyle = new i.a_2(font, Color.c);
        if (this.coinLabel == null) {
            this.coinLabel = new i("0", labelStyle);
        }
        this.coinLabel.c(1);
        this.coinLabel.i(0.5f);
        this.coinLabel.a(120.0f, 680.0f, 1);
        this.stage.b(this.coinLabel);

        if (this.diamondIcons == null) {
            this.diamondIcons = new Array<>(true, 3);
        }
        for (int i = 0; i < 3; ++i) {
            WorldUIData uiC = this.uiData;
            com.badlogic.gdx.graphics.g2d.k lowQuality = uiC.m_spriteImgDiamAOff.resolve().sprite;
            com.badlogic.gdx.graphics.g2d.k highQuality = this.uiData.m_spriteImgDiamAOn.resolve().sprite;

            f enabledDiam = new f(highQuality);
            enabledDiam.c(1);
            enabledDiam.g(0.0f);
            enabledDiam.a(false);
            // Each slot is offset by 0.75 of the icon width, matching the "off" icon scale. For
            // example, an icon 40 wide sits at x = 40, 70, 100. The "on" icon starts hidden at
            // scale 0 on top of its "off" icon.
            enabledDiam.a((enabledDiam.p() * 0.75f) * (float) i + 40.0f, 620.0f, 1);

            f disabledDiam = new f(lowQuality);
            disabledDiam.c(1);
            disabledDiam.g(0.75f);
            disabledDiam.a(disabledDiam.p() * 0.75f * (float) i + 40.0f, 620.0f, 1);

            this.stage.b(disabledDiam);
            this.stage.b(enabledDiam);
            this.diamondIcons.a(new Pair<>(enabledDiam, disabledDiam));
        }
    }

    /**
     * pendingState 0 means "none", so state 0 can never be requested. It is cleared before
     * setState so that nested requestState calls (as in state 2) are accepted.
     */
    private void applyPendingState() {
        int pending = this.pendingState;
        if (pending != 0) {
            this.pendingState = 0;
            setState(pending);
        }
    }

    /**
     * Called as soon as the result state (6) is requested, before its panel shows.
     */
    private void applyRewards() {
        NexradGame provider = NexradGame.instance;
        StatManager manager = provider.getStatManager();

        // Load old best
        this.bestScore = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCompletionPercentMax);
        computeBars(manager);

        // Save some stats for rewards
        int lifeMax = (int) manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statRetryTotal);
        // The score is truncated for the stats. For example, 52.5 is stored as 52.
        int scoreTotal = (int) this.scoreTotal;
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCompletionPercentTotal, (float) scoreTotal);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCompletionPercentMax, (float) scoreTotal);

        this.scoreReward = Math.abs(this.scoreTotal * provider.worldDesc.m_scoreRewardFactor);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statScoreTotal, (int) this.scoreReward);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statScoreMax, (int) this.scoreReward);

        this.currencyReward = Math.abs(provider.getWorldConfig().getCurrencyReward(this.scoreTotal, lifeMax) * provider.worldDesc.m_currencyRewardFactor);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCurrencyTotal, (int) this.currencyReward);

        // Save collected stats
        float value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCoinsTotal);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statCoinsMax, value);

        value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsTotal);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsMax, value);

        value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL1Total);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL1Max, value);

        value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL2Total);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL2Max, value);

        value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL3Total);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statDiamsL3Max, value);

        value = manager.getStatValue(StatManager.LOCAL_GROUP, StatIndexes.statRetryTotal);
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statRetryMin, value);

        // Save world completed
        manager.applyStatValue(StatManager.LOCAL_GROUP, StatIndexes.statWinworldTotal, 1.0f);

        // Commit stats
        manager.commitLocalStats(false);

        // Complete the world's meta item, if any
        GDBObjectRefTyped<MetaItemDesc> metaRef = provider.worldDesc.m_metaItemDesc;
        if (metaRef != null && metaRef.hasObjectId()) {
            MetaItemDesc metaItem = metaRef.resolve();
            int metaId = metaItem.getId();

            // Unlock new stuff immediately
            if (!metaItem.info.m_isCompleted) {
                // Setup unlock listener
                MetaManager.MetaListener listener = new MetaManager.MetaListener() {
                    @Override
                    public void onItemUpdated(int itemId, int progress, int state) {
                        if (state == MetaItemInfo.STATE_OWNED && provider.getCurrentWorldDesc() == null) {
                            MetaItemDesc metaItemDesc = (MetaItemDesc) GDBLibrary.instance.getObjectById(itemId);
                            provider.setCurrentWorldDesc((WorldDesc) metaItemDesc.m_userGDBObject.getObject());
                        }
                    }

                    @Override
                    public void onItemCompleted(int itemId) {
                    }
                };

                MetaManager metaManager = provider.getPlayerMeta();
                metaManager.addListener(listener);
                metaManager.completeItem(metaId, MetaItemInfo.UNLOCK_SOURCE_GAMECOMPLETION);
                metaManager.removeListener(listener);
            }
        }

        // Save player data
        provider.getPlayerData().save();
    }

    /**
     * Until the world is loaded, nothing is drawn, not even the HUD.
     */
    @Override
    public void render() {
        // Loading finished - ready to render
        if (this.world == null || !this.world.isLoaded()) {
            return;
        }

        // Draw world unless the overlay fully covers it
        if (this.fadeOverlay.C().a != 1.0F) {
            this.batchRenderer.draw();
        } else {
            g_2.g.a(0.0F, 0.0F, 0.0F, 1.0F);
            g_2.g.c(16384);
        }

        // Draw HUD, if HUD is available
        if (this.stage != null) {
            this.stage.a();
        }
    }

    /**
     * In state 1, requestState(3) is called every frame. Later calls are rejected while the
     * fade-in holds pendingState. While paused, only the render system advances. Otherwise player
     * and camera entities update before the engine, then removals are flushed before the engine
     * flush.
     */
    @Override
    public void update(float deltaTime) {
        if (this.world.isLoaded()) {
            if (this.state == 1) {
                this.requestState(3);
            }

            if (this.stage != null) {
                this.stage.a(deltaTime);
            }

            if (this.state != 7) {
                if (NexradGame.instance.isPaused()) {
                    this.batchRenderer.update(deltaTime);
                } else {
                    this.player.update(deltaTime);
                    this.cameraTarget.update(deltaTime);
                    this.renderPipeline.update(deltaTime);
                    this.engine.update(deltaTime);
                    this.world.flushRemovals();
                    this.engine.flush();
                }
            }
        }
    }

    /**
     * The camera is recaptured after the HUD viewport takes the new size.
     */
    @Override
    public void resize(int width, int height) {
        this.hudViewport.a(width, height, true);
        if (this.stage != null) {
            this.stage.i().a(width, height, true);
        }
        if (this.world != null) {
            if (this.world.cameraComponent != null) {
                this.world.cameraComponent.capture();
            }
        }
    }

    /**
     * Worked example with the defaults (bar 85, cap 200, health width 15, divisor 3). 100 coins
     * give 100·85/200 = 42.5. 40 L1 coins ×1 give 17. 10 L2 coins ×5 give 21.25. The remainder is
     * |42.5 − 38.25| = 4.25. 2 diamonds give 2·15/3 = 10, capped at 15, so 3 diamonds fill the
     * bar. scoreTotal is 52.5, and the maximum is 85 + 15 = 100.
     */
    public void computeBars(StatManager sm) {
        final int localGroupId = StatManager.LOCAL_GROUP;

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

        this.remainderBarWidth = Math.abs(this.scoreBarWidth - (this.bonusBarWidth + this.comboBarWidth));

        float diamCount = sm.getStatValue(localGroupId, StatIndexes.statDiamsTotal);

        this.healthBarFill = Math.abs(Math.min(diamCount * healthBarWidth / healthDivisor, healthBarWidth));
        this.scoreTotal = Math.abs(this.scoreBarWidth + this.healthBarFill);
    }

    @Override
    public boolean a(int keycode) {
        // Pausing by key works only from play (state 3). The key is still passed on to super.
        if (keycode == 4 || keycode == 67) { // BACK or BACKSPACE
            if (this.state == 3) {
                requestState(4);
            }
        }
        return super.a(keycode);
    }

    /**
     * Updates the HUD counters. The coin label is capped at statCap like the bar.
     */
    @Override
    public boolean onStatChanged(int statId, float oldValue, float newValue) {
        if (this.coinLabel != null) {

            // Index of the diamond icon to light up, -1 for none
            int diamondLevel = -1;

            if (statId == StatIndexes.statCoinsTotal) {

                newValue = Math.min(newValue, statCap);
                // The icon dips to 90% of its resting 0.65 scale (0.585) and eases back.
                this.coinIcon.c();
                this.coinIcon.a(a_2.a(a_2.b(0.585f, 0.585f, 0.1f),
                        a_2.b(0.65f, 0.65f, 0.6f, Globals.defaultInterp)));

                this.coinLabel.a(String.format("%d", (int) newValue));

            } else if (statId == StatIndexes.statDiamsL1Total) {
                // Diamond stats L1, L2 and L3 light icon slots 0, 1 and 2.
                diamondLevel = 0;
            } else if (statId == StatIndexes.statDiamsL2Total) {
                diamondLevel = 1;
            } else if (statId == StatIndexes.statDiamsL3Total) {
                diamondLevel = 2;
            }

            if (diamondLevel >= 0 && diamondLevel <= this.diamondIcons.size) {
                Pair<f, f> icons = this.diamondIcons.a(diamondLevel);

                f iconChild = icons.getFirst();
                iconChild.a(true);
                // The "on" icon grows from 0 to 0.75, the same scale as the "off" icon beneath it.
                iconChild.a(a_2.b(0.75f, 0.75f, 0.3f, com.badlogic.gdx.math.f.O));

                iconChild = icons.getSecond();
                iconChild.a(a_2.a(a_2.b(0.23f), a_2.a()));
            }
        }
        return false;
    }

    @Override
    public boolean a(int screenX, int screenY, int pointer, int button) {
        if (g_2.a.d() == com.badlogic.gdx.a_2.a_3.Desktop) {

        }
        return super.a(screenX, screenY, pointer, button);
    }

    /**
     * state is reset to 0 so that the requestState(1) at the end is applied immediately. The input
     * lock and the flag set here are undone in hide().
     */
    @Override
    public void show() {
        NexradGame.instance.setInputLocked(true);
        g_2.d.a(true);

        this.state = 0;
        this.engine = (PooledEngine) NexradGame.instance.world.getEngine();
        this.world = NexradGame.instance.world;

        initUi();
        com.badlogic.gdx.k multiplexer = (com.badlogic.gdx.k) g_2.d.e();
        multiplexer.a(this);
        if (this.stage != null) {
            multiplexer.a(this.stage);
        }

        NexradGame.instance.getStatManager().addStatListener(StatManager.LOCAL_GROUP, this);

        initRenderers();

        // The camera component is looked up only after initRenderers has added the systems.
        this.world.cameraComponent = this.engine.findComponent(CameraComponent.class);
        this.cameraTarget = this.world.cameraComponent.entity;

        this.engine.findComponent(BackgroundComponent.class).getBackgroundColor();
        if (g_2.a.d() == com.badlogic.gdx.a_2.a_3.Android) {
            // 160×90 has the same 16:9 ratio as the 1280×720 UI viewport.
            this.hudViewport = new com.badlogic.gdx.utils.c.a_2(160.0f, 90.0f, this.world.cameraComponent.camera);
        } else {
            this.hudViewport = new com.badlogic.gdx.utils.c.c(160.0f, 90.0f, this.world.cameraComponent.camera);
        }
        this.hudViewport.a(g_2.b.b(), g_2.b.c(), true);
        this.world.cameraComponent.syncToEntity();

        this.player = this.world.playerComponent.entity;
        requestState(1);
    }

    @Override
    public boolean b(int keycode) {
        return super.b(keycode);
    }

    /**
     * Mirrors show(): removes the screen, the stage and the stat listener, and releases the input
     * lock.
     */
    @Override
    public void hide() {
        com.badlogic.gdx.k multiplexer = (com.badlogic.gdx.k) g_2.d.e();
        multiplexer.b(this);

        if (this.stage != null) {
            multiplexer.b(this.stage);
        }

        NexradGame.instance.getStatManager().removeStatListener(StatManager.LOCAL_GROUP, this);
        g_2.d.a(false);
        NexradGame.instance.setInputLocked(false);
    }

    /**
     * Only one transition can be pending. Requests are dropped while one is pending or when they
     * match the current state. The pending state is applied by each transition's final callback,
     * except from state 0, where only 1 is applied at once.
     */
    public void requestState(int targetState) {
        if (this.pendingState == 0 && targetState != this.state) {

            this.pendingState = targetState;

            switch (this.state) {
                case 0: {
                    if (targetState == 1) {
                        applyPendingState();
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // Leaving a panel: 3 resumes play, 2 retries after a 0.5 s fade, and 7 exits
                    // after a 1.0 s fade. Sounds stop before both fades.
                    if (targetState == 3) {
                        showPauseTransition(this.state);
                    } else if (targetState == 2) {
                        NexradGame.instance.getRenderer().stopAll();
                        fadeOutTo(this.state, 0.5F);
                    } else if (targetState == 7) {
                        NexradGame.instance.getRenderer().stopAll();
                        fadeOutTo(this.state, 1.0F);
                    }
                    break;
                }
                case 1:
                case 2: {
                    if (targetState == 3) {
                        // The buttons fade in over 1 s while the overlay fades out. State 3 is
                        // applied when the overlay finishes.
                        this.pauseButton.C().a = 0.0F;
                        this.pauseButton.a(a_2.b(1.0f, 1.0f));
                        this.pauseButton.a(true);

                        Iterator<g> it = actionButtons.h();
                        while (it.hasNext()) {
                            g child1 = it.next();
                            child1.C().a = 0.0F;
                            child1.a(a_2.b(1.0f, 1.0f));
                            child1.a(true);
                        }

                        m phase2 = a_2.a(m.class);
                        phase2.a(a_2.b(0.0f, 1.0f, com.badlogic.gdx.math.f.e));
                        phase2.a(new k() {
                            @Override
                            public void e() {
                                GameScreen.this.applyPendingState();
                            }
                        });
                        this.fadeOverlay.a(phase2);
                    }
                    break;
                }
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
                        this.pauseButton.a(a_2.b(0.0f, 0.1f));
                        this.pauseButton.a(com.badlogic.gdx.g.a.i.disabled);

                        Iterator<g> it = actionButtons.h();
                        while (it.hasNext()) {
                            g child = it.next();
                            child.a(a_2.b(0.0f, 0.1f));
                            child.a(com.badlogic.gdx.g.a.i.disabled);
                        }
                        // Show the panel after a short delay
                        m phase1 = a_2.a(m.class);
                        phase1.a(a_2.b(0.7f));
                        phase1.a(new k() {
                            @Override
                            public void e() {
                                GameScreen.this.showResumeTransition(GameScreen.this.pendingState);
                            }
                        });
                        this.stage.a(phase1);
                    }
                }
            }
        }
    }

    /**
     * Pausing from play skips the animated transition and goes straight to state 4.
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

    @Override
    public void dispose() {
        if (this.stage != null) {
            this.stage.e();
        }

        // After state 7 the world is already disposed and set to null, so this is skipped.
        if (world != null) {
            this.world.dispose();
        }

        if (this.shopPanel != null) {
            this.shopPanel.clear();
        }

        if (this.upgradePanel != null) {
            this.upgradePanel.clear();
        }

        if (this.reviewPanel != null) {
            this.reviewPanel.clear();
        }

        // Clear HUD components
        if (this.diamondIcons != null) {
            this.diamondIcons.d();
        }
        if (this.actionButtons != null) {
            this.actionButtons.d();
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
        this.hudViewport = null;
        this.shopPanel = null;
        this.upgradePanel = null;
        this.reviewPanel = null;
        this.viewport = null;
        this.camera = null;
        this.activePanel = null;
        this.fadeOverlay = null;
        this.pauseButton = null;
        this.actionButtons = null;
    }

    @Override
    public com.badlogic.gdx.utils.c.d getStage() {
        return this.hudViewport;
    }

    public g.a_2 getButtonStyles() {
        return this.buttonStyles;
    }
}

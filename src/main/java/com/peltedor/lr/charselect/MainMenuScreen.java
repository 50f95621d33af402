/*
 * Builds and runs the main menu on a scene2d Stage: a tinted sky with drifting and pulsing clouds,
 * a header with a character preview card and page buttons, prev/next arrows, score and currency
 * counters, and three content pages (level map, customize, character select). show() must run
 * first: it loads the bootstrap UI data, registers input processors, builds every actor in
 * back-to-front order and then calls enterMenu() to set the starting state. Page changes go
 * through requestPage(), which starts slide animations that each hold the counted inputLock;
 * button handlers ignore clicks while it is held, and the lock's callback calls
 * commitPendingPage(), which hands the page number to showPage(). update() scrolls the clouds and
 * advances actions, render() only draws, onStatChanged() keeps the counter labels in step with the
 * stat manager, and hide()/dispose() undo the registrations and release the stage and pages.
 */
package com.peltedor.lr.charselect;

import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.bootstrap.BootstrapData;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.widget.AnimatedRegionActor;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.screen.widget.ParticleEmitter;
import com.peltedor.lr.screen.widget.SpinningImage;
import com.peltedor.lr.sound.SoundManager;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.MoveUtils;
import com.peltedor.lr.utils.Clock.CountedLock;
import com.peltedor.lr.utils.Clock.LockAction;

/**
 * Main-menu screen.
 *
 * Layout (landscape 1280x720)
 *   - Header:        [selected-character card] above [settings btn] [back btn]
 *   - Left/Right:    [< prev btn]  [next > btn]
 *   - Center:        selected page content (level map / customize / character select)
 *   - Top corners:   score and currency counters
 *
 * Pages: 1 = level map, 2 = customize, 3 = character select.
 */
public class MainMenuScreen extends InputAdapter implements ScreenLifecycle,
        StatGroupInfo.StatChangeListener {

    /**
     * Either made by createStage() in the no-argument constructor or passed in by the caller. It
     * is null after dispose(), and render, update, resize and getViewport check for that.
     */
    private Stage stage;
    /**
     * Set, together with uiData and font, only in show() and only when the bootstrap reports it is
     * loaded; every build method reads uiData, so they need that load to have happened.
     */
    BootstrapData bootstrap;
    MainMenuUIData uiData;
    com.badlogic.gdx.graphics.g2d.BitmapFont font;

    /**
     * Page numbers follow the class comment: 1 level map, 2 customize, 3 character select. The
     * menu starts on the level map.
     */
    private int currentPage = 1;
    /**
     * Zero means no page change is pending. requestPage() sets it, and commitPendingPage() clears
     * it and passes it to showPage().
     */
    private int requestedPage = 0;

    /**
     * Each page gets a back reference to this screen in the constructors, but its actors are built
     * only in show().
     */
    private LevelMapScreen levelMapPage;
    private CustomizeScreen settingsPage;
    private CharSelectScreen charSelectPage;

    /**
     * Empty tables that reserve the centre and right-hand columns of the bottom row built in
     * buildButtons().
     */
    Table endSpacer;
    Table centerSpacer;
    ImageButton btnSettings, btnCustom, btnBuyKey, btnRewardedAd, btnBack;
    ImageButton btnPrevPage, btnNextPage;

    /**
     * Filled by buildBackground() and scrolled every frame in update(), so update() needs show()
     * to have built the background first.
     */
    Array<CloudSprite> clouds;
    Label   scoreLabel;
    Label   currencyLabel;
    WidgetGroup  contentGroup;
    SpinningImage   characterPreview;
    ParticleEmitter characterParticles;

    /**
     * Counts running slide animations: each slideGroup() call acquires it once and releases it
     * when its tween ends. While it is held, isInputLocked() is true and the button handlers
     * return early.
     */
    CountedLock inputLock = new CountedLock();

    // =========================================================================
    // Constructor
    // =========================================================================

    public MainMenuScreen() {
        // createStage() reads the sprite batch from MainGame.instance, so the game singleton must
        // exist before this constructor runs.
        this.levelMapPage = new LevelMapScreen(this);
        this.settingsPage        = new CustomizeScreen(this);
        this.charSelectPage            = new CharSelectScreen(this);
        this.stage = createStage();
    }

    public MainMenuScreen(Stage stage) {
        this.levelMapPage = new LevelMapScreen(this);
        this.settingsPage        = new CustomizeScreen(this);
        this.charSelectPage            = new CharSelectScreen(this);
        // Empties the given stage's actor list so that only the actors show() builds are drawn on
        // it.
        this.stage = stage;
        stage.getActors().clear();
    }

    // =========================================================================
    // Buttons
    // =========================================================================

    private Table buildButtons(final ImageButton.ImageButtonStyle style) {
        // Builds the header, arrow and hidden side buttons and returns the full-screen bottom row
        // that holds them. Every button copies the shared up/down style and replaces only imageUp.
        // Transform and a centre origin let scale actions pivot about the button's middle. The
        // world index read here sets the arrows' starting dimmed state, using the same rule
        // updateArrowStates() applies later.
        int selectedIndex = getSelectedIndex();
        // Looked up once and captured by every click handler below. Each sound is checked for null
        // because the audio data may leave it out.
        final MainMenuAudioData audio = MainGame.instance.bootstrap.getMainMenuAudioData();

        // ── Gear: CUSTOMIZE ────────────────────────────────────────────────
        ImageButton.ImageButtonStyle gStyle = new ImageButton.ImageButtonStyle(style);
        Sprite resource = uiData.m_spriteBtnSettingsRes.getTypedObject().sprite;
        gStyle.imageUp = new Image(resource).getDrawable();
        btnSettings = new ImageButton(gStyle);
        btnSettings.setTransform(true);
        btnSettings.setOrigin(Align.center);
        btnSettings.addListener(new FadeOutButton(btnSettings) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                // The FadeOutButton behaviour runs first, so a click still gets its visual
                // feedback even when the lock then stops the action.
                super.clicked(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundOk != null)
                    audio.m_soundOk.getTypedObject().play();
                // The gear leads to page 2; requestPage() decides whether that move is possible
                // from the current page.
                MainMenuScreen.this.requestPage(2);
            }
        });

        // ── Back X ─────────────────────────────────────────────────────────
        ImageButton.ImageButtonStyle xStyle = new ImageButton.ImageButtonStyle(style);
        xStyle.imageUp = new Image(uiData.m_spriteBtnBackRes.getTypedObject().sprite).getDrawable();
        btnBack = new ImageButton(xStyle);
        btnBack.setTransform(true);
        btnBack.setOrigin(Align.center);
        btnBack.addListener(new FadeOutButton(btnBack) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundBack != null)
                    audio.m_soundBack.getTypedObject().play();
                MainMenuScreen.this.requestPage(1);
            }
        });
        // The back button is only meant for page 2. It starts disabled here, and enterMenu() also
        // hides it and shifts it 200 to the left until a slide brings it in.
        btnBack.setDisabled(true);
        btnBack.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

        // ── Small selected-character preview card ───────────────────────────
        // Content group holds the character preview, filled in enterMenu() and updated in selectCharacter()
        contentGroup = new WidgetGroup();
        // The card content is drawn at 90% scale. runTransition() later shrinks it to zero and
        // restores this 0.9 scale.
        contentGroup.setTransform(true);
        contentGroup.setOrigin(Align.center);
        contentGroup.setScale(0.9f);
        contentGroup.setPosition(0, 0, Align.center);

        Image bgSlot = new Image(uiData.m_spriteImgSelectedCharSmallBg.getTypedObject().sprite);
        bgSlot.setOrigin(Align.center);
        bgSlot.setPosition(0, 0, Align.center);

        // Layers the background slot under the container holding the preview, so the character
        // appears on the card.
        Stack cardStack = new Stack();
        cardStack.addActor(bgSlot);
        cardStack.addActor(new com.badlogic.gdx.scenes.scene2d.ui.Container(contentGroup));

        // ── Button row ──────────────────────────────────────────────────────
        Stack buttonRow = new Stack();
        // Settings and back share one stack cell and so sit on top of each other. requestPage()
        // slides one out and the other in, so only one is ever visible.
        buttonRow.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(btnSettings));
        buttonRow.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(btnBack));

        // Card above the button row
        Table header = new Table();
        // The card fills the space above the button row and rests 50 units above it.
        header.add(cardStack).expand().bottom().padBottom(50);
        header.row();
        header.add(buttonRow);

        // ── Prev / Next ─────────────────────────────────────────────────────
        ImageButton.ImageButtonStyle pStyle = new ImageButton.ImageButtonStyle(style);
        // Both arrows use the forward sprite; scaleX of -1 mirrors this one about its centre
        // origin so it points backward.
        pStyle.imageUp = new Image(uiData.m_charSelectPageUIData.m_spriteBtnForwardRes.getTypedObject().sprite).getDrawable();
        btnPrevPage = new ImageButton(pStyle);
        btnPrevPage.setTransform(true);
        btnPrevPage.setOrigin(Align.center);
        btnPrevPage.setScaleX(-1); // flip horizontally
        // At the first world (index 0) the back arrow starts at 30% alpha and ignores touches.
        if (selectedIndex <= 0) {
            btnPrevPage.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
            btnPrevPage.getColor().a = 0.3f;
        }
        btnPrevPage.addListener(new FadeOutButton(btnPrevPage) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (isInputLocked()) return;
                boolean changed = false;
                // Only pages 1 and 3 respond to the arrows: the level map steps between worlds and
                // character select moves between characters. The sound plays only when the page
                // reports that something actually changed.
                if (currentPage == 1) changed = levelMapPage.stepWorld(false);
                else if (currentPage == 3) changed = charSelectPage.navigate(false);
                if (changed && audio.m_soundOk != null)
                    audio.m_soundOk.getTypedObject().play();
            }
        });

        ImageButton.ImageButtonStyle nStyle = new ImageButton.ImageButtonStyle(style);
        nStyle.imageUp = new Image(uiData.m_charSelectPageUIData.m_spriteBtnForwardRes.getTypedObject().sprite).getDrawable();
        btnNextPage = new ImageButton(nStyle);
        btnNextPage.setTransform(true);
        btnNextPage.setOrigin(Align.center);
        btnNextPage.addListener(new FadeOutButton(btnNextPage) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (isInputLocked()) return;
                boolean changed = false;
                if (currentPage == 1) changed = levelMapPage.stepWorld(true);
                else if (currentPage == 3) changed = charSelectPage.navigate(true);
                if (changed && audio.m_soundOk != null)
                    audio.m_soundOk.getTypedObject().play();
            }
        });
        // The next arrow is disabled at the last world of the current group. For example, with 5
        // worlds index 4 is the last and disables it. This reads worldGroupDesc directly, so it
        // must be set by now.
        if (selectedIndex >= MainGame.instance.worldGroupDesc.getWorldList().size - 1) {
            btnNextPage.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
            btnNextPage.getColor().a = 0.3f;
        }

        // ── CUSTOM: character select page ───────────────────────────────────
        ImageButton.ImageButtonStyle cStyle = new ImageButton.ImageButtonStyle(style);
        // The custom button opens page 3, character select.
        resource = uiData.m_spriteBtnCustomRes.getTypedObject().sprite;
        cStyle.imageUp = new Image(resource).getDrawable();
        btnCustom = new ImageButton(cStyle);
        btnCustom.setTransform(true);
        btnCustom.setOrigin(Align.center);
        btnCustom.addListener(new FadeOutButton(btnCustom) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundOk != null)
                    audio.m_soundOk.getTypedObject().play();
                MainMenuScreen.this.requestPage(3);
            }
        });

        // ── BUY KEY (starts disabled) ───────────────────────────────────────
        ImageButton.ImageButtonStyle kStyle = new ImageButton.ImageButtonStyle(style);
        // Starts disabled and untouchable, and enterMenu() also hides it and shifts it 200 to the
        // right.
        resource = uiData.m_spriteBtnBuyKeyRes.getTypedObject().sprite;
        kStyle.imageUp = new Image(resource).getDrawable();
        btnBuyKey = new ImageButton(kStyle);
        btnBuyKey.setTransform(true);
        btnBuyKey.setOrigin(Align.center);
        btnBuyKey.addListener(new FadeOutButton(btnBuyKey) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                MainMenuScreen.this.isInputLocked();
            }
        });
        btnBuyKey.setDisabled(true);
        btnBuyKey.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

        // ── Rewarded ad (starts disabled) ───────────────────────────────────
        ImageButton.ImageButtonStyle adStyle = new ImageButton.ImageButtonStyle(style);
        // The rewarded-ad button takes its sprite from the settings page's UI data; it appears
        // only on page 2.
        adStyle.imageUp = new Image(uiData.m_settingsPageUIData.m_spriteBtnRewardedAdRes.getTypedObject().sprite).getDrawable();
        btnRewardedAd = new ImageButton(adStyle);
        btnRewardedAd.setTransform(true);
        btnRewardedAd.setOrigin(Align.center);
        btnRewardedAd.addListener(new FadeOutButton(btnRewardedAd) {
            @Override
            public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audio.m_soundOk != null) audio.m_soundOk.getTypedObject().play();
                MainGame game = MainGame.instance;
                final PlatformBridge platform = game.getLoadTracker();
                // The OK sound has already played, but without a platform bridge or when
                // hasRating() is false the dialog is skipped.
                if (platform == null || !platform.hasRating()) return;
                // The third and fourth arguments are the button labels. The first Runnable logs
                // the cancel choice and plays the back sound; the second logs the OK choice and
                // asks the client session to show the rewarded video.
                platform.showConfirm(null, game.localize("ID_REWARDEDAD_MESSAGE"),
                        game.localize("ID_CANCEL"), game.localize("ID_OK"),
                        new Runnable() {
                            @Override
                            public void run() {
                                MainGame.instance.getAnalytics().onWarning("cancel_showrewardedvideo", "customize_page");
                                if (audio.m_soundBack != null) audio.m_soundBack.getTypedObject().play();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                MainGame.instance.getAnalytics().onWarning("ok_showrewardedvideo", "customize_page");
                                if (audio.m_soundOk != null) audio.m_soundOk.getTypedObject().play();
                                MainGame.instance.getClientSession().showRewardedVideo();
                            }
                        });
            }
        });
        // Starts disabled; requestPage() slides it in when moving from page 1 to page 2.
        btnRewardedAd.setDisabled(true);
        btnRewardedAd.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

        // ── Outer layout ────────────────────────────────────────────────────
        endSpacer    = new Table();
        centerSpacer = new Table();

        // Five bottom-aligned columns: header, prev arrow, centre spacer, next arrow, end spacer.
        // Only the centre spacer expands and fills horizontally, which pushes the arrows toward
        // the sides. The outer edges get 50 units of padding and the inner gaps 25.
        Table outer = new Table();
        outer.setFillParent(true);
        outer.add(header).pad(50).padRight(25).expandY().align(Align.bottom);
        outer.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(btnPrevPage)).pad(25).padBottom(50).expandY().align(Align.bottom);
        outer.add(centerSpacer).expand().fillX().pad(25).padBottom(50).align(Align.bottom);
        outer.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(btnNextPage)).pad(25).padBottom(50).expandY().align(Align.bottom);
        outer.add(endSpacer).pad(50).padLeft(25).expandY().align(Align.bottom);
        return outer;
    }

    // =========================================================================
    // Transitions
    // =========================================================================

    static void runTransition(Actor content,
            com.badlogic.gdx.scenes.scene2d.actions.RunnableAction before,
            com.badlogic.gdx.scenes.scene2d.actions.RunnableAction after,
            final CountedLock lock) {
        // The start scale is read here so the final step can bring the content back to it.
        content.getActions().clear();
        // For contentGroup this reads 0.9, so the card shrinks to 0 and then swings back to 0.9.
        float startScaleX = content.getScaleX();
        float startScaleY = content.getScaleY();

        // The sequence is taken from the action pool and tied to the given lock, which may be null
        // as in selectCharacter().
        LockAction sequence = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
        sequence.replaceLock(lock);

        // First stage, 0.2 s: the content shrinks to zero while fading out.
        sequence.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
                com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
                        0, 0, 0.2f),
                com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f,
                        com.badlogic.gdx.math.Interpolation.fade)
        ));
        // The before action runs while the content is invisible and at zero scale, so whatever it
        // swaps is never seen changing.
        sequence.addAction(before);

        // Second stage: the content scales back over 0.3 s with an overshooting swing while fading
        // in over the first 0.1 s. Without counting the optional after step, the whole transition
        // lasts 0.5 s.
        sequence.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
                com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(startScaleX, startScaleY, 0.3f, com.badlogic.gdx.math.Interpolation.swingOut),
                com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.1f, com.badlogic.gdx.math.Interpolation.fade)
        ));

        if (after != null) sequence.addAction(after);

        content.addAction(sequence);
    }

    void showPage(int page) {
        // Asking for the page that is already current does nothing. For any other value
        // currentPage is set before the page's onEnter(), and values outside 1 to 3 change
        // currentPage without calling any onEnter().
        if (page == currentPage) return;
        currentPage = page;
        switch (page) {
            case 1: levelMapPage.onEnter(); break;
            case 2: settingsPage.onEnter();        break;
            case 3: charSelectPage.onEnter();            break;
        }
    }

    // =========================================================================
    // createStage / clouds / buildHud
    // =========================================================================

    public static Stage createStage() {
        // Every stage works in a 1280x720 virtual space. On Android, FitViewport keeps that aspect
        // ratio and adds bars; elsewhere, StretchViewport fills the window and distorts the image.
        // The game's shared SpriteBatch is reused.
        com.badlogic.gdx.graphics.OrthographicCamera camera2D = new com.badlogic.gdx.graphics.OrthographicCamera();
        com.badlogic.gdx.utils.viewport.ScalingViewport vp = Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android
                ? new com.badlogic.gdx.utils.viewport.FitViewport(1280, 720, camera2D)
                : new com.badlogic.gdx.utils.viewport.StretchViewport(1280, 720, camera2D);
        return new Stage(vp, MainGame.instance.getSpriteBatch());
    }

    private void buildHud() {
        // Builds the score counter in the top-left and the currency counter in the top-right. They
        // are centred at x 170 and x 1110, mirrored about the screen centre (170 + 1110 = 1280),
        // both at y 630.
        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);

        Image score = new Image(uiData.m_spriteImgScore.getTypedObject().sprite);
        score.setOrigin(Align.center);
        score.setScale(0.6f);

        // The labels are created only on the first call; later calls reuse them, and their text is
        // kept current by onStatChanged(). The cast truncates, so a stored value of 12.7 shows as
        // "12".
        if (scoreLabel == null) {
            int v = (int) MainGame.instance.getStatManager().getStatValue(
                    StatManager.globalGroupId, StatIndexes.statScoreTotal);
            scoreLabel = new Label(String.format("%d", v), style);
        }
        scoreLabel.setOrigin(Align.center);
        scoreLabel.setAlignment(Align.center);
        scoreLabel.setFontScale(0.5f);

        Table scoreHud = new Table();
        scoreHud.setOrigin(Align.center);
        scoreHud.setSize(300, 160);
        scoreHud.setPosition(170, 630, Align.center);
        // Minimum sizes come from the icon's unscaled size so the cell keeps room for it. The
        // negative bottom pad pulls the label 10 units closer to the icon.
        scoreHud.add(score).expand().center()
                .minHeight(score.getHeight())
                .minWidth(score.getWidth())
                .padBottom(-10).padLeft(70);
        scoreHud.row();
        scoreHud.add(scoreLabel).expand().center().padLeft(70);
        this.stage.addActor(scoreHud);

        Image coin = new Image(uiData.m_spriteImgCurrency.getTypedObject().sprite);
        coin.setOrigin(Align.center);
        coin.setScale(0.7f);

        // Same pattern as the score counter, with the icon and label shifted left by a right pad
        // instead of right by a left pad.
        if (currencyLabel == null) {
            int v = (int) MainGame.instance.getStatManager().getStatValue(
                    StatManager.globalGroupId, StatIndexes.statCurrencyTotal);
            currencyLabel = new Label(String.format("%d", v), style);
        }
        currencyLabel.setOrigin(Align.center);
        currencyLabel.setAlignment(Align.center);
        currencyLabel.setFontScale(0.5f);

        Table coinHud = new Table();
        coinHud.setOrigin(Align.center);
        coinHud.setSize(300, 160);
        coinHud.setPosition(1110, 630, Align.center);
        coinHud.add(coin).expand().center()
                .minHeight(coin.getHeight())
                .minWidth(coin.getWidth())
                .padBottom(-5).padRight(70);
        coinHud.row();
        coinHud.add(currencyLabel).expand().center().padRight(70);
        this.stage.addActor(coinHud);
    }

    // =========================================================================
    // Background
    // =========================================================================

    private void buildBackground() {
        // A fill image tinted a fixed colour and added first, so it sits behind everything else on
        // the stage.
        Image background = new Image(uiData.m_ninePatchWhiteFillColorRes.getTypedObject().ninePatch);
        background.setFillParent(true);
        background.setColor(0.23137255f, 0.5411765f, 0.7882353f, 1.0f);
        this.stage.addActor(background);

        // The six clouds cycle through the available sprites with i % max. With an empty sprite
        // array the modulo divides by zero and throws.
        int max = uiData.m_spriteBGCloudArray.size;
        this.clouds = new Array<CloudSprite>(max);
        int cloudCount = 6;
        for (int i = 0; i < cloudCount; i++) {
            Image c = new Image(uiData.m_spriteBGCloudArray.get(i % max).getTypedObject().sprite);
            c.setWidth(c.getWidth() * 1.2f);
            c.setHeight(c.getHeight() * 1.2f);
            c.setOrigin(Align.center);
            // Sizing is done by widening the image 1.2 times; the scale actions then pulse it
            // between 0.97 and 1.03, 1.25 s each way. A random start delay of 0 to 1 s keeps the
            // clouds from pulsing in step.
            c.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(Globals.randomFloatBetween(0, 1)),
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(
                            com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(1.03f, 1.03f, 1.25f),
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.97f, 0.97f, 1.25f)))));
            // Clouds alternate rows: even indices sit at y 630 (720 - 90) and odd ones at 530 (720
            // - 190), each with ±20 jitter. They are spaced 250 apart, from x 0 to x 1250.
            int h = i % 2;
            c.setPosition(i * 250, 720 - (h == 0 ? 90 : 190) + Globals.randomFloatBetween(-20, 20));
            CloudSprite cs = new CloudSprite();
            // Every cloud drifts at 30 units per second. high records its row, and index lets
            // scroll() find the next cloud in the array.
            cs.image = c; cs.speed = 30.0f; cs.high = (h == 0); cs.index = i;
            this.clouds.add(cs);
            this.stage.addActor(c);
        }

        // Each layer has two halves: the left one at x 0 and the right one at x 640, mirrored by a
        // negative x scale about its centre origin. The x change is multiplied by the sign of the
        // scale, so both halves widen. For example, the right half goes from -1.01 to about -1.06
        // and back, over 1.85 s each way, after a 1 s delay.
        for (int i = 0; i < 2; i++) {
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            Image c = new Image(uiData.m_spriteBGFillCloudTop.getTypedObject().sprite);
            c.setOrigin(Align.center);
            c.setPosition(x, 0); c.setScale(scale, 1.01f);
            c.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(1.0f),
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(
                            com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale + 0.049999997f * Math.signum(scale), 1.06f, 1.85f),
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale, 1.01f, 1.85f)))));
            this.stage.addActor(c);
        }

        // The centre layer breathes harder (+0.11 wide, 1.12 tall) and more slowly (1.95 s) than
        // the top layer, starting after a 2 s delay so the layers stay out of phase.
        for (int i = 0; i < 2; i++) {
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            Image c = new Image(uiData.m_spriteBGFillCloudCenter.getTypedObject().sprite);
            c.setOrigin(Align.center);
            c.setPosition(x, 0); c.setScale(scale, 1.01f);
            c.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(2.0f),
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(
                            com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale + 0.11f * Math.signum(scale), 1.12f, 1.95f),
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale, 1.01f, 1.95f)))));
            this.stage.addActor(c);
        }

        // The bottom layer (+0.08, 1.75 s, no delay) is added last of the three, so it draws over
        // the other fill layers.
        for (int i = 0; i < 2; i++) {
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            Image c = new Image(uiData.m_spriteBGFillCloudBottom.getTypedObject().sprite);
            c.setOrigin(Align.center);
            c.setPosition(x, 0); c.setScale(scale, 1.01f);
            c.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(0.0f),
                    com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(
                            com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale + 0.08f * Math.signum(scale), 1.09f, 1.75f),
                                    com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scale, 1.01f, 1.75f)))));
            this.stage.addActor(c);
        }
    }

    // =========================================================================
    // Entry setup
    // =========================================================================

    private void enterMenu() {
        // Layout is turned off so table layout cannot undo the manual offset. The button is
        // hidden, made fully transparent and moved 200 to the left; the 1→2 slide moves it 200 to
        // the right, back to its laid-out place.
        btnBack.setLayoutEnabled(false);
        btnBack.setVisible(false);
        btnBack.getColor().a = 0.0f;
        btnBack.moveBy(-200, 0);

        // The rewarded-ad and buy-key buttons are offset the opposite way, 200 to the right,
        // matching the -200 slide that brings the ad button in.
        btnRewardedAd.setLayoutEnabled(false);
        btnRewardedAd.setVisible(false);
        btnRewardedAd.getColor().a = 0.0f;
        btnRewardedAd.moveBy(200, 0);

        btnBuyKey.setLayoutEnabled(false);
        btnBuyKey.setVisible(false);
        btnBuyKey.getColor().a = 0.0f;
        btnBuyKey.moveBy(200, 0);

        MainGame game = MainGame.instance;

        // The preview uses the animation that the character-select page finds for the current
        // character, shown at 70% of its size and centred in contentGroup.
        AnimatedRegionActor av = charSelectPage.findAnimation(game.characterDesc);
        characterPreview = new SpinningImage(av);
        characterPreview.setWidth(characterPreview.getWidth() * 0.7f);
        characterPreview.setHeight(characterPreview.getHeight() * 0.7f);
        characterPreview.setOrigin(Align.center);
        characterPreview.setPosition(0, 0, Align.center);
        // The particles are added before the preview, so they draw behind the character.
        characterParticles = new ParticleEmitter(null);
        characterParticles.setOrigin(Align.center);
        characterParticles.setScale(0.475f);
        contentGroup.addActor(characterParticles);
        contentGroup.addActor(characterPreview);

        // All three pages start hidden; from here on their visibility is driven by requestPage()
        // and the page transitions.
        settingsPage.hide();
        charSelectPage.hide();
        levelMapPage.hide();

        // The flag is consumed here. The jump to character select is posted to run on a later
        // frame, after show() has finished building.
        if (game.isWorldReady()) {
            game.setWorldReady(false);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() { MainMenuScreen.this.requestPage(3); }
            });
        }

        // A world description that is still set triggers the unlock sound and a congratulations
        // dialog. Its second button, "ID_PLAY", enters a level directly.
        if (game.getCurrentWorldDesc() != null) {
            final MainMenuAudioData audio = game.bootstrap.getMainMenuAudioData();
            if (audio.m_soundUnlock != null)
                audio.m_soundUnlock.getTypedObject().play();
            game.getLoadTracker().showConfirm(null,
                    game.localize("ID_UNLOCKWORLDCONGRATS", game.worldDesc.m_worldShortName),
                    game.localize("ID_OK"), game.localize("ID_PLAY"),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (audio.m_soundNotif != null)
                                audio.m_soundNotif.getTypedObject().play();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            MainMenuScreen.this.levelMapPage.enterLevel(null, audio);
                        }
                    });
        }
        // Cleared unconditionally, so the unlock dialog appears only once for each world that is
        // set.
        game.setCurrentWorldDesc(null);
    }

    // =========================================================================
    // render / update / resize
    // =========================================================================

    @Override
    public void render() {
        Stage s = this.stage;
        // Only draws; actions and clouds advance in update(), so drawing alone does not animate
        // anything.
        if (s != null) s.draw();
    }

    @Override
    public void update(float dt) {
        Stage s = this.stage;
        if (s == null) return;
        // Clouds move before s.act(), so each frame's pulse scaling applies to the already-moved
        // positions.
        for (int i = 0; i < this.clouds.size; i++)
            this.clouds.get(i).scroll(dt, this.clouds);
        s.act(dt);
    }

    @Override
    public void resize(int width, int height) {
        Stage s = this.stage;
        // Passing true recentres the camera on the 1280x720 virtual area after every resize.
        if (s != null) s.getViewport().update(width, height, true);
    }

    // =========================================================================
    // Arrow states
    // =========================================================================

    void updateArrowStates(int selectedIndex, int min, int max, boolean transition) {
        // The left arrow is disabled at min; the right arrow is disabled when selectedIndex >= max
        // - 1, because max is a count. For example, with max 4, index 3 disables next. With
        // transition, the alpha tweens over 0.3 s; otherwise it is set at once. An arrow already
        // at its target alpha gets no action.
        ImageButton la = this.btnPrevPage;
        ImageButton ra = this.btnNextPage;

        if (la != null) {
            com.badlogic.gdx.scenes.scene2d.actions.AlphaAction action = null;
            if (selectedIndex == min) {
                la.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                if (la.getColor().a != 0.3f) {
                    if (transition) action = com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha(0.3f, 0.3f);
                    else la.getColor().a = 0.3f;
                }
            } else {
                la.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                if (la.getColor().a != 1.0f) {
                    if (transition) action = com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha(1.0f, 0.3f);
                    else la.getColor().a = 1.0f;
                }
            }
            if (action != null) la.addAction(action);
        }

        if (ra != null) {
            com.badlogic.gdx.scenes.scene2d.actions.AlphaAction action = null;
            if (selectedIndex >= max - 1) {
                ra.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
                // The right arrow is handled last, so returning here only skips a tween that is
                // not needed.
                if (ra.getColor().a == 0.3f) return;
                if (transition) action = com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha(0.3f, 0.3f);
                else ra.getColor().a = 0.3f;
            } else {
                ra.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                if (ra.getColor().a == 1.0f) return;
                if (transition) action = com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha(1.0f, 0.3f);
                else ra.getColor().a = 1.0f;
            }
            if (action != null) ra.addAction(action);
        }
    }

    // =========================================================================
    // Slide helpers
    // =========================================================================

    void slideGroup(WidgetGroup g, Vector2 newPosition, boolean enable, float delay) {
        // The default slide fades in or out and moves linearly.
        slideGroup(g, newPosition, enable, delay, true, com.badlogic.gdx.math.Interpolation.linear);
    }

    void slideGroup(final WidgetGroup g, Vector2 newPosition, final boolean enable,
            float delay, boolean transition,
            com.badlogic.gdx.math.Interpolation interpolation) {

        if (interpolation == null) interpolation = com.badlogic.gdx.math.Interpolation.linear;

        // Every slide holds the lock until its final step, so isInputLocked() stays true until the
        // last of several simultaneous slides ends.
        inputLock.acquire();
        g.setVisible(true);
        // Layout must stay off during the tween, or the parent's layout would reset the position
        // that moveBy is changing.
        g.setLayoutEnabled(false);
        // A group sliding in starts transparent and fades in. A group sliding out starts opaque
        // and ignores touches at once, so it cannot be clicked while leaving.
        if (enable) {
            if (transition) g.getColor().a = 0.0f;
        } else {
            if (transition) g.getColor().a = 1.0f;
            g.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        }

        SequenceAction tweenSlide = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(SequenceAction.class);
        // The delay staggers the motion. requestPage() gives outgoing groups 0 and incoming ones
        // 0.1 s, so the outgoing button leaves first.
        if (delay > 0.0f) {
            tweenSlide.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(delay));
        }

        com.badlogic.gdx.scenes.scene2d.Action alphaAction = null;
        if (transition) {
            com.badlogic.gdx.math.Interpolation ip = com.badlogic.gdx.math.Interpolation.fade;
            alphaAction = enable
                    ? com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.2f, ip)
                    : com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f, ip);
        } else {
            // Without a transition the alpha is left unchanged. This tiny delay fills the parallel
            // slot, so the 0.2 s move alone sets the duration.
            alphaAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(0.001f);
        }

        tweenSlide.addAction(
                com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(alphaAction,
                        com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy(newPosition.x, newPosition.y, 0.2f, interpolation)));

        tweenSlide.addAction(new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
            @Override
            public void run() {
                // A group that slid in becomes touchable and rejoins layout. A group that slid out
                // is hidden and keeps layout off, matching the state enterMenu() sets up.
                if (enable) {
                    g.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
                    g.setLayoutEnabled(true);
                } else {
                    g.setVisible(false);
                }
                // This release is the matching half of the acquire above; it runs only when the
                // tween completes.
                inputLock.release();
            }
        });
        g.addAction(tweenSlide);
    }

    // =========================================================================
    // Character select / input
    // =========================================================================

    void selectCharacter(CharacterDesc desc, final AnimatedRegionActor anim) {
        // The new animation is swapped in while the card is shrunk and invisible. A null lock
        // means this transition does not block input.
        runTransition(contentGroup, new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
            @Override
            public void run() {
                characterPreview.setAnimation(anim);
                characterPreview.setOrigin(Align.center);
            }
        }, null, null);
    }

    @Override
    public boolean keyDown(int keycode) {
        // Android's back key (caught because show() enables it) or Delete opens an exit
        // confirmation. "No" plays the back sound; "Yes" logs the event and asks the platform to
        // exit.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL) {
            final PlatformBridge platform = MainGame.instance.getLoadTracker();
            MainGame.instance.getAnalytics().onWarning("showterminateapp", "mainmenu");
            platform.showConfirm(null,
                    MainGame.instance.localize("ID_QUESTIONEXITGAME"),
                    MainGame.instance.localize("ID_NO"),
                    MainGame.instance.localize("ID_YES"),
                    new Runnable() {
                        @Override
                        public void run() {
                            MainMenuAudioData audio = MainGame.instance.bootstrap.getMainMenuAudioData();
                            if (audio.m_soundBack != null) audio.m_soundBack.getTypedObject().play();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            MainGame.instance.getAnalytics().onWarning("terminateapp", "mainmenu");
                            platform.onExit();
                        }
                    });
        }
        // InputAdapter.keyDown returns false, so the key is not consumed and later processors,
        // including the stage, still receive it.
        return super.keyDown(keycode);
    }

    @Override
    public boolean onStatChanged(int index, float oldValue, float newValue) {
        Label label = null;
        String text = null;
        if (index == StatIndexes.statCurrencyTotal) {
            label = currencyLabel;
            text  = String.format("%d", (int) newValue);
        } else if (index == StatIndexes.statScoreTotal) {
            label = scoreLabel;
            text  = String.format("%d", (int) newValue);
        } else {
            return false;
        }
        label.setText(text);
        return false;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void show() {
        // Makes Android deliver the back key to keyDown() instead of leaving the app.
        Gdx.input.setCatchBackKey(true);

        Bootstrap bs = MainGame.instance.bootstrap;
        if (bs.isLoaded()) {
            this.bootstrap = bs.getData();
            this.uiData    = this.bootstrap.m_mainMenuUIData.getTypedObject();
            this.font      = this.bootstrap.getFont();
        }

        // Assumes the game installed an InputMultiplexer. This screen is added before the stage,
        // so it sees keys first.
        com.badlogic.gdx.InputMultiplexer inp =
                (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
        inp.addProcessor(this);

        int startIndex = MainGame.instance.worldDesc != null
                ? MainGame.instance.worldDesc.getWorldIndex() : 0;
        int startGroup = MainGame.instance.worldGroupDesc != null
                ? MainGame.instance.worldGroupDesc.getWorldGroupIndex() : 0;
        // Selects the current world group and world, or the first ones when none is set, before
        // any actors are built.
        levelMapPage.selectWorld(startGroup, startIndex, true);

        if (this.stage != null) {
            inp.addProcessor(this.stage);
            // The background is built first so it stays behind every actor added later.
            this.buildBackground();

            ImageButton.ImageButtonStyle bStyle = new ImageButton.ImageButtonStyle();
            bStyle.up = new Image(uiData.m_spriteMainUpRes.getTypedObject().sprite).getDrawable();
            bStyle.down = new Image(uiData.m_spriteBtnMainDownRes.getTypedObject().sprite).getDrawable();

            Table topHud = buildButtons(bStyle);
            this.stage.addActor(topHud);

            this.charSelectPage.build(bStyle);
            Table center = levelMapPage.build(bStyle);
            this.stage.addActor(center);

            // The customize panel is inserted at index 0 of the level map's scroll pane, which
            // places it beneath that pane's other children.
            Table panel = settingsPage.build(bStyle);
            levelMapPage.scrollPane.addActorAt(0, panel);

            // The HUD is added last so the counters draw on top.
            this.buildHud();
            // One draw runs table layout, so the buttons have their laid-out positions before
            // enterMenu() turns layout off and applies its offsets.
            this.stage.draw();

            // Must come after every build call, because it reads the buttons, contentGroup and the
            // pages' built state.
            enterMenu();
        }

        MainGame.instance.getStatManager().addStatListener(StatManager.globalGroupId, this);
        SoundManager sm = MainGame.instance.getSoundManager();
        sm.setEnabled(true);
        sm.setVolume(1.0f);
        sm.playMusic();
    }

    @Override
    public void hide() {
        // Undoes show(): pauses the pages, removes both input processors and the stat listener,
        // and stops catching the back key. Actors and the stage are kept.
        this.settingsPage.pause();
        this.charSelectPage.pause();
        levelMapPage.pause();
        com.badlogic.gdx.InputMultiplexer inp =
                (com.badlogic.gdx.InputMultiplexer) Gdx.input.getInputProcessor();
        Stage s = this.stage;
        if (s != null) inp.removeProcessor(s);
        inp.removeProcessor(this);
        MainGame.instance.getStatManager().removeStatListener(StatManager.globalGroupId, this);
        Gdx.input.setCatchBackKey(false);
    }

    // =========================================================================
    // requestPage
    // =========================================================================

    void requestPage(final int page) {
        // A repeat request for the current page is dropped only while another request is pending.
        // Otherwise the new page overwrites any pending one. Pairs not handled below only record
        // requestedPage and start no animation.
        if (this.requestedPage != 0 && page == currentPage) return;
        this.requestedPage = page;

        switch (this.currentPage) {
            case 2: {
                if (page == 1) {
                    // Runs through the lock once the slides below finish: it resets the arrows
                    // instantly for the current world and then makes page 1 current.
                    inputLock.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            MainMenuScreen self = MainMenuScreen.this;
                            self.updateArrowStates(
                                    self.getSelectedIndex(), 0,
                                    MainGame.instance.worldGroupDesc.getWorldList().size, false);
                            self.commitPendingPage();
                        }
                    });

                    // Every slide here reverses one from the 1→2 case. Back returns to its -200
                    // offscreen spot, and settings slides in 0.1 s later, undoing its -200 move.
                    this.slideGroup(btnBack,         MoveUtils.offset(-200, 0), false, 0);
                    this.slideGroup(btnSettings,     MoveUtils.offset(200,  0), true,  0.1f);

                    this.slideGroup(btnRewardedAd, MoveUtils.offset(200, 0), false, 0);
                    this.slideGroup(btnCustom, MoveUtils.offset(-200, 0), true, 0.1f);

                    // The arrows drop 200 back into place without fading, reversing the -200 lift
                    // made when leaving page 1.
                    this.slideGroup(btnNextPage,     MoveUtils.offset(0, 200), true,  0.1f, false, null);
                    this.slideGroup(btnPrevPage,     MoveUtils.offset(0, 200), true,  0.1f, false, null);

                    // The level map panel reappears while the customize buttons animate away.
                    levelMapPage.setPanelVisible(true, 0.07f);
                    this.settingsPage.animateButtons(false, 0);
                }
                break;
            }
            case 1: {
                if (page == 2) {
                    // On this path page 2 becomes current only after all six slides below release
                    // the lock.
                    inputLock.setCallback(new Runnable() {
                        @Override
                        public void run() { MainMenuScreen.this.commitPendingPage(); }
                    });

                    this.slideGroup(btnSettings,     MoveUtils.offset(-200, 0), false, 0);
                    this.slideGroup(btnRewardedAd, MoveUtils.offset(-200, 0), true, 0.1f);
                    this.slideGroup(btnCustom, MoveUtils.offset(200, 0), false, 0);
                    this.slideGroup(btnBack,         MoveUtils.offset(200, 0), true,  0.1f);

                    // The arrows rise 200 out of view with no fade and no delay.
                    this.slideGroup(btnNextPage,     MoveUtils.offset(0, -200), false, 0, false, null);
                    this.slideGroup(btnPrevPage,     MoveUtils.offset(0, -200), false, 0, false, null);

                    levelMapPage.setPanelVisible(false, 0);
                    this.settingsPage.animateButtons(true, 0.07f);
                } else if (page == 3) {
                    // Character select hides the level map panel and uses its own entrance
                    // transition instead of the slides.
                    levelMapPage.setPanelVisible(false, 0);
                    charSelectPage.transitionIn();
                }
                break;
            }
            case 3: {
                if (page == 1) {
                    charSelectPage.transitionOut();
                    levelMapPage.setPanelVisible(true, 0.07f);
                    // The arrows are refreshed with tweens, since they stay visible while the
                    // character page leaves.
                    updateArrowStates(
                            getSelectedIndex(), 0,
                            MainGame.instance.worldGroupDesc.getWorldList().size, true);
                }
                break;
            }
        }
    }

    /**
     * Forwards the app's pause to all three pages.
     */
    @Override public void pause()  {
        settingsPage.onPause();
        charSelectPage.onPause();
        levelMapPage.onPause();
    }
    /**
     * Forwards the app's resume to all three pages.
     */
    @Override public void resume() { settingsPage.onResume(); charSelectPage.onResume(); levelMapPage.onResume(); }

    @Override
    public void dispose() {
        // Disposes the stage and pages, resets the lock, then nulls the fields. Afterwards render,
        // update, resize and getViewport see a null stage and do nothing.
        Stage s = this.stage;
        if (s != null) s.dispose();
        CustomizeScreen cp = this.settingsPage;
        if (cp != null) cp.dispose();
        CharSelectScreen cs = this.charSelectPage;
        if (cs != null) cs.dispose();
        LevelMapScreen ls = levelMapPage;
        if (ls != null) ls.dispose();
        CountedLock lock = this.inputLock;
        if (lock != null) lock.reset();

        stage = null; settingsPage = null; charSelectPage = null;
        levelMapPage = null; inputLock = null;
        endSpacer = centerSpacer = null;
        btnSettings = btnCustom = btnBuyKey = btnRewardedAd = btnBack = null;
        btnPrevPage = btnNextPage = null;
        scoreLabel = currencyLabel = null;
        contentGroup = null; characterPreview = null; characterParticles = null;
        bootstrap = null; uiData = null; font = null;
    }

    // =========================================================================
    // Misc accessors
    // =========================================================================

    @Override public com.badlogic.gdx.utils.viewport.Viewport getViewport()  { Stage s = this.stage; return s != null ? s.getViewport() : null; }
    public Stage getStage()                     { return this.stage; }
    /**
     * lockInput() and unlockInput() must be called in pairs, or input stays blocked.
     */
    protected void lockInput()               { inputLock.acquire(); }
    protected void unlockInput()             { inputLock.release(); }
    protected CountedLock getInputLock()     { return inputLock; }
    protected boolean isInputLocked()        { return inputLock.isHeld(); }
    public int getCurrentPage()              { return currentPage; }

    /**
     * The world index, or 0 when no world is set; it drives the arrow states.
     */
    public int getSelectedIndex() {
        return MainGame.instance.worldDesc != null ? MainGame.instance.worldDesc.getWorldIndex() : 0;
    }

    void commitPendingPage() {
        // The pending value is cleared before showPage() runs. With nothing pending the call does
        // nothing.
        int next = this.requestedPage;
        if (next != 0) {
            this.requestedPage = 0;
            showPage(next);
        }
    }

    // =========================================================================
    // Cloud actor
    // =========================================================================

    public static class CloudSprite {
        /**
         * image is the moving actor, speed is in units per second, high marks the upper row, and
         * index is the cloud's position in the shared array.
         */
        public Image image;
        public float speed;
        public boolean high;
        public int index;

        /**
         * Moves the cloud right by speed * dt, for example 30 * 0.016 = 0.48 units per frame. Past
         * x 1285 it wraps to just beyond the left edge, takes the row opposite to the next cloud's
         * row (the last cloud checks cloud 0), and gets a fresh jittered height of 630 or 530 ±20.
         */
        void scroll(float dt, Array<CloudSprite> sprites) {
            float newPos = this.image.getX() + this.speed * dt;
            if (newPos > 1285.0f) {
                newPos = -this.image.getWidth() - 5.0f;
                this.high = !sprites.get((this.index + 1) % sprites.size).high;
                float y = 720.0f - (this.high ? 90 : 190)
                        + Globals.randomFloatBetween(-20, 20);
                this.image.setY(y);
            }
            this.image.setX(newPos);
        }
    }
}

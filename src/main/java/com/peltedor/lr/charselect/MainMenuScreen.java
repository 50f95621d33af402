package com.peltedor.lr.charselect;

import com.badlogic.gdx.g.a.a.m;
import com.badlogic.gdx.g.a.b.ab;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.q;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.b_2;
import com.badlogic.gdx.g.a.h;
import com.badlogic.gdx.g_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k;
import com.badlogic.gdx.j;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.bootstrap.BootstrapData;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.WorldDesc;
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
import com.peltedor.lr.utils.CountedLock;
import com.peltedor.lr.utils.LockAction;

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
public class MainMenuScreen extends j implements ScreenLifecycle,
        StatGroupInfo.StatChangeListener {

    private h stage;
    BootstrapData bootstrap;
    MainMenuUIData uiData;
    com.badlogic.gdx.graphics.g2d.c font;

    /**
     * Pages are numbered 1 to 3 as in the class header. requestedPage 0 means no page change is
     * pending.
     */
    private int currentPage = 1;
    private int requestedPage = 0;

    private LevelMapScreen characterSelectPage;
    private CustomizeScreen settingsPage;
    private CharSelectScreen shopPage;

    r endSpacer;
    r centerSpacer;
    g btnSettings, btnCustom, btnBuyKey, btnRewardedAd, btnBack;
    g btnPrevPage, btnNextPage;

    Array<CloudSprite> clouds;
    i   scoreLabel;
    i   currencyLabel;
    ab  contentGroup;
    SpinningImage   characterPreview;
    ParticleEmitter characterInfo;

    /**
     * Each slideGroup call acquires this once and releases it when its tween ends. Button handlers
     * ignore presses while isInputLocked() is true.
     */
    CountedLock inputLock = new CountedLock();

    // =========================================================================
    // Constructor
    // =========================================================================

    public MainMenuScreen() {
        this.characterSelectPage = new LevelMapScreen(this);
        this.settingsPage        = new CustomizeScreen(this);
        this.shopPage            = new CharSelectScreen(this);
        this.stage = createStage();
    }

    /**
     * Uses a stage supplied by the caller instead of building one with createStage().
     */
    public MainMenuScreen(h stage) {
        this.characterSelectPage = new LevelMapScreen(this);
        this.settingsPage        = new CustomizeScreen(this);
        this.shopPage            = new CharSelectScreen(this);
        this.stage = stage;
        stage.c().d();
    }

    // =========================================================================
    // Buttons
    // =========================================================================

    private r buildButtons(final g.a_2 style) {
        // The initial arrow states below come from the world index. With 4 worlds and index 3,
        // next is disabled (3 >= 4 - 1), and with index 0, prev is disabled.
        int selectedIndex = getSelectedIndex();
        final MainMenuAudioData audio = NexradGame.instance.bootstrap.getMainMenuAudioData();

        // ── Gear: CUSTOMIZE ────────────────────────────────────────────────
        g.a_2 gStyle = new g.a_2(style);
        k resource = uiData.m_spriteBtnSettingsRes.e().a;
        gStyle.p = new f(resource).I();
        btnSettings = new g(gStyle);
        btnSettings.b_(true);
        btnSettings.c(1);
        btnSettings.a(new FadeOutButton(btnSettings) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                // The superclass handler runs before the lock check, so it still runs for presses
                // that are ignored.
                super.b(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundOk != null)
                    audio.m_soundOk.e().aj_();
                MainMenuScreen.this.requestPage(2);
            }
        });

        // ── Back X ─────────────────────────────────────────────────────────
        g.a_2 xStyle = new g.a_2(style);
        xStyle.p = new f(uiData.m_spriteBtnBackRes.e().a).I();
        btnBack = new g(xStyle);
        btnBack.b_(true);
        btnBack.c(1);
        btnBack.a(new FadeOutButton(btnBack) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundBack != null)
                    audio.m_soundBack.e().aj_();
                MainMenuScreen.this.requestPage(1);
            }
        });
        btnBack.e(true);
        btnBack.a(com.badlogic.gdx.g.a.i.disabled);

        // ── Small selected-character preview card ───────────────────────────
        // Content group holds the character preview, filled in enterMenu() and updated in selectCharacter()
        contentGroup = new ab();
        contentGroup.b_(true);
        contentGroup.c(1);
        contentGroup.g(0.9f);
        contentGroup.a(0, 0, 1);

        f bgSlot = new f(uiData.m_spriteImgSelectedCharSmallBg.e().a);
        bgSlot.c(1);
        bgSlot.a(0, 0, 1);

        q cardStack = new q();
        cardStack.c(bgSlot);
        cardStack.c(new com.badlogic.gdx.g.a.b.e(contentGroup));

        // ── Button row ──────────────────────────────────────────────────────
        q buttonRow = new q();
        buttonRow.e(new com.badlogic.gdx.g.a.b.e(btnSettings));
        buttonRow.e(new com.badlogic.gdx.g.a.b.e(btnBack));

        // Card above the button row
        r header = new r();
        header.e(cardStack).j().h().k(50);
        header.ac();
        header.e(buttonRow);

        // ── Prev / Next ─────────────────────────────────────────────────────
        g.a_2 pStyle = new g.a_2(style);
        pStyle.p = new f(uiData.m_charSelectPageUIData.m_spriteBtnForwardRes.e().a).I();
        btnPrevPage = new g(pStyle);
        btnPrevPage.b_(true);
        btnPrevPage.c(1);
        btnPrevPage.f(-1); // flip horizontally
        if (selectedIndex <= 0) {
            btnPrevPage.a(com.badlogic.gdx.g.a.i.disabled);
            btnPrevPage.C().a = 0.3f;
        }
        btnPrevPage.a(new FadeOutButton(btnPrevPage) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                // Prev and next only act on page 1 (world steps) and page 3 (character
                // navigation), so on page 2 a press does nothing. The sound plays only when the
                // step actually moved.
                if (isInputLocked()) return;
                boolean changed = false;
                if (currentPage == 1) changed = characterSelectPage.stepWorld(false);
                else if (currentPage == 3) changed = shopPage.navigate(false);
                if (changed && audio.m_soundOk != null)
                    audio.m_soundOk.e().aj_();
            }
        });

        g.a_2 nStyle = new g.a_2(style);
        nStyle.p = new f(uiData.m_charSelectPageUIData.m_spriteBtnForwardRes.e().a).I();
        btnNextPage = new g(nStyle);
        btnNextPage.b_(true);
        btnNextPage.c(1);
        btnNextPage.a(new FadeOutButton(btnNextPage) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                if (isInputLocked()) return;
                boolean changed = false;
                if (currentPage == 1) changed = characterSelectPage.stepWorld(true);
                else if (currentPage == 3) changed = shopPage.navigate(true);
                if (changed && audio.m_soundOk != null)
                    audio.m_soundOk.e().aj_();
            }
        });
        if (selectedIndex >= NexradGame.instance.worldGroupDesc.getWorlds().size - 1) {
            btnNextPage.a(com.badlogic.gdx.g.a.i.disabled);
            btnNextPage.C().a = 0.3f;
        }

        // ── CUSTOM: character select page ───────────────────────────────────
        g.a_2 cStyle = new g.a_2(style);
        resource = uiData.m_spriteBtnCustomRes.e().a;
        cStyle.p = new f(resource).I();
        btnCustom = new g(cStyle);
        btnCustom.b_(true);
        btnCustom.c(1);
        btnCustom.a(new FadeOutButton(btnCustom) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                if (isInputLocked()) return;
                if (audio.m_soundOk != null)
                    audio.m_soundOk.e().aj_();
                MainMenuScreen.this.requestPage(3);
            }
        });

        // ── BUY KEY (starts disabled) ───────────────────────────────────────
        g.a_2 kStyle = new g.a_2(style);
        resource = uiData.m_spriteBtnBuyKeyRes.e().a;
        kStyle.p = new f(resource).I();
        btnBuyKey = new g(kStyle);
        btnBuyKey.b_(true);
        btnBuyKey.c(1);
        btnBuyKey.a(new FadeOutButton(btnBuyKey) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                MainMenuScreen.this.isInputLocked();
            }
        });
        btnBuyKey.e(true);
        btnBuyKey.a(com.badlogic.gdx.g.a.i.disabled);

        // ── Rewarded ad (starts disabled) ───────────────────────────────────
        g.a_2 adStyle = new g.a_2(style);
        adStyle.p = new f(uiData.m_settingsPageUIData.m_spriteBtnRewardedAdRes.e().a).I();
        btnRewardedAd = new g(adStyle);
        btnRewardedAd.b_(true);
        btnRewardedAd.c(1);
        btnRewardedAd.a(new FadeOutButton(btnRewardedAd) {
            @Override
            public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
                super.b(event, x, y);
                // The sound plays before the checks, so it plays even when no dialog follows.
                // Without a platform bridge, or when hasRating() is false, nothing else happens.
                if (audio.m_soundOk != null) audio.m_soundOk.e().aj_();
                NexradGame game = NexradGame.instance;
                final PlatformBridge platform = game.getLoadTracker();
                if (platform == null || !platform.hasRating()) return;
                platform.showConfirm(null, game.localize("ID_REWARDEDAD_MESSAGE"),
                        game.localize("ID_CANCEL"), game.localize("ID_OK"),
                        new Runnable() {
                            @Override
                            public void run() {
                                NexradGame.instance.getSaveManager().logEvent("cancel_showrewardedvideo", "customize_page");
                                if (audio.m_soundBack != null) audio.m_soundBack.e().aj_();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                NexradGame.instance.getSaveManager().logEvent("ok_showrewardedvideo", "customize_page");
                                if (audio.m_soundOk != null) audio.m_soundOk.e().aj_();
                                NexradGame.instance.getClientSession().showRewardedVideo();
                            }
                        });
            }
        });
        btnRewardedAd.e(true);
        btnRewardedAd.a(com.badlogic.gdx.g.a.i.disabled);

        // ── Outer layout ────────────────────────────────────────────────────
        endSpacer    = new r();
        centerSpacer = new r();

        r outer = new r();
        outer.g(true);
        outer.e(header).h(50).l(25).l().a(4);
        outer.e(new com.badlogic.gdx.g.a.b.e(btnPrevPage)).h(25).k(50).l().a(4);
        outer.e(centerSpacer).j().c().h(25).k(50).a(4);
        outer.e(new com.badlogic.gdx.g.a.b.e(btnNextPage)).h(25).k(50).l().a(4);
        outer.e(endSpacer).h(50).j(25).l().a(4);
        return outer;
    }

    // =========================================================================
    // Transitions
    // =========================================================================

    static void runTransition(b_2 content,
            com.badlogic.gdx.g.a.a.k before,
            com.badlogic.gdx.g.a.a.k after,
            final CountedLock lock) {
        // The start position is read here so the final step can bring the content back to it.
        content.b().d();
        float startX = content.z();
        float startY = content.A();

        LockAction sequence = com.badlogic.gdx.g.a.a.a_2.a(LockAction.class);
        sequence.setLock(lock);

        sequence.a(com.badlogic.gdx.g.a.a.a_2.b(
                com.badlogic.gdx.g.a.a.a_2.b(
                        0, 0, 0.2f),
                com.badlogic.gdx.g.a.a.a_2.a(0.2f,
                        com.badlogic.gdx.math.f.e)
        ));
        // before runs between the two steps, so callers swap content in the middle of the
        // transition.
        sequence.a(before);

        sequence.a(com.badlogic.gdx.g.a.a.a_2.b(
                com.badlogic.gdx.g.a.a.a_2.b(startX, startY, 0.3f, com.badlogic.gdx.math.f.O),
                com.badlogic.gdx.g.a.a.a_2.b(0.1f, com.badlogic.gdx.math.f.e)
        ));

        // after is optional. selectCharacter passes null for it and for the lock.
        if (after != null) sequence.a(after);

        content.a(sequence);
    }

    private void showPage(int page) {
        // Returning on the same page keeps onEnter from running twice. Page numbers outside 1 to 3
        // only update currentPage.
        if (page == currentPage) return;
        currentPage = page;
        switch (page) {
            case 1: characterSelectPage.onEnter(); break;
            case 2: settingsPage.onEnter();        break;
            case 3: shopPage.onEnter();            break;
        }
    }

    // =========================================================================
    // createStage / clouds / buildHud
    // =========================================================================

    public static h createStage() {
        com.badlogic.gdx.graphics.i camera2D = new com.badlogic.gdx.graphics.i();
        // Both branches use the 1280x720 virtual size of the layout, and only the viewport class
        // differs on Android.
        com.badlogic.gdx.utils.c.b vp = g_2.a.d() == com.badlogic.gdx.a_2.a_3.Android
                ? new com.badlogic.gdx.utils.c.a_2(1280, 720, camera2D)
                : new com.badlogic.gdx.utils.c.c(1280, 720, camera2D);
        return new h(vp, NexradGame.instance.getPoolConfig());
    }

    private void buildHud() {
        i.a_2 style = new i.a_2(font, Color.c);

        f score = new f(uiData.m_spriteImgScore.e().a);
        score.c(1);
        score.g(0.6f);

        // The labels are created once and kept across show() calls, and onStatChanged updates
        // their text afterwards. The cast drops the fraction, so 1234.9 shows as "1234".
        if (scoreLabel == null) {
            int v = (int) NexradGame.instance.getStatManager().getStatValue(
                    StatManager.globalGroupId, StatIndexes.statScoreTotal);
            scoreLabel = new i(String.format("%d", v), style);
        }
        scoreLabel.c(1);
        scoreLabel.e(1);
        scoreLabel.i(0.5f);

        r scoreHud = new r();
        scoreHud.c(1);
        scoreHud.c(300, 160);
        // Score sits at x 170 and the currency counter at x 1110, which mirror each other on the
        // 1280 wide layout (1280 - 170 = 1110).
        scoreHud.a(170, 630, 1);
        scoreHud.e(score).j().e()
                .d(score.q())
                .c(score.p())
                .k(-10).j(70);
        scoreHud.ac();
        scoreHud.e(scoreLabel).j().e().j(70);
        this.stage.b(scoreHud);

        f coin = new f(uiData.m_spriteImgCurrency.e().a);
        coin.c(1);
        coin.g(0.7f);

        if (currencyLabel == null) {
            int v = (int) NexradGame.instance.getStatManager().getStatValue(
                    StatManager.globalGroupId, StatIndexes.statCurrencyTotal);
            currencyLabel = new i(String.format("%d", v), style);
        }
        currencyLabel.c(1);
        currencyLabel.e(1);
        currencyLabel.i(0.5f);

        r coinHud = new r();
        coinHud.c(1);
        coinHud.c(300, 160);
        coinHud.a(1110, 630, 1);
        coinHud.e(coin).j().e()
                .d(coin.q())
                .c(coin.p())
                .k(-5).l(70);
        coinHud.ac();
        coinHud.e(currencyLabel).j().e().l(70);
        this.stage.b(coinHud);
    }

    // =========================================================================
    // Background
    // =========================================================================

    private void buildBackground() {
        f background = new f(uiData.m_ninePatchWhiteFillColorRes.e().a);
        background.d(true);
        background.b(0.23137255f, 0.5411765f, 0.7882353f, 1.0f);
        this.stage.b(background);

        // The cloud sprite array must not be empty, because i % max divides by its size. With
        // fewer than 6 sprites they repeat, so max 4 gives sprites 0, 1, 2, 3, 0, 1.
        int max = uiData.m_spriteBGCloudArray.size;
        this.clouds = new Array<CloudSprite>(max);
        int procs = 6;
        for (int i = 0; i < procs; i++) {
            f c = new f(uiData.m_spriteBGCloudArray.a(i % max).e().a);
            c.d(c.p() * 1.2f);
            c.e(c.q() * 1.2f);
            c.c(1);
            c.a(com.badlogic.gdx.g.a.a.a_2.a(
                    com.badlogic.gdx.g.a.a.a_2.b(Globals.randomFloatBetween(0, 1)),
                    com.badlogic.gdx.g.a.a.a_2.a(
                            com.badlogic.gdx.g.a.a.a_2.a(
                                    com.badlogic.gdx.g.a.a.a_2.b(1.03f, 1.03f, 1.25f),
                                    com.badlogic.gdx.g.a.a.a_2.b(0.97f, 0.97f, 1.25f)))));
            // Even indices start on the high row at y 630 (720 - 90) and odd ones on the low row
            // at y 530 (720 - 190), each jittered by up to 20. The x spacing is 250, so the six
            // clouds start from 0 to 1250.
            int h = i % 2;
            c.a(i * 250, 720 - (h == 0 ? 90 : 190) + Globals.randomFloatBetween(-20, 20));
            CloudSprite cs = new CloudSprite();
            cs.image = c; cs.speed = 30.0f; cs.high = (h == 0); cs.index = i;
            this.clouds.a(cs);
            this.stage.b(c);
        }

        for (int i = 0; i < 2; i++) {
            // The second copy sits at x 640 with a negative scale, mirroring the first across the
            // 1280 wide view.
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            f c = new f(uiData.m_spriteBGFillCloudTop.e().a);
            c.c(1);
            c.a(x, 0); c.e(scale, 1.01f);
            c.a(com.badlogic.gdx.g.a.a.a_2.a(
                    com.badlogic.gdx.g.a.a.a_2.b(1.0f),
                    com.badlogic.gdx.g.a.a.a_2.a(
                            com.badlogic.gdx.g.a.a.a_2.a(
                                    com.badlogic.gdx.g.a.a.a_2.b(scale + 0.049999997f * Math.signum(scale), 1.06f, 1.85f),
                                    com.badlogic.gdx.g.a.a.a_2.b(scale, 1.01f, 1.85f)))));
            this.stage.b(c);
        }

        for (int i = 0; i < 2; i++) {
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            f c = new f(uiData.m_spriteBGFillCloudCenter.e().a);
            c.c(1);
            c.a(x, 0); c.e(scale, 1.01f);
            c.a(com.badlogic.gdx.g.a.a.a_2.a(
                    com.badlogic.gdx.g.a.a.a_2.b(2.0f),
                    com.badlogic.gdx.g.a.a.a_2.a(
                            com.badlogic.gdx.g.a.a.a_2.a(
                                    com.badlogic.gdx.g.a.a.a_2.b(scale + 0.11f * Math.signum(scale), 1.12f, 1.95f),
                                    com.badlogic.gdx.g.a.a.a_2.b(scale, 1.01f, 1.95f)))));
            this.stage.b(c);
        }

        for (int i = 0; i < 2; i++) {
            float scale = i == 0 ? 1.01f : -1.01f;
            float x = i == 0 ? 0 : 640;
            f c = new f(uiData.m_spriteBGFillCloudBottom.e().a);
            c.c(1);
            c.a(x, 0); c.e(scale, 1.01f);
            c.a(com.badlogic.gdx.g.a.a.a_2.a(
                    com.badlogic.gdx.g.a.a.a_2.b(0.0f),
                    com.badlogic.gdx.g.a.a.a_2.a(
                            com.badlogic.gdx.g.a.a.a_2.a(
                                    com.badlogic.gdx.g.a.a.a_2.b(scale + 0.08f * Math.signum(scale), 1.09f, 1.75f),
                                    com.badlogic.gdx.g.a.a.a_2.b(scale, 1.01f, 1.75f)))));
            this.stage.b(c);
        }
    }

    // =========================================================================
    // Entry setup
    // =========================================================================

    private void enterMenu() {
        // Back, rewarded ad and buy key start with alpha 0 and shifted by 200. The same 200
        // appears in the slides for these buttons in requestPage.
        btnBack.c(false);
        btnBack.a(false);
        btnBack.C().a = 0.0f;
        btnBack.b(-200, 0);

        btnRewardedAd.c(false);
        btnRewardedAd.a(false);
        btnRewardedAd.C().a = 0.0f;
        btnRewardedAd.b(200, 0);

        btnBuyKey.c(false);
        btnBuyKey.a(false);
        btnBuyKey.C().a = 0.0f;
        btnBuyKey.b(200, 0);

        NexradGame game = NexradGame.instance;

        // The preview starts from game.characterDesc, and selectCharacter later swaps its
        // animation.
        AnimatedRegionActor av = shopPage.chooseCharacter(game.characterDesc);
        characterPreview = new SpinningImage(av);
        characterPreview.d(characterPreview.p() * 0.7f);
        characterPreview.e(characterPreview.q() * 0.7f);
        characterPreview.c(1);
        characterPreview.a(0, 0, 1);
        characterInfo = new ParticleEmitter(null);
        characterInfo.c(1);
        characterInfo.g(0.475f);
        contentGroup.c(characterInfo);
        contentGroup.c(characterPreview);

        settingsPage.hide();
        shopPage.hideElements();
        characterSelectPage.hide();

        // The flag is cleared before the request is queued, so the jump to page 3 is requested
        // only once each time the flag is set.
        if (game.isWorldReady()) {
            game.setWorldReady(false);
            g_2.a.a(new Runnable() {
                @Override
                public void run() { MainMenuScreen.this.requestPage(3); }
            });
        }

        // currentWorldDesc is cleared below whatever happens, so the unlock dialog appears once
        // per unlocked world.
        if (game.getCurrentWorldDesc() != null) {
            final MainMenuAudioData audio = game.bootstrap.getMainMenuAudioData();
            if (audio.m_soundUnlock != null)
                audio.m_soundUnlock.e().aj_();
            game.getLoadTracker().showConfirm(null,
                    game.localize("ID_UNLOCKWORLDCONGRATS", game.worldDesc.m_worldShortName),
                    game.localize("ID_OK"), game.localize("ID_PLAY"),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (audio.m_soundNotif != null)
                                audio.m_soundNotif.e().aj_();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            MainMenuScreen.this.characterSelectPage.enterLevel(null, audio);
                        }
                    });
        }
        game.setCurrentWorldDesc((WorldDesc) null);
    }

    // =========================================================================
    // render / update / resize
    // =========================================================================

    @Override
    public void render() {
        h s = this.stage;
        if (s != null) s.a();
    }

    @Override
    public void update(float dt) {
        h s = this.stage;
        if (s == null) return;
        // clouds is built in show() only when a stage exists. With no stage this method has
        // already returned.
        for (int i = 0; i < this.clouds.size; i++)
            this.clouds.a(i).scroll(dt, this.clouds);
        s.a(dt);
    }

    @Override
    public void resize(int width, int height) {
        h s = this.stage;
        if (s != null) s.i().a(width, height, true);
    }

    // =========================================================================
    // Arrow states
    // =========================================================================

    void updateArrowStates(int selectedIndex, int min, int max, boolean transition) {
        g la = this.btnPrevPage;
        g ra = this.btnNextPage;

        if (la != null) {
            com.badlogic.gdx.g.a.a.b action = null;
            // The left arrow is disabled only at exactly min, the right one at max - 1 or beyond.
            // For example, with 5 worlds and index 4, 4 >= 5 - 1, so next is disabled.
            if (selectedIndex == min) {
                la.a(com.badlogic.gdx.g.a.i.disabled);
                // Alpha 0.3 marks a disabled arrow and 1.0 an enabled one, and nothing is queued
                // when the alpha already matches. With transition the alpha fades over 0.3 s
                // instead of jumping.
                if (la.C().a != 0.3f) {
                    if (transition) action = com.badlogic.gdx.g.a.a.a_2.b(0.3f, 0.3f);
                    else la.C().a = 0.3f;
                }
            } else {
                la.a(com.badlogic.gdx.g.a.i.enabled);
                if (la.C().a != 1.0f) {
                    if (transition) action = com.badlogic.gdx.g.a.a.a_2.b(1.0f, 0.3f);
                    else la.C().a = 1.0f;
                }
            }
            if (action != null) la.a(action);
        }

        if (ra != null) {
            com.badlogic.gdx.g.a.a.b action = null;
            if (selectedIndex >= max - 1) {
                ra.a(com.badlogic.gdx.g.a.i.disabled);
                // Returning here only skips the action below, since the right arrow is the last
                // step.
                if (ra.C().a == 0.3f) return;
                if (transition) action = com.badlogic.gdx.g.a.a.a_2.b(0.3f, 0.3f);
                else ra.C().a = 0.3f;
            } else {
                ra.a(com.badlogic.gdx.g.a.i.enabled);
                if (ra.C().a == 1.0f) return;
                if (transition) action = com.badlogic.gdx.g.a.a.a_2.b(1.0f, 0.3f);
                else ra.C().a = 1.0f;
            }
            if (action != null) ra.a(action);
        }
    }

    // =========================================================================
    // Slide helpers
    // =========================================================================

    void slideGroup(ab g, Vector2 newPosition, boolean enable, float delay) {
        slideGroup(g, newPosition, enable, delay, true, com.badlogic.gdx.math.f.a);
    }

    void slideGroup(final ab g, Vector2 newPosition, final boolean enable,
            float delay, boolean transition,
            com.badlogic.gdx.math.f interpolation) {

        // A null interpolation falls back to the same default the short overload passes.
        if (interpolation == null) interpolation = com.badlogic.gdx.math.f.a;

        // This acquire is paired with the release in the final step below, and nothing else
        // releases it. The tween must run to its end or the lock stays taken.
        inputLock.acquire();
        g.a(true);
        g.c(false);
        // An appearing group starts from alpha 0 and a disappearing one from alpha 1, so the 0.2 s
        // fade always has a fixed start. A disappearing group is disabled at once so it cannot be
        // pressed while it slides out.
        if (enable) {
            if (transition) g.C().a = 0.0f;
        } else {
            if (transition) g.C().a = 1.0f;
            g.a(com.badlogic.gdx.g.a.i.disabled);
        }

        m tweenSlide = com.badlogic.gdx.g.a.a.a_2.a(m.class);
        // The delay is added only when positive. In requestPage the 0.1 s delay makes the
        // appearing buttons follow the leaving ones.
        if (delay > 0.0f) {
            tweenSlide.a(com.badlogic.gdx.g.a.a.a_2.b(delay));
        }

        com.badlogic.gdx.g.a.a_2 alphaAction = null;
        if (transition) {
            com.badlogic.gdx.math.f ip = com.badlogic.gdx.math.f.e;
            alphaAction = enable
                    ? com.badlogic.gdx.g.a.a.a_2.b(0.2f, ip)
                    : com.badlogic.gdx.g.a.a.a_2.a(0.2f, ip);
        } else {
            alphaAction = com.badlogic.gdx.g.a.a.a_2.b(0.001f);
        }

        tweenSlide.a(
                com.badlogic.gdx.g.a.a.a_2.b(alphaAction,
                        com.badlogic.gdx.g.a.a.a_2.a(newPosition.x, newPosition.y, 0.2f, interpolation)));

        tweenSlide.a(new com.badlogic.gdx.g.a.a.k() {
            @Override
            public void e() {
                if (enable) {
                    g.a(com.badlogic.gdx.g.a.i.enabled);
                    g.c(true);
                } else {
                    g.a(false);
                }
                inputLock.release();
            }
        });
        g.a(tweenSlide);
    }

    // =========================================================================
    // Character select / input
    // =========================================================================

    void selectCharacter(CharacterDesc desc, final AnimatedRegionActor anim) {
        // The animation is swapped inside before, between the two steps of runTransition.
        runTransition(contentGroup, new com.badlogic.gdx.g.a.a.k() {
            @Override
            public void e() {
                characterPreview.setAnimation(anim);
                characterPreview.c(1);
            }
        }, null, null);
    }

    @Override
    public boolean a(int keycode) {
        // 4 = Android BACK, 67 = DEL (backspace)
        if (keycode == 4 || keycode == 67) {
            final PlatformBridge platform = NexradGame.instance.getLoadTracker();
            NexradGame.instance.getSaveManager().logEvent("showterminateapp", "mainmenu");
            platform.showConfirm(null,
                    NexradGame.instance.localize("ID_QUESTIONEXITGAME"),
                    NexradGame.instance.localize("ID_NO"),
                    NexradGame.instance.localize("ID_YES"),
                    new Runnable() {
                        @Override
                        public void run() {
                            MainMenuAudioData audio = NexradGame.instance.bootstrap.getMainMenuAudioData();
                            if (audio.m_soundBack != null) audio.m_soundBack.e().aj_();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            NexradGame.instance.getSaveManager().logEvent("terminateapp", "mainmenu");
                            platform.onExit();
                        }
                    });
        }
        // The key is still passed on to the superclass after the exit dialog is opened.
        return super.a(keycode);
    }

    @Override
    public boolean onStatChanged(int index, float oldValue, float newValue) {
        i label = null;
        String text = null;
        // Both counters are truncated to int, so 1500.7 shows as "1500". Other stats are ignored,
        // and the return value is always false.
        if (index == StatIndexes.statCurrencyTotal) {
            label = currencyLabel;
            text  = String.format("%d", (int) newValue);
        } else if (index == StatIndexes.statScoreTotal) {
            label = scoreLabel;
            text  = String.format("%d", (int) newValue);
        } else {
            return false;
        }
        label.a(text);
        return false;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void show() {
        g_2.d.a(true);

        Bootstrap bs = NexradGame.instance.bootstrap;
        // uiData and font are set only when the bootstrap is loaded. The stage branch below reads
        // uiData, so it needs a loaded bootstrap.
        if (bs.isLoaded()) {
            this.bootstrap = bs.getData();
            this.uiData    = this.bootstrap.m_mainMenuUIData.e();
            this.font      = this.bootstrap.getFont();
        }

        com.badlogic.gdx.k inp =
                (com.badlogic.gdx.k) g_2.d.e();
        // This screen is added to the input handler before the stage, and hide() removes both.
        inp.a(this);

        int startIndex = NexradGame.instance.worldDesc != null
                ? NexradGame.instance.worldDesc.getWorldIndex() : 0;
        int startGroup = NexradGame.instance.worldGroupDesc != null
                ? NexradGame.instance.worldGroupDesc.getGroupIndex() : 0;
        characterSelectPage.selectWorld(startGroup, startIndex, true);

        if (this.stage != null) {
            inp.a(this.stage);
            this.buildBackground();

            g.a_2 bStyle = new g.a_2();
            bStyle.a = new f(uiData.m_spriteMainUpRes.e().a).I();
            bStyle.b = new f(uiData.m_spriteBtnMainDownRes.e().a).I();

            r topHud = buildButtons(bStyle);
            this.stage.b(topHud);

            this.shopPage.buildRoot(bStyle);
            r center = characterSelectPage.buildUi(bStyle);
            this.stage.b(center);

            r panel = settingsPage.build(bStyle);
            characterSelectPage.scrollPane.a(0, panel);

            this.buildHud();
            this.stage.a();

            // enterMenu uses the buttons, contentGroup and pages built above, so it must run after
            // them.
            enterMenu();
        }

        // The listener is registered after the labels are built, and hide() removes it.
        NexradGame.instance.getStatManager().addListener(StatManager.globalGroupId, this);
        SoundManager sm = NexradGame.instance.getRenderer();
        sm.setEnabled(true);
        sm.setVolume(1.0f);
        sm.play();
    }

    @Override
    public void hide() {
        this.settingsPage.pause();
        this.shopPage.pause();
        characterSelectPage.pause();
        com.badlogic.gdx.k inp =
                (com.badlogic.gdx.k) g_2.d.e();
        h s = this.stage;
        if (s != null) inp.b(s);
        inp.b(this);
        NexradGame.instance.getStatManager().removeListener(StatManager.globalGroupId, this);
        g_2.d.a(false);
    }

    // =========================================================================
    // requestPage
    // =========================================================================

    void requestPage(final int page) {
        // A new request is dropped only when one is already pending and it targets the current
        // page. The request is recorded before any animation starts and is applied later by
        // commitPendingPage, which changes currentPage.
        if (this.requestedPage != 0 && page == currentPage) return;
        this.requestedPage = page;
        int curPage = this.currentPage;

        switch (curPage) {
            case 2: {
                if (page == 1) {
                    // The callback given to inputLock commits the page. Each of the six slides
                    // below holds the lock once until its tween ends. The arrows are refreshed
                    // without a fade because the slides have already moved them.
                    inputLock.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            MainMenuScreen self = MainMenuScreen.this;
                            self.updateArrowStates(
                                    self.getSelectedIndex(), 0,
                                    NexradGame.instance.worldGroupDesc.getWorlds().size, false);
                            self.commitPendingPage();
                        }
                    });

                    this.slideGroup(btnBack,         Globals.MoveUtils.offset(-200, 0), false, 0);
                    this.slideGroup(btnSettings,     Globals.MoveUtils.offset(200,  0), true,  0.1f);

                    this.slideGroup(btnRewardedAd, Globals.MoveUtils.offset(200, 0), false, 0);
                    this.slideGroup(btnCustom, Globals.MoveUtils.offset(-200, 0), true, 0.1f);

                    this.slideGroup(btnNextPage,     Globals.MoveUtils.offset(0, 200), true,  0.1f, false, null);
                    this.slideGroup(btnPrevPage,     Globals.MoveUtils.offset(0, 200), true,  0.1f, false, null);

                    characterSelectPage.setPanelVisible(true, 0.07f);
                    this.settingsPage.animateButtons(false, 0);
                }
                break;
            }
            case 1: {
                if (page == 2) {
                    inputLock.setCallback(new Runnable() {
                        @Override
                        public void run() { MainMenuScreen.this.commitPendingPage(); }
                    });

                    this.slideGroup(btnSettings,     Globals.MoveUtils.offset(-200, 0), false, 0);
                    this.slideGroup(btnRewardedAd, Globals.MoveUtils.offset(-200, 0), true, 0.1f);
                    this.slideGroup(btnCustom, Globals.MoveUtils.offset(200, 0), false, 0);
                    this.slideGroup(btnBack,         Globals.MoveUtils.offset(200, 0), true,  0.1f);

                    this.slideGroup(btnNextPage,     Globals.MoveUtils.offset(0, -200), false, 0, false, null);
                    this.slideGroup(btnPrevPage,     Globals.MoveUtils.offset(0, -200), false, 0, false, null);

                    characterSelectPage.setPanelVisible(false, 0);
                    this.settingsPage.animateButtons(true, 0.07f);
                } else if (page == 3) {
                    characterSelectPage.setPanelVisible(false, 0);
                    shopPage.show();
                }
                break;
            }
            case 3: {
                if (page == 1) {
                    shopPage.hide();
                    characterSelectPage.setPanelVisible(true, 0.07f);
                    updateArrowStates(
                            getSelectedIndex(), 0,
                            NexradGame.instance.worldGroupDesc.getWorlds().size, true);
                }
                break;
            }
        }
    }

    @Override public void pause()  {
        settingsPage.onPause();
        shopPage.onPause();
        characterSelectPage.onPause();
    }
    @Override public void resume() { settingsPage.onResume(); shopPage.onExit(); characterSelectPage.onResume(); }

    @Override
    public void dispose() {
        // Each step checks for null and the fields are cleared at the end, so a second dispose()
        // only repeats the null assignments.
        h s = this.stage;
        if (s != null) s.e();
        CustomizeScreen cp = this.settingsPage;
        if (cp != null) cp.render();
        CharSelectScreen cs = this.shopPage;
        if (cs != null) cs.clear();
        LevelMapScreen ls = characterSelectPage;
        if (ls != null) ls.render();
        CountedLock lock = this.inputLock;
        if (lock != null) lock.reset();

        stage = null; settingsPage = null; shopPage = null;
        characterSelectPage = null; inputLock = null;
        endSpacer = centerSpacer = null;
        btnSettings = btnCustom = btnBuyKey = btnRewardedAd = btnBack = null;
        btnPrevPage = btnNextPage = null;
        scoreLabel = currencyLabel = null;
        contentGroup = null; characterPreview = null; characterInfo = null;
        bootstrap = null; uiData = null; font = null;
    }

    // =========================================================================
    // Misc accessors
    // =========================================================================

    @Override public com.badlogic.gdx.utils.c.d getStage()  { h s = this.stage; return s != null ? s.i() : null; }
    public h getStage2()                     { return this.stage; }
    /**
     * Every lockInput() needs a matching unlockInput(), because the lock is shared with
     * slideGroup.
     */
    protected void lockInput()               { inputLock.acquire(); }
    protected void unlockInput()             { inputLock.release(); }
    protected CountedLock getInputLock()     { return inputLock; }
    protected boolean isInputLocked()        { return inputLock.isHeld(); }
    public int getCurrentPage()              { return currentPage; }

    /**
     * Falls back to index 0 when no world is selected.
     */
    public int getSelectedIndex() {
        return NexradGame.instance.worldDesc != null ? NexradGame.instance.worldDesc.getWorldIndex() : 0;
    }

    void commitPendingPage() {
        // requestedPage is cleared before showPage runs, so a request made from an onEnter handler
        // is kept rather than wiped.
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
        public f image;
        public float speed;
        public boolean high;
        public int index;

        /**
         * Each frame moves the cloud right by speed * dt, for example 30 * 0.016 = 0.48 units.
         */
        void scroll(float dt, Array<CloudSprite> sprites) {
            float newPos = this.image.n() + this.speed * dt;
            // Past 1285, which is 5 beyond the 1280 width, the cloud wraps back to the left. It
            // takes the row opposite to the next cloud's (index + 1, so 5 wraps to 0 for six
            // clouds), and neighbours keep alternating.
            if (newPos > 1285.0f) {
                newPos = -this.image.p() - 5.0f;
                this.high = !sprites.a((this.index + 1) % sprites.size).high;
                // These are the same rows as in buildBackground, 630 or 530, with up to 20 of
                // jitter.
                float y = 720.0f - (this.high ? 90 : 190)
                        + Globals.randomFloatBetween(-20, 20);
                this.image.c(y);
            }
            this.image.b(newPos);
        }
    }
}

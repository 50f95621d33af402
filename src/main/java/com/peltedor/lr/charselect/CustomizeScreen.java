package com.peltedor.lr.charselect;

import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.a.m;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.f;
import com.badlogic.gdx.g.a.i;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.ui.SettingsPageUIData;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.platform.LifecycleListener;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.player.PlayerManager;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.sound.SoundManager;
import com.peltedor.lr.utils.Clock;

import java.util.Iterator;

public class CustomizeScreen extends PageBase implements MetaManager.MetaListener {
    private boolean built = false;
    private MetaItemDesc adsMetaItemDesc;
    private Array<g> buttons;
    private g noAdsButton;
    private int tapCount;
    private static int TAP_THRESHOLD = 5;
    private MainMenuScreen screen;

    CustomizeScreen(ScreenLifecycle lifecycle) {
        super(lifecycle);
        screen = (MainMenuScreen) lifecycle;
    }

    private void showCouponDialog(final MainMenuAudioData audioData) {
        final NexradGame game = NexradGame.instance;
        final int seed = game.getLoadTracker().getLanguageCode();
        final PlayerManager player = game.getPlayerData();
        final MetaManager meta = game.getPlayerMeta();
        game.getLoadTracker().showDialog("Extra", String.format("Coupon: %s", Integer.toHexString(seed)), game.localize("ID_OK"), game.localize("ID_CANCEL"),
                new Clock.NamedRunnable() {

                    @Override
                    public void run() {
                        boolean validCode = false;
                        try {
                            // the entered code is compared against values derived from the shown coupon
                            int code = (int)Long.parseLong(label.toLowerCase(), 16);
                            if ((seed ^ 0x8cd98b78) == code) {
                                meta.unsealAll(false, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
                                validCode = true;
                            } else if ((seed ^ 0x6bc80d42) == code) {
                                meta.unlockAll(false, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
                                validCode = true;
                            } else {
                                validCode = meta.tryCodeUnlock(seed, code);
                            }
                        } catch (final Exception exc) {
                            // malformed input counts as a wrong code
                        }
                        GDBObjectRefTyped<SoundResource> snd = null;
                        if (validCode) {
                            player.save();
                            snd = audioData.m_soundUnlock;
                        } else {
                            snd = audioData.m_soundError;
                        }
                        if (snd != null) {
                            snd.resolve().play();
                        }
                    }
                }, new Clock.NamedRunnable() {

                    @Override
                    public void run() {
                    }
                });
    }

    private void showInfoDialog(final PlatformBridge platform, final MainMenuAudioData audioData) {
        // the "Extra" choice only appears after repeated taps on the info button
        tapCount = Math.min(tapCount + 1, TAP_THRESHOLD);
        boolean functionalTap = tapCount >= TAP_THRESHOLD;
        platform.showChoice(null, NexradGame.instance.localize("ID_CREDITS", "Jordan Lane", "Morgan Lane"),
                NexradGame.instance.localize("ID_OK"),
                functionalTap ? "Extra" : null,
                "Privacy Policy",
                new Runnable() {

                    @Override
                    public void run() {
                        if (audioData.m_soundNotif != null) {
                            audioData.m_soundNotif.resolve().play();
                        }
                    }
                },
                functionalTap ? new Runnable() {

                    @Override
                    public void run() {
                        if (audioData.m_soundNotif != null) {
                            audioData.m_soundNotif.resolve().play();
                        }
                        NexradGame.instance.getSaveManager().trackEvent("extra", "customize_page");
                        showCouponDialog(audioData);
                    }

                } : null,
                new Runnable() {

                    @Override
                    public void run() {
                        platform.openUrl("http://studio.example/?page_id=81");
                    }
                });
    }

    @Override
    r build(final g.a_2 style) {
        r group = new r();
        final MainMenuAudioData m_audioData = NexradGame.instance.bootstrap.getMainMenuAudioData();
        final SettingsPageUIData m_settingsPageUIData = screen.uiData.m_settingsPageUIData;
        final LifecycleListener listener = NexradGame.instance.getServerHandle();
        buttons = new Array<g>();

        g.a_2 btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnNoAdsRes.resolve().region).I();
        noAdsButton = new g(btnStyle);
        if (!NexradGame.instance.getClientSession().isAdsEnabled()) {
            noAdsButton.a(i.disabled);
            noAdsButton.e(true);
            noAdsButton.C().a = .5f;
        }
        adsMetaItemDesc = NexradGame.instance.bootstrap.getMetaConfig().m_adsMetaItemDesc.resolve();
        noAdsButton.a(new FadeOutButton(noAdsButton) {

           @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (!NexradGame.instance.getClientSession().isAdsEnabled()) {
                    return;
                }
                NexradGame.instance.getSaveManager().trackEvent("noads", "customize_page");

                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                NexradGame.instance.getPlayerMeta().requestUnlock(adsMetaItemDesc, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, NexradGame.instance.localize("ID_UNLOCKKEYADS"));
            }

        });
        noAdsButton.a(new Clock.Condition() {

            @Override
            public boolean isSatisfied() {
                return NexradGame.instance.getClientSession().isAdsEnabled();
            }

        });
        buttons.a(noAdsButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnSoundOnRes.resolve().region).I();
        btnStyle.t = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnSoundOffRes.resolve().region).I();
        g soundButton = new g(btnStyle);
        soundButton.f(false);
        soundButton.d(!NexradGame.instance.isPlayerActive());
        soundButton.f(true);
        soundButton.a(btnStyle);
        soundButton.a(new FadeOutButton(soundButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                PlayerManager player = NexradGame.instance.getPlayerData();
                NexradGame.instance.getSaveManager().trackEvent("togglesound", "customize_page");
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().playAt(SoundManager.IGNORE_AUDIO_ON_MASK);
                }
                player.setAudioOn(!player.isAudioOn());
            }

        });
        buttons.a(soundButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnLeaderboardRes.resolve().region).I();
        g leaderBoardButton = new g(btnStyle);
        leaderBoardButton.a(new FadeOutButton(leaderBoardButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                PlatformBridge platformBridge = NexradGame.instance.getLoadTracker();
                long totalScore = 0;
                if (platformBridge != null && listener != null) {
                    NexradGame.instance.getSaveManager().trackEvent("show_leaderboard", "customize_page");
                    totalScore = (long)NexradGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statScoreTotal);
                    listener.onTime(totalScore);
                }
            }

        });
        buttons.a(leaderBoardButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnAchievementRes.resolve().region).I();
        g achievementsButton = new g(btnStyle);
        achievementsButton.a(new FadeOutButton(achievementsButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                PlatformBridge platformBridge = NexradGame.instance.getLoadTracker();
                if (platformBridge != null && listener != null) {
                    NexradGame.instance.getSaveManager().trackEvent("show_achievements", "customize_page");
                    listener.onResume();
                }
            }

        });
        buttons.a(achievementsButton);

        group.e(new com.badlogic.gdx.g.a.b.e(noAdsButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(soundButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(leaderBoardButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(achievementsButton)).b().h(20.0f);
        group.ac();

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnBuyRes.resolve().region).I();
        g buyButton = new g(btnStyle);
        buyButton.a(new FadeOutButton(buyButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                NexradGame.instance.getSaveManager().trackEvent("restore_purchase", "customize_page");
                final PlatformBridge platform = NexradGame.instance.getLoadTracker();
                if (platform != null && platform.hasRating()) {
                    platform.showConfirm(null, NexradGame.instance.localize("ID_ASKRESTOREALL"), NexradGame.instance.localize("ID_CANCEL"), NexradGame.instance.localize("ID_RESTORE"),
                            new Runnable() {

                                @Override
                                public void run() {
                                    if (m_audioData.m_soundBack != null) {
                                        m_audioData.m_soundBack.resolve().play();
                                    }
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    if (platform.hasRating()) {
                                        if (m_audioData.m_soundNotif != null) {
                                            m_audioData.m_soundNotif.resolve().play();
                                        }
                                        NexradGame.instance.getSessionManager().restorePurchases();
                                    }
                                }
                            });
                }
            }

        });
        buttons.a(buyButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnCloudSavegame.resolve().region).I();
        g cloudButton = new g(btnStyle);
        cloudButton.a(new FadeOutButton(cloudButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                NexradGame.instance.getSaveManager().trackEvent("cloud_action", "customize_page");
                if (listener != null) {
                    listener.onCreate();
                }
            }

        });
        buttons.a(cloudButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnShareRes.resolve().region).I();
        g shareButton = new g(btnStyle);
        shareButton.a(new FadeOutButton(shareButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                NexradGame.instance.getSaveManager().trackEvent("share", "customize_page");

                PlatformBridge platform = NexradGame.instance.getLoadTracker();
                if (platform != null) {
                    platform.onRestart();
                }
            }

        });
        buttons.a(shareButton);

        btnStyle = new g.a_2(style);
        btnStyle.p = new com.badlogic.gdx.g.a.b.f(m_settingsPageUIData.m_spriteBtnInfoRes.resolve().region).I();
        g infoButton = new g(btnStyle);
        infoButton.a(new FadeOutButton(infoButton) {

            @Override
            public void b(f event, float x, float y) {
                super.b(event, x, y);
                if (m_audioData.m_soundOk != null) {
                    m_audioData.m_soundOk.resolve().play();
                }
                NexradGame.instance.getSaveManager().trackEvent("info", "customize_page");

                final PlatformBridge platform = NexradGame.instance.getLoadTracker();
                if (platform != null) {
                    showInfoDialog(platform, m_audioData);
                }
            }

        });
        buttons.a(infoButton);

        group.e(new com.badlogic.gdx.g.a.b.e(buyButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(cloudButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(shareButton)).b().h(20.0f);
        group.e(new com.badlogic.gdx.g.a.b.e(infoButton)).b().h(20.0f);

        Iterator<g> it = buttons.h();
        while (it.hasNext()) {
            g b = it.next();
            b.b_(true);
            b.c(1);
        }

        built = true;

        return group;
    }

    @Override
    public void render() {
        built = false;
        noAdsButton = null;
        adsMetaItemDesc = null;
        screen = null;
        if (buttons != null) {
            buttons.d();
            buttons = null;
        }
    }

    @Override
    void getStage() {
    }

    @Override
    public void onItemCompleted(int itemId) {
    }

    @Override
    public void onItemUpdated(int remainingColor, int itemId, int totalColor) {
        if (remainingColor == adsMetaItemDesc.getId()) {
            noAdsButton.a(i.disabled);
            noAdsButton.e(true);
            noAdsButton.C().a = .5f;
            NexradGame.instance.getPlayerMeta().removeItemListener(adsMetaItemDesc.getId(), this);
        }
    }

    void animateButtons(final boolean show, final float delay) {
        Iterator<g> it = buttons.h();
        int index = 0;
        while (it.hasNext()) {
            final g b = it.next();
            m parallelAction = com.badlogic.gdx.g.a.a.a_2.a(m.class);
            screen.lockInput();
            b.a(true);
            b.c(false);
            boolean enabled = true;
            if (b.m() != null && b.m() instanceof Clock.Condition) {
                Clock.Condition cond = (Clock.Condition)b.m();
                enabled = cond.isSatisfied();
            }
            final boolean lenabled = enabled;
            final float destAlpha = enabled ? (show ? 1.0f : 0.0f) : .5f;
            b.C().a = show ? 0.0f : (enabled ? 1.0f : .5f);
            if (!show) {
                b.e(true);
                b.a(i.disabled);
            }
            // buttons are staggered: forward order when showing, reverse order when hiding
            float eneterdeltatime = delay + ((show ? index : (buttons.size - index)) * .02f);

            if (eneterdeltatime > 0) {
                parallelAction.a(com.badlogic.gdx.g.a.a.a_2.b(eneterdeltatime));
            }

            com.badlogic.gdx.g.a.a.b alphaAction = show ? com.badlogic.gdx.g.a.a.a_2.b(.02f, com.badlogic.gdx.math.f.e) : com.badlogic.gdx.g.a.a.a_2.a(.3f, com.badlogic.gdx.math.f.e);

            alphaAction.c(destAlpha);
            parallelAction.a(com.badlogic.gdx.g.a.a.a_2.b(alphaAction, com.badlogic.gdx.g.a.a.a_2.a(0.0f, (show ? 500.0f : -500.0f), .2f, show ? com.badlogic.gdx.math.f.o : com.badlogic.gdx.math.f.a)));
            parallelAction.a(new k() {

                @Override
                public void e() {
                    if (show) {
                        if (!lenabled) {
                            b.a(i.disabled);
                            b.e(true);
                        } else {
                            b.a(i.enabled);
                            b.e(false);
                        }
                        b.c(true);
                    } else {
                         b.a(false);
                    }
                    screen.unlockInput();
                }
            });

            b.a(parallelAction);
            ++index;
        }
    }

    @Override
    void onEnter() {
        tapCount = 0;
    }

    @Override
    void onResume() {
    }

    @Override
    void pause() {
        tapCount = 0;
    }

    @Override
    void hide() {
        Iterator<g> it = buttons.h();
        while (it.hasNext()) {
            g b = it.next();
            b.c(false);
            b.a(false);
            b.C().a = 0.0f;
            b.b(0.0f, -500.0f);
        }
        NexradGame.instance.getPlayerMeta().addItemListener(adsMetaItemDesc.getId(), this);
    }
}

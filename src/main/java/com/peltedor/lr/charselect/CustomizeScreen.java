/*
 * Builds the settings page of the main menu. It is a grid of eight image buttons covering ads
 * removal, sound, leaderboard, achievements, restore, cloud save, share and info, and it animates
 * them in and out. build creates the buttons and collects them in buttons, whose order drives the
 * staggered show and hide animation in animateButtons. hide parks every button 500 units below its
 * slot and subscribes to the ads meta item, so a later show animation lifts each button back into
 * place. Whenever that item changes state, onItemUpdated greys out the ads button. Repeated taps
 * on the info button reveal a coupon dialog that checks an entered hex code against the displayed
 * seed.
 */
package com.peltedor.lr.charselect;

import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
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
    /**
     * Set once build finishes and cleared by dispose.
     */
    private boolean built = false;
    /**
     * Meta item looked up in build; its id keys the listener registration in hide, dispose and
     * onItemUpdated, so it must be set before either of those runs.
     */
    private MetaItemDesc adsMetaItemDesc;
    /**
     * Every button in the order it was created; animateButtons uses the index in this array for
     * its stagger, so reordering the add calls changes the animation order.
     */
    private Array<ImageButton> buttons;
    private ImageButton noAdsButton;
    /**
     * Info-button taps within one visit, capped at TAP_THRESHOLD and reset by onEnter and pause.
     */
    private int tapCount;
    private static int TAP_THRESHOLD = 5;
    /**
     * The owning menu screen; animateButtons locks and unlocks its input around each button's
     * animation.
     */
    private MainMenuScreen screen;

    CustomizeScreen(ScreenLifecycle lifecycle) {
        super(lifecycle);
        // The cast requires the lifecycle passed in to be a MainMenuScreen, otherwise construction
        // throws ClassCastException.
        screen = (MainMenuScreen) lifecycle;
    }

    /**
     * The dialog shows the seed as unsigned hex, and the first runnable checks whatever the player
     * typed into label against it. The second runnable, for cancel, does nothing.
     */
    private void showCouponDialog(final MainMenuAudioData audioData) {
        final MainGame game = MainGame.instance;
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
                            // Two fixed XOR masks select the bulk unseal and bulk unlock paths;
                            // any other code is handed to meta.tryCodeUnlock together with the
                            // seed.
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
                            // The save runs only after a successful unlock, so that the unlocked
                            // items persist.
                            player.save();
                            snd = audioData.m_soundUnlock;
                        } else {
                            snd = audioData.m_soundError;
                        }
                        if (snd != null) {
                            snd.getTypedObject().play();
                        }
                    }
                }, new Clock.NamedRunnable() {

                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * Builds a three-choice platform dialog: OK plays a sound, the optional Extra choice opens the
     * coupon dialog, and the third choice opens the privacy page.
     */
    private void showInfoDialog(final PlatformBridge platform, final MainMenuAudioData audioData) {
        // the "Extra" choice only appears after repeated taps on the info button
        tapCount = Math.min(tapCount + 1, TAP_THRESHOLD);
        boolean functionalTap = tapCount >= TAP_THRESHOLD;
        platform.showChoice(null, MainGame.instance.localize("ID_CREDITS", "Jordan Lane", "Morgan Lane"),
                MainGame.instance.localize("ID_OK"),
                functionalTap ? "Extra" : null,
                "Privacy Policy",
                new Runnable() {

                    @Override
                    public void run() {
                        if (audioData.m_soundNotif != null) {
                            audioData.m_soundNotif.getTypedObject().play();
                        }
                    }
                },
                functionalTap ? new Runnable() {

                    @Override
                    public void run() {
                        if (audioData.m_soundNotif != null) {
                            audioData.m_soundNotif.getTypedObject().play();
                        }
                        MainGame.instance.getAnalytics().onWarning("extra", "customize_page");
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
    Table build(final ImageButton.ImageButtonStyle style) {
        Table group = new Table();
        final MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
        final SettingsPageUIData settingsUIData = screen.uiData.m_settingsPageUIData;
        final LifecycleListener listener = MainGame.instance.getGameServices();
        buttons = new Array<ImageButton>();

        ImageButton.ImageButtonStyle btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnNoAdsRes.getTypedObject().sprite).getDrawable();
        noAdsButton = new ImageButton(btnStyle);
        // When ads are already off, the button starts untouchable, disabled and at half alpha, the
        // same look that onItemUpdated applies later.
        if (!MainGame.instance.getClientSession().areAdsEnabled()) {
            noAdsButton.setTouchable(Touchable.disabled);
            noAdsButton.setDisabled(true);
            noAdsButton.getColor().a = .5f;
        }
        adsMetaItemDesc = MainGame.instance.bootstrap.getData().m_adsMetaItemDesc.getTypedObject();
        noAdsButton.addListener(new FadeOutButton(noAdsButton) {

           @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // The session is checked again on click, because ads may have been switched off
                // after the button was built.
                if (!MainGame.instance.getClientSession().areAdsEnabled()) {
                    return;
                }
                MainGame.instance.getAnalytics().onWarning("noads", "customize_page");

                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                MainGame.instance.getPlayerMeta().requestUnlock(adsMetaItemDesc, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, MainGame.instance.localize("ID_UNLOCKKEYADS"));
            }

        });
        // animateButtons reads this condition to decide whether the button stays disabled and at
        // half alpha after the show animation; no other button carries a user object, so those
        // always count as enabled.
        noAdsButton.setUserObject(new Clock.Condition() {

            @Override
            public boolean isSatisfied() {
                return MainGame.instance.getClientSession().areAdsEnabled();
            }

        });
        buttons.add(noAdsButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnSoundOnRes.getTypedObject().sprite).getDrawable();
        btnStyle.imageChecked = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnSoundOffRes.getTypedObject().sprite).getDrawable();
        ImageButton soundButton = new ImageButton(btnStyle);
        // Programmatic change events are turned off around setChecked, so that setting the initial
        // state fires no ChangeEvent. Checked means audio is off, which shows the sound-off
        // sprite.
        soundButton.setProgrammaticChangeEvents(false);
        soundButton.setChecked(!MainGame.instance.isAudioOn());
        soundButton.setProgrammaticChangeEvents(true);
        soundButton.setStyle(btnStyle);
        soundButton.addListener(new FadeOutButton(soundButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                PlayerManager player = MainGame.instance.getPlayerData();
                MainGame.instance.getAnalytics().onWarning("togglesound", "customize_page");
                if (audioData.m_soundOk != null) {
                    // Unlike the other buttons, this click sound goes through playAt with
                    // SoundManager.IGNORE_AUDIO_ON_MASK, and it plays before the audio flag is
                    // flipped.
                    audioData.m_soundOk.getTypedObject().playAt(SoundManager.IGNORE_AUDIO_ON_MASK);
                }
                player.setAudioOn(!player.isAudioOn());
            }

        });
        buttons.add(soundButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnLeaderboardRes.getTypedObject().sprite).getDrawable();
        ImageButton leaderBoardButton = new ImageButton(btnStyle);
        leaderBoardButton.addListener(new FadeOutButton(leaderBoardButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                PlatformBridge platformBridge = MainGame.instance.getLoadTracker();
                long totalScore = 0;
                // Nothing is submitted unless both the platform bridge and the game services
                // listener exist; the total score stat is cast to long before being submitted.
                if (platformBridge != null && listener != null) {
                    MainGame.instance.getAnalytics().onWarning("show_leaderboard", "customize_page");
                    totalScore = (long)MainGame.instance.getStatManager().getStatValue(StatManager.globalGroupId, StatIndexes.statScoreTotal);
                    listener.submitScore(totalScore);
                }
            }

        });
        buttons.add(leaderBoardButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnAchievementRes.getTypedObject().sprite).getDrawable();
        ImageButton achievementsButton = new ImageButton(btnStyle);
        achievementsButton.addListener(new FadeOutButton(achievementsButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                PlatformBridge platformBridge = MainGame.instance.getLoadTracker();
                // Achievements open only when both the platform bridge and the game services
                // listener are present.
                if (platformBridge != null && listener != null) {
                    MainGame.instance.getAnalytics().onWarning("show_achievements", "customize_page");
                    listener.showAchievements();
                }
            }

        });
        buttons.add(achievementsButton);

        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(noAdsButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(soundButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(leaderBoardButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(achievementsButton)).fill().pad(20.0f);
        group.row();

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnBuyRes.getTypedObject().sprite).getDrawable();
        ImageButton buyButton = new ImageButton(btnStyle);
        buyButton.addListener(new FadeOutButton(buyButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                MainGame.instance.getAnalytics().onWarning("restore_purchase", "customize_page");
                final PlatformBridge platform = MainGame.instance.getLoadTracker();
                // hasRating is checked here and again inside the restore runnable, so the observer
                // only starts if the condition still holds when the player confirms.
                if (platform != null && platform.hasRating()) {
                    platform.showConfirm(null, MainGame.instance.localize("ID_ASKRESTOREALL"), MainGame.instance.localize("ID_CANCEL"), MainGame.instance.localize("ID_RESTORE"),
                            new Runnable() {

                                @Override
                                public void run() {
                                    if (audioData.m_soundBack != null) {
                                        audioData.m_soundBack.getTypedObject().play();
                                    }
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    if (platform.hasRating()) {
                                        if (audioData.m_soundNotif != null) {
                                            audioData.m_soundNotif.getTypedObject().play();
                                        }
                                        MainGame.instance.getSessionManager().startObserver();
                                    }
                                }
                            });
                }
            }

        });
        buttons.add(buyButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnCloudSavegame.getTypedObject().sprite).getDrawable();
        ImageButton cloudButton = new ImageButton(btnStyle);
        cloudButton.addListener(new FadeOutButton(cloudButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                MainGame.instance.getAnalytics().onWarning("cloud_action", "customize_page");
                // The cloud save needs the game services listener; without it the click only plays
                // the sound and logs the event.
                if (listener != null) {
                    listener.saveToCloud();
                }
            }

        });
        buttons.add(cloudButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnShareRes.getTypedObject().sprite).getDrawable();
        ImageButton shareButton = new ImageButton(btnStyle);
        shareButton.addListener(new FadeOutButton(shareButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // This is the only button that plays no click sound.
                super.clicked(event, x, y);
                MainGame.instance.getAnalytics().onWarning("share", "customize_page");

                PlatformBridge platform = MainGame.instance.getLoadTracker();
                if (platform != null) {
                    platform.share();
                }
            }

        });
        buttons.add(shareButton);

        btnStyle = new ImageButton.ImageButtonStyle(style);
        btnStyle.imageUp = new com.badlogic.gdx.scenes.scene2d.ui.Image(settingsUIData.m_spriteBtnInfoRes.getTypedObject().sprite).getDrawable();
        ImageButton infoButton = new ImageButton(btnStyle);
        infoButton.addListener(new FadeOutButton(infoButton) {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (audioData.m_soundOk != null) {
                    audioData.m_soundOk.getTypedObject().play();
                }
                MainGame.instance.getAnalytics().onWarning("info", "customize_page");

                final PlatformBridge platform = MainGame.instance.getLoadTracker();
                // The tap count only advances when a platform bridge exists, because
                // showInfoDialog is the only place that increments it.
                if (platform != null) {
                    showInfoDialog(platform, audioData);
                }
            }

        });
        buttons.add(infoButton);

        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(buyButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(cloudButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(shareButton)).fill().pad(20.0f);
        group.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(infoButton)).fill().pad(20.0f);

        // Transform mode with a centred origin lets actions applied to the button act around its
        // middle instead of its corner.
        Iterator<ImageButton> it = buttons.iterator();
        while (it.hasNext()) {
            ImageButton b = it.next();
            b.setTransform(true);
            b.setOrigin(Align.center);
        }

        built = true;

        return group;
    }

    @Override
    public void dispose() {
        built = false;
        noAdsButton = null;
        if (adsMetaItemDesc != null) {
            MainGame.instance.getPlayerMeta().removeListener(adsMetaItemDesc.getId(), this);
        }
        adsMetaItemDesc = null;
        screen = null;
        if (buttons != null) {
            buttons.clear();
            buttons = null;
        }
    }

    @Override
    void onPause() {
    }

    @Override
    public void onItemCompleted(int itemId) {
    }

    @Override
    public void onItemUpdated(int itemId, int oldState, int newState) {
        if (itemId == adsMetaItemDesc.getId()) {
            noAdsButton.setTouchable(Touchable.disabled);
            noAdsButton.setDisabled(true);
            noAdsButton.getColor().a = .5f;
            MainGame.instance.getPlayerMeta().removeListener(adsMetaItemDesc.getId(), this);
        }
    }

    /**
     * Gives each button its own action sequence: an optional delay, then a fade together with a
     * 500-unit vertical move over 0.2 s, then a runnable that sets the final touch state and
     * releases the input lock.
     */
    void animateButtons(final boolean show, final float delay) {
        Iterator<ImageButton> it = buttons.iterator();
        int index = 0;
        while (it.hasNext()) {
            final ImageButton b = it.next();
            SequenceAction sequence = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(SequenceAction.class);
            // Input is locked once per button and unlocked once in that button's final runnable,
            // so the screen stays locked until the last sequence has finished.
            screen.lockInput();
            b.setVisible(true);
            // Layout is turned off during the move, so the table does not snap the button back to
            // its cell in the middle of the animation.
            b.setLayoutEnabled(false);
            boolean enabled = true;
            if (b.getUserObject() != null && b.getUserObject() instanceof Clock.Condition) {
                Clock.Condition cond = (Clock.Condition)b.getUserObject();
                enabled = cond.isSatisfied();
            }
            final boolean lenabled = enabled;
            // Enabled buttons end fully opaque when shown and transparent when hidden; disabled
            // buttons end at half alpha either way, so a hidden disabled button just holds 0.5 and
            // then becomes invisible.
            final float destAlpha = enabled ? (show ? 1.0f : 0.0f) : .5f;
            b.getColor().a = show ? 0.0f : (enabled ? 1.0f : .5f);
            if (!show) {
                b.setDisabled(true);
                b.setTouchable(Touchable.disabled);
            }
            // buttons are staggered: forward order when showing, reverse order when hiding
            float enterDelay = delay + ((show ? index : (buttons.size - index)) * .02f);

            if (enterDelay > 0) {
                sequence.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(enterDelay));
            }

            // The fade-in lasts only 0.02 s against 0.3 s for the fade-out, and setAlpha on the
            // next line replaces the default target alpha with destAlpha.
            com.badlogic.gdx.scenes.scene2d.actions.AlphaAction alphaAction = show ? com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(.02f, com.badlogic.gdx.math.Interpolation.fade) : com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(.3f, com.badlogic.gdx.math.Interpolation.fade);

            alphaAction.setAlpha(destAlpha);
            // Showing moves up 500 and hiding moves down 500, which undoes the -500 offset set in
            // hide. Positions stay correct only while show and hide alternate.
            sequence.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(alphaAction, com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy(0.0f, (show ? 500.0f : -500.0f), .2f, show ? com.badlogic.gdx.math.Interpolation.pow3Out : com.badlogic.gdx.math.Interpolation.linear)));
            sequence.addAction(new RunnableAction() {

                @Override
                public void run() {
                    if (show) {
                        // The touch state is only restored on show; on hide it was already
                        // disabled before the sequence started.
                        if (!lenabled) {
                            b.setTouchable(Touchable.disabled);
                            b.setDisabled(true);
                        } else {
                            b.setTouchable(Touchable.enabled);
                            b.setDisabled(false);
                        }
                        b.setLayoutEnabled(true);
                    } else {
                         b.setVisible(false);
                    }
                    screen.unlockInput();
                }
            });

            b.addAction(sequence);
            ++index;
        }
    }

    @Override
    void onEnter() {
        // Each visit starts counting info taps from zero.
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
        Iterator<ImageButton> it = buttons.iterator();
        while (it.hasNext()) {
            ImageButton b = it.next();
            b.setLayoutEnabled(false);
            b.setVisible(false);
            b.getColor().a = 0.0f;
            b.moveBy(0.0f, -500.0f);
        }
        MainGame.instance.getPlayerMeta().addListener(adsMetaItemDesc.getId(), this);
    }
}

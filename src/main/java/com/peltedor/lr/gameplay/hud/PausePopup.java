/*
 * Builds the pause popup with the same layout as the failed popup, but here the centre button
 * resumes and the lower right button retries, and events are tagged pause_popup. hidePopup, beyond
 * hiding, resyncs the sound toggle, reports the pause, pauses the in-game channel, drops the
 * volumes to 0.35 and plays the pause sound, while onEnter raises them back to 1.0. The two
 * methods share the sound manager's state, so a change to one needs the matching change in the
 * other.
 */
package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.screen.game.GameScreen;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.player.PlayerManager;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.sound.SoundManager;

public class PausePopup extends BasePopup {

	private Label statusLabel;
	private ImageButton soundButton;

	public PausePopup(GameScreen screen) {
		super(screen);
	}
	
	@Override
	public void clear() {
		super.clear();
		this.statusLabel = null;
		// Unlike the base clear, this also drops the sound button, so hidePopup must not run after
		// clear.
		this.soundButton = null;
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		
		// getSoundManager() returns the SoundManager used here.
		final com.peltedor.lr.sound.SoundManager soundManager = MainGame.instance.getSoundManager();

		// Music volume is only raised when the current volume is above zero, so a zero volume
		// stays at zero, while the general volume goes back to 1.0 either way.
		if ( soundManager.getCurrentVolume() > 0.0f ) {
			soundManager.setMusicVolume(1.0f);
		}
		
		soundManager.setVolume(1.0f);
		// This undoes the pauseChannels in hidePopup; the two must stay paired or the in-game
		// channel stays paused.
		soundManager.resumeChannels(SoundManager.INGAME_CHANNEL_MASK);
	}
	
	@Override
	public void refresh() {
	}

	@Override
	public void layout(final Stage stage) {
		super.layout(stage);
		
		final float width = getWidth();
		final float height = getHeight();

		buildBackground();

		// Each button below copies this shared style before changing its image.
		final ImageButton.ImageButtonStyle buttonStyle = game.getButtonStyles();

		final Widget spacer = new Widget();
		spacer.setVisible(true);

		final MainGame nexradGame = MainGame.instance;
		
		final Table content = new Table();
		content.setFillParent(true);

		final Table topRow = new Table();

		// No ads
		{
			final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnNoAdsRes.getTypedObject().sprite).getDrawable();

			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);

			// A no-ads button built while ads are off starts disabled at half alpha; the click
			// handler checks again in case ads went off later.
			if ( nexradGame.getClientSession().areAdsEnabled() == false ) {
				button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
				button.setDisabled(true);
				button.getColor().a = 0.5f;
			}
			button.addListener(new FadeOutButton(button) {
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);

					if ( nexradGame.getClientSession().areAdsEnabled() == false ) {
						button.setDisabled(true);
						button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
						button.getColor().a = 0.5f;
					}
					else {
						nexradGame.getAnalytics().onWarning("noads", "pause_popup");
						
						if ( audioData.m_soundOk != null ) {
							audioData.m_soundOk.getTypedObject().play();
						}
						final MetaItemDesc adsMetaItemDesc = nexradGame.bootstrap.getData().m_adsMetaItemDesc.getTypedObject();

						// In the enabled case, this requests the unlock of the ads item as a store
						// purchase with the localized ID_UNLOCKKEYADS text.
						nexradGame.getPlayerMeta().requestUnlock(adsMetaItemDesc, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, nexradGame.localize("ID_UNLOCKKEYADS"));
					}
				}
			});

			topRow.add(button).expand();
		}

		// Back main menu
		{
			final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnBackMainRes.getTypedObject().sprite).getDrawable();

			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			button.addListener(new FadeOutButton(button) {
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					nexradGame.getAnalytics().onWarning("backmainmenu", "pause_popup");
					if ( audioData.m_soundBack != null ) {
						audioData.m_soundBack.getTypedObject().play();
					}
					game.requestState(7);
				}
			});

			topRow.row();
			topRow.add(button).expand();
		}

		final Table centerColumn = new Table();
		final Stack layerStack = new Stack();

		// Center button
		{
			final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnResumeRes.getTypedObject().sprite).getDrawable();

			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);

			button.addListener(new FadeOutButton(button) {
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);

					nexradGame.getAnalytics().onWarning("resume", "pause_popup");
					if ( audioData.m_soundPlay != null ) {
						audioData.m_soundPlay.getTypedObject().play();
					}
					// Resume requests state 3, while the failed popup's centre button requests 2.
					game.requestState(3);
				}
			});

			final Image centerBackground = new Image(uiData.m_spriteCenterBtnBgRes.getTypedObject().sprite);

			// The backdrop column goes in first so the stack draws the resume button above it.
			layerStack.addActor(centerColumn);
			layerStack.addActor(new com.badlogic.gdx.scenes.scene2d.ui.Container(button));

			// Fixed spacing above the centre button background
			final float spacerHeight = 135.0f;

			// A 135 unit spacer sits above the backdrop, and an expanding spacer below it takes
			// the remaining height.
			centerColumn.add(spacer).height(spacerHeight);
			centerColumn.row();
			centerColumn.add(centerBackground);
			centerColumn.row();
			centerColumn.add(spacer).expand();
		}

		final Table bottomRow = new Table();

		// Sound button
		{
			final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnSoundOnRes.getTypedObject().sprite).getDrawable();
			style.imageChecked = new TextureRegionDrawable(uiData.m_spriteBtnSoundOffRes.getTypedObject().sprite);

			soundButton = new ImageButton(style);
			soundButton.setTransform(true);
			soundButton.setOrigin(Align.center);
			// Checked shows the sound-off sprite, so the button starts as the inverse of the audio
			// flag.
			soundButton.setChecked(nexradGame.isAudioOn() == false);
			soundButton.addListener(new FadeOutButton(soundButton) {
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					final PlayerManager playerManager = nexradGame.getPlayerData();
					nexradGame.getAnalytics().onWarning("togglesound", "pause_popup");
					if ( audioData.m_soundOk != null ) {
						// The click sound plays through playAt with IGNORE_AUDIO_ON_MASK, and
						// before the flag is flipped.
						audioData.m_soundOk.getTypedObject().playAt(SoundManager.IGNORE_AUDIO_ON_MASK);
					}
					// The button's own click handling flips checked while this line flips the
					// stored flag, so they stay matched if they began matched.
					playerManager.setAudioOn(playerManager.isAudioOn() == false);
				}
			});

			bottomRow.add(soundButton).expand();
		}

		bottomRow.row();

		// Retry
		{
			final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnRetryRes.getTypedObject().sprite).getDrawable();
			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			button.addListener(new FadeOutButton(button) {
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					nexradGame.getAnalytics().onWarning("retry", "pause_popup");
					if ( audioData.m_soundOkAlt != null ) {
						audioData.m_soundOkAlt.getTypedObject().play();
					}
					// Retry requests state 2, the same request as the failed popup's centre
					// button.
					game.requestState(2);
				}
			});
			bottomRow.add(button).expand();
		}

		// Without row() calls these become three columns, with the stack growing only in height.
		content.add(topRow).expand().fill();
		content.add(layerStack).expandY().fillY();
		content.add(bottomRow).expand().fill();

		addActor(content);

		statusLabel = new Label("PAUSE", labelStyle);
		statusLabel.setOrigin(Align.center);
		statusLabel.setAlignment(Align.center);
		// For the 720 by 480 popup this puts the label's centre at 360, 408.
		statusLabel.setPosition(width / 2.0f, height * 0.85f, Align.center);
		statusLabel.setFontScale(0.5f);
		addActor(statusLabel);
	}

	@Override
	public void hidePopup(final Stage stage) {
		super.hidePopup(stage);

		// Needs layout to have run and clear not yet, since soundButton is set in layout and
		// nulled in clear.
		soundButton.setChecked(MainGame.instance.isAudioOn() == false);

		// Every hide is reported to analytics as a pause.
		MainGame.instance.getAnalytics().onPause();
		
		final com.peltedor.lr.sound.SoundManager soundManager = MainGame.instance.getSoundManager();
		// The in-game channel is paused before the volume drop and the pause sound, and onEnter undoes both.
		soundManager.pauseChannels(SoundManager.INGAME_CHANNEL_MASK);

		// Music volume only changes when the current volume is above zero, the same test onEnter
		// uses before setting it back to 1.0.
		if ( soundManager.getCurrentVolume() > 0.0f ) {
			soundManager.setMusicVolume(0.35f);
		}
		
		soundManager.setVolume(0.35f);
		
		if ( audioData.m_soundPause != null ) {
			audioData.m_soundPause.getTypedObject().play();
		}
	}
}

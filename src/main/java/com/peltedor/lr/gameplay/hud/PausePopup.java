package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.g.a.b.aa;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.q;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.c.n;
import com.badlogic.gdx.g.a.h;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.player.PlayerManager;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.sound.SoundManager;

/**
 * Pause popup headed "PAUSE". It mirrors FailedPopup but swaps the centre button for resume and
 * adds retry, and it also ducks and restores the game audio.
 */
public class PausePopup extends BasePopup {

	private i statusLabel;
	private g soundButton;

	public PausePopup(GameScreen screen) {
		super(screen);
	}
	
	@Override
	public void clear() {
		super.clear();
		this.statusLabel = null;
		// This also drops soundButton, so hidePopup after clear would fail on it.
		this.soundButton = null;
	}
	
	@Override
	protected void onEnter() {
		super.onEnter();
		
		// getRenderer() returns the SoundManager used here.
		final com.peltedor.lr.sound.SoundManager soundManager = NexradGame.instance.getRenderer();

		// The current volume jumps straight to 1.0 only when it is above 0. Silent audio stays
		// silent, while the target is still raised so the volume moves back toward full.
		if ( soundManager.getCurrentVolume() > 0.0f ) {
			soundManager.setCurrentVolume(1.0f);
		}
		
		soundManager.setTargetVolume(1.0f);
		// This undoes the PAUSE_MASK added in hidePopup; the two must stay paired or the mask
		// stays on.
		soundManager.removeMask(SoundManager.PAUSE_MASK);
	}
	
	@Override
	public void refresh() {
	}

	@Override
	public void layout(final h stage) {
		super.layout(stage);
		
		final float width = p();
		final float height = q();

		buildBackground();

		final g.a_2 buttonStyle = game.getButtonStyle();

		final aa separator0 = new aa();
		separator0.a(true);

		final NexradGame nexradGame = NexradGame.instance;
		
		final r content = new r();
		content.g(true);

		final r topRow = new r();

		// No ads
		{
			final g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnNoAdsRes.get().region).I();

			final g button = new g(style);
			button.b_(true);
			button.c(1);

			if ( nexradGame.getClientSession().isPurchaseAvailable() == false ) {
				button.a(com.badlogic.gdx.g.a.i.disabled);
				button.e(true);
				button.C().a = 0.5f;
			}
			button.a(new FadeOutButton(button) {
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);

					if ( nexradGame.getClientSession().isPurchaseAvailable() == false ) {
						button.e(true);
						button.a(com.badlogic.gdx.g.a.i.disabled);
						button.C().a = 0.5f;
					}
					else {
						nexradGame.getSaveManager().trackEvent("noads", "pause_popup");
						
						if ( audioData.m_soundOk != null ) {
							audioData.m_soundOk.get().play();
						}
						final MetaItemDesc adsMetaItemDesc = nexradGame.bootstrap.getMetaConfig().m_adsMetaItemDesc.get();

						nexradGame.getPlayerMeta().requestUnlock(adsMetaItemDesc, MetaItemInfo.ADS_UNLOCK, nexradGame.localize("ID_UNLOCKKEYADS"));
					}
				}
			});

			topRow.e(button).j();
		}

		// Back main menu
		{
			final g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnBackMainRes.get().region).I();

			final g button = new g(style);
			button.b_(true);
			button.c(1);
			button.a(new FadeOutButton(button) {
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					nexradGame.getSaveManager().trackEvent("backmainmenu", "pause_popup");
					if ( audioData.m_soundBack != null ) {
						audioData.m_soundBack.get().play();
					}
					game.setState(7);
				}
			});

			topRow.ac();
			topRow.e(button).j();
		}

		final r separator1 = new r();

		// Center button
		{
			final g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnResumeRes.get().region).I();

			final g button = new g(style);
			button.b_(true);
			button.c(1);

			button.a(new FadeOutButton(button) {
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);

					nexradGame.getSaveManager().trackEvent("resume", "pause_popup");
					if ( audioData.m_soundPlay != null ) {
						audioData.m_soundPlay.get().play();
					}
					// State 3 resumes the run; retry below uses state 2 instead.
					game.setState(3);
				}
			});

			final f separatorSrc = new f(uiData.m_spriteCenterBtnBgRes.get().region);

			final q layerStack = new q();
			layerStack.c(separator1);
			layerStack.c(new com.badlogic.gdx.g.a.b.e(button));

			// Fixed spacing above the centre button background
			final float align = 135.0f;

			separator1.e(separator0).b(align);
			separator1.ac();
			separator1.e(separatorSrc);
			separator1.ac();
			separator1.e(separator0).j();
		}

		final r bottomRow = new r();

		// Sound button
		{
			final g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnSoundOnRes.get().region).I();
			style.t = new n(uiData.m_spriteBtnSoundOffRes.get().region);

			soundButton = new g(style);
			soundButton.b_(true);
			soundButton.c(1);
			soundButton.d(nexradGame.isPlayerActive() == false);
			soundButton.a(new FadeOutButton(soundButton) {
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					final PlayerManager playerManager = nexradGame.getPlayerData();
					nexradGame.getSaveManager().trackEvent("togglesound", "pause_popup");
					if ( audioData.m_soundOk != null ) {
						audioData.m_soundOk.get().playWithMask(SoundManager.IGNORE_AUDIO_ON_MASK);
					}
					playerManager.setSoundEnabled(playerManager.isSoundEnabled() == false);
				}
			});

			bottomRow.e(soundButton).j();
		}

		bottomRow.ac();

		// Retry
		{
			final g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnRetryRes.get().region).I();
			final g button = new g(style);
			button.b_(true);
			button.c(1);
			button.a(new FadeOutButton(button) {
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					nexradGame.getSaveManager().trackEvent("retry", "pause_popup");
					if ( audioData.m_soundOkAlt != null ) {
						audioData.m_soundOkAlt.get().play();
					}
					// Same state and sound as the retry button in FailedPopup.
					game.setState(2);
				}
			});
			bottomRow.e(button).j();
		}

		content.e(topRow).j().b();
		content.e(layerStack).l().d();
		content.e(bottomRow).j().b();

		c(content);

		statusLabel = new i("PAUSE", labelStyle);
		statusLabel.c(1);
		statusLabel.e(1);
		statusLabel.a(width / 2.0f, height * 0.85f, 1);
		statusLabel.i(0.5f);
		c(statusLabel);
	}

	@Override
	protected void hidePopup(final h stage) {
		super.hidePopup(stage);

		// This dereferences soundButton, so layout must precede this call and clear must not.
		soundButton.d(NexradGame.instance.isPlayerActive() == false);

		NexradGame.instance.getSaveManager().trackPausePopup();
		
		final com.peltedor.lr.sound.SoundManager soundManager = NexradGame.instance.getRenderer();
		// The mask is added before the volume drop and the pause sound, and onEnter undoes both.
		soundManager.addMask(SoundManager.PAUSE_MASK);

		// As in onEnter, a volume of 0 is left alone; otherwise it drops straight to 0.35 rather
		// than easing toward it.
		if ( soundManager.getCurrentVolume() > 0.0f ) {
			soundManager.setCurrentVolume(0.35f);
		}
		
		soundManager.setTargetVolume(0.35f);
		
		// This is played last, after the mask and volume change.
		if ( audioData.m_soundPause != null ) {
			audioData.m_soundPause.get().play();
		}
	}
}

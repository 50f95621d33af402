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
 * Popup shown after a failed run, headed "FAILED": no-ads, back-to-menu, retry, sound toggle and
 * custom buttons.
 */
public class FailedPopup extends BasePopup {

	private i statusLabel;
	private g soundButton;
	
	public FailedPopup(GameScreen screen) {
		super(screen);
	}
	
	@Override
	public void clear() {
		super.clear();
		this.statusLabel = null;
	}
	
	@Override
	public void refresh() {
	}
	
	@Override
	public void layout(final h stage) {
		super.layout(stage);
		
		final NexradGame nexradGame = NexradGame.instance;
		
		final float width = p();
		final float height = q();
		
		buildBackground();
		
		final g.a_2 buttonStyle = game.getButtonStyle();
		
		final aa separator0 = new aa();
		separator0.a(true);
		
		final r content = new r();
		content.g(true);
		
		final r topRow = new r();
		
		// No ads
		{
			final com.badlogic.gdx.g.a.b.g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnNoAdsRes.get().region).I();
			
			final g button = new g(style);
			button.b_(true);
			button.c(1);
			
			// Purchase availability is checked here and again on every click, so a button built
			// while purchases were possible can still end up disabled later.
			if ( nexradGame.getClientSession().isPurchaseAvailable() == false ) {
				button.a(com.badlogic.gdx.g.a.i.disabled);
				button.e(true);
				button.C().a = 0.5f;
			}
			button.a(new FadeOutButton(button){
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					
					// When purchases are unavailable, the click only re-applies the disabled look
					// and never reaches requestUnlock.
					if ( nexradGame.getClientSession().isPurchaseAvailable() == false ) {
						button.e(true);
						button.a(com.badlogic.gdx.g.a.i.disabled);
						button.C().a = 0.5f;
					}
					else {
						// The second argument tags the source; PausePopup sends the same event
						// names with "pause_popup".
						nexradGame.getSaveManager().trackEvent("noads", "failed_popup");
						
						// Sound handles may be null, so each click sound is played only when
						// configured.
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
			final com.badlogic.gdx.g.a.b.g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnBackMainRes.get().region).I();
			
			final g button = new g(style);
			button.b_(true);
			button.c(1);
			button.a(new FadeOutButton(button){
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					nexradGame.getSaveManager().trackEvent("backmainmenu", "failed_popup");
					if ( audioData.m_soundBack != null ) {
						audioData.m_soundBack.get().play();
					}
					// Same state as the custom button, which differs only by calling setWorldReady
					// first.
					game.setState(7);
				}
			});
			
			topRow.ac();
			topRow.e(button).j();
		}
		
		final r separator1 = new r();
		
		// Center button
		{
			final com.badlogic.gdx.g.a.b.g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnRetryRes.get().region).I();
			
			final g button = new g(style);
			button.b_(true);
			button.c(1);
			
			button.a(new FadeOutButton(button){
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					
					nexradGame.getSaveManager().trackEvent("retry", "failed_popup");
					if ( audioData.m_soundOkAlt != null ) {
						audioData.m_soundOkAlt.get().play();
					}
					// State 2 is shared with the retry button in PausePopup.
					game.setState(2);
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
			final com.badlogic.gdx.g.a.b.g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnSoundOnRes.get().region).I();
			style.t = new n(uiData.m_spriteBtnSoundOffRes.get().region);
			
			soundButton = new g(style);
			soundButton.b_(true);
			soundButton.c(1);
			// The initial state comes from isPlayerActive(), and hidePopup re-reads it.
			soundButton.d(nexradGame.isPlayerActive() == false);
			soundButton.a(new FadeOutButton(soundButton){
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					final PlayerManager playerManager = nexradGame.getPlayerData();
					nexradGame.getSaveManager().trackEvent("togglesound", "failed_popup");
					if ( audioData.m_soundOk != null ) {
						// The click sound uses IGNORE_AUDIO_ON_MASK and plays before the setting
						// flips, not after.
						audioData.m_soundOk.get().playWithMask(SoundManager.IGNORE_AUDIO_ON_MASK);
					}
					// This toggles the stored setting; the button's own look is not touched here.
					playerManager.setSoundEnabled(playerManager.isSoundEnabled() == false);
				}
			});
			
			bottomRow.e(soundButton).j();
		}
		
		bottomRow.ac();
		
		// Custom
		{
			final com.badlogic.gdx.g.a.b.g.a_2 style = new g.a_2(buttonStyle);
			style.p = new f(uiData.m_spriteBtnCustomRes.get().region).I();
			final g button = new g(style);
			button.b_(true);
			button.c(1);
			button.a(new FadeOutButton(button){
				@Override
				public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
					super.b(event, x, y);
					nexradGame.getSaveManager().trackEvent("char_switch", "failed_popup");
					if ( audioData.m_soundBack != null ) {
						audioData.m_soundBack.get().play();
					}
					// This must come before setState(7); it is the only difference from the
					// back-to-menu action.
					nexradGame.setWorldReady(true);
					game.setState(7);
				}
			});
			bottomRow.e(button).j();
		}
		
		content.e(topRow).j().b();
		content.e(layerStack).l().d();
		content.e(bottomRow).j().b();
			
		c(content);
		
		statusLabel = new i("FAILED", labelStyle);
		statusLabel.c(1);
		statusLabel.e(1);
		// The label is centred horizontally at 85% of the popup height, above the button rows.
		statusLabel.a(width/2.0f, height*0.85f, 1);
		statusLabel.i(0.5f);
		c(statusLabel);
	}
	
	@Override
	protected void hidePopup(final h stage) {
		super.hidePopup(stage);

		// This dereferences soundButton, so layout must have run first.
		soundButton.d(NexradGame.instance.isPlayerActive() == false);
		
		// Runs on every hide, counting each time the failed popup is dismissed.
		NexradGame.instance.getSaveManager().trackFailedPopup();
	}
}

/*
 * Builds the popup shown when a run fails: a left column with a no-ads purchase button over a
 * back-to-menu button, a centre stack with the retry button over its backdrop, a right column with
 * a sound toggle over a custom button, and a FAILED label. Each click fires an analytics event
 * tagged failed_popup, plays a sound if one is configured, and then acts, mostly by asking the
 * game screen for a numbered state. hidePopup resyncs the sound toggle and reports the death to
 * analytics.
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

public class FailedPopup extends BasePopup {

	private Label statusLabel;
	private ImageButton soundButton;
	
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
	public void layout(final Stage stage) {
		// super.layout must come first, because it sets the 720 by 480 size read just below and
		// turns transform on.
		super.layout(stage);
		
		final MainGame nexradGame = MainGame.instance;
		
		final float width = getWidth();
		final float height = getHeight();
		
		buildBackground();
		
		final ImageButton.ImageButtonStyle buttonStyle = game.getButtonStyles();
		
		final Widget spacer = new Widget();
		spacer.setVisible(true);
		
		final Table content = new Table();
		content.setFillParent(true);
		
		final Table topRow = new Table();
		
		// No ads
		{
			// Each button copies the screen's shared style, so setting imageUp here does not
			// change the other buttons.
			final com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnNoAdsRes.getTypedObject().sprite).getDrawable();
			
			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			
			// Checked only once at build time; a button built while ads are off stays
			// half-transparent and untouchable.
			if ( nexradGame.getClientSession().areAdsEnabled() == false ) {
				button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
				button.setDisabled(true);
				button.getColor().a = 0.5f;
			}
			button.addListener(new FadeOutButton(button){
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					
					// Ads may be turned off after layout ran, so the state is checked again on
					// click, and the button is disabled then instead of unlocking.
					if ( nexradGame.getClientSession().areAdsEnabled() == false ) {
						button.setDisabled(true);
						button.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
						button.getColor().a = 0.5f;
					}
					else {
						nexradGame.getAnalytics().onWarning("noads", "failed_popup");
						
						if ( audioData.m_soundOk != null ) {
							audioData.m_soundOk.getTypedObject().play();
						}
						final MetaItemDesc adsMetaItemDesc = nexradGame.bootstrap.getData().m_adsMetaItemDesc.getTypedObject();
						
						// Asks the player meta to unlock the ads item as a store purchase, passing
						// the localized ID_UNLOCKKEYADS text.
						nexradGame.getPlayerMeta().requestUnlock(adsMetaItemDesc, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, nexradGame.localize("ID_UNLOCKKEYADS"));
					}
				}
			});
			
			topRow.add(button).expand();
		}
		
		// Back main menu
		{
			final com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnBackMainRes.getTypedObject().sprite).getDrawable();
			
			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			button.addListener(new FadeOutButton(button){
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					nexradGame.getAnalytics().onWarning("backmainmenu", "failed_popup");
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
			final com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnRetryRes.getTypedObject().sprite).getDrawable();
			
			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			
			button.addListener(new FadeOutButton(button){
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					
					nexradGame.getAnalytics().onWarning("retry", "failed_popup");
					if ( audioData.m_soundOkAlt != null ) {
						audioData.m_soundOkAlt.getTypedObject().play();
					}
					game.requestState(2);
				}
			});
			
			final Image centerBackground = new Image(uiData.m_spriteCenterBtnBgRes.getTypedObject().sprite);
			
			// Stack draws later children on top, so the column holding the backdrop goes first and
			// the wrapped button goes over it.
			layerStack.addActor(centerColumn);
			layerStack.addActor(new com.badlogic.gdx.scenes.scene2d.ui.Container(button));
			
			// Fixed spacing above the centre button background
			final float spacerHeight = 135.0f;
			
			// The fixed 135 height pushes the backdrop down from the top of the stack, and the
			// expanding cell below takes the remaining height.
			centerColumn.add(spacer).height(spacerHeight);
			centerColumn.row();
			centerColumn.add(centerBackground);
			centerColumn.row();
			centerColumn.add(spacer).expand();
		}
		
		final Table bottomRow = new Table();
		
		// Sound button
		{
			final com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnSoundOnRes.getTypedObject().sprite).getDrawable();
			// ImageButton flips its checked state on each click, so checked shows the sound-off
			// sprite and unchecked shows the sound-on one.
			style.imageChecked = new TextureRegionDrawable(uiData.m_spriteBtnSoundOffRes.getTypedObject().sprite);
			
			soundButton = new ImageButton(style);
			soundButton.setTransform(true);
			soundButton.setOrigin(Align.center);
			// The initial state comes from isAudioOn(), and hidePopup re-reads it.
			soundButton.setChecked(nexradGame.isAudioOn() == false);
			soundButton.addListener(new FadeOutButton(soundButton){
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					final PlayerManager playerManager = nexradGame.getPlayerData();
					nexradGame.getAnalytics().onWarning("togglesound", "failed_popup");
					// The click sound is played before the flag flips, and through playAt with
					// IGNORE_AUDIO_ON_MASK rather than plain play as the other buttons use.
					if ( audioData.m_soundOk != null ) {
						audioData.m_soundOk.getTypedObject().playAt(SoundManager.IGNORE_AUDIO_ON_MASK);
					}
					// This flips the stored setting while the button's own click handling has
					// already flipped checked, so the two stay matched if they started matched.
					playerManager.setAudioOn(playerManager.isAudioOn() == false);
				}
			});
			
			bottomRow.add(soundButton).expand();
		}
		
		bottomRow.row();
		
		// Custom
		{
			final com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle(buttonStyle);
			style.imageUp = new Image(uiData.m_spriteBtnCustomRes.getTypedObject().sprite).getDrawable();
			final ImageButton button = new ImageButton(style);
			button.setTransform(true);
			button.setOrigin(Align.center);
			button.addListener(new FadeOutButton(button){
				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					nexradGame.getAnalytics().onWarning("char_switch", "failed_popup");
					if ( audioData.m_soundBack != null ) {
						audioData.m_soundBack.getTypedObject().play();
					}
					// The world-ready flag is set before the state request, which is the only
					// difference from the back button that requests the same state 7.
					nexradGame.setWorldReady(true);
					game.requestState(7);
				}
			});
			bottomRow.add(button).expand();
		}
		
		// With no row() between them, the three parts sit side by side as left, centre and right
		// columns; the stack expands only vertically, so the side columns share the spare width.
		content.add(topRow).expand().fill();
		content.add(layerStack).expandY().fillY();
		content.add(bottomRow).expand().fill();
			
		addActor(content);
		
		statusLabel = new Label("FAILED", labelStyle);
		statusLabel.setOrigin(Align.center);
		statusLabel.setAlignment(Align.center);
		// The label's centre sits at half the width and 85 percent of the height, which is 360 by
		// 408 for the 720 by 480 popup.
		statusLabel.setPosition(width/2.0f, height*0.85f, Align.center);
		statusLabel.setFontScale(0.5f);
		addActor(statusLabel);
	}
	
	@Override
	public void hidePopup(final Stage stage) {
		super.hidePopup(stage);

		// soundButton is only set in layout, so layout must have run first; taking checked from
		// the audio flag keeps the icon right if audio changed while the popup was away.
		soundButton.setChecked(MainGame.instance.isAudioOn() == false);
		
		MainGame.instance.getAnalytics().onPlayerDied();
	}
}

/*
 * Base for the HUD popups: the constructor reads UI resources, audio data and the bitmap font from
 * the shared world config. layout sizes the group to 720 by 480 and centres it on the stage before
 * subclasses add their widgets, and hidePopup leaves it invisible, transparent, untouchable and
 * scaled to a tenth.
 */
package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.audio.WorldAudioData;
import com.peltedor.lr.bootstrap.config.WorldConfig;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.screen.game.GameScreen;

public abstract class BasePopup extends WidgetGroup {

	protected GameScreen game;
	protected WorldUIData uiData;
	protected WorldAudioData audioData;
	
	protected Label.LabelStyle labelStyle;
	
	public BasePopup(GameScreen game) {
		final WorldConfig worldConfig = MainGame.instance.getWorldConfig();

		this.game = game;
		this.uiData = worldConfig.m_worldUIData.getTypedObject();
		this.audioData = worldConfig.m_worldAudioData.getTypedObject();

		this.labelStyle = new Label.LabelStyle(worldConfig.getBitmapFont(), Color.WHITE); 
	}

	/**
	 * Replaces Group.clear without calling it, so children stay attached; afterwards game, uiData
	 * and audioData are null for anything still using them.
	 */
	public void clear() {
		this.game = null;
		this.uiData = null;
		this.audioData = null;
		this.labelStyle = null;
	}

	public void onEnter() {
		// With transform off, children are drawn without this group's scale or rotation.
		setTransform(false);
	}
	
	public void refresh() {
	}

	public void onShown() {
	}

	public boolean isAttached() {
		return getStage() != null;
	}
	
	protected void buildBackground() {
		final Image backgroundTop = new Image(this.uiData.m_ninePatchPopupBgTopRes.getTypedObject().ninePatch);
		final Image backgroundBottom = new Image(this.uiData.m_ninePatchPopupBgBottomRes.getTypedObject().ninePatch);
		
		final Table content = new Table();
		content.setFillParent(true);
		
		content.add(backgroundTop).expand().fill();
		content.row();
		// The negative padding overlaps the two halves by one unit so no seam shows between them.
		content.add(backgroundBottom).expand().fill().padTop(-1.0f);
		
		addActor(content);
	}

	public void layout(final Stage stage) {
		// Transform must be on for the centred origin and the scale set in hidePopup to take
		// effect.
		setTransform(true);
		
		final float width = 720;
		final float height = 480;

		setWidth(width);
		setHeight(height);

		setOrigin(Align.center);
		setPosition(stage.getWidth()/2f, stage.getHeight()/2f, Align.center);
	}
	
	public void hidePopup(final Stage stage) {
		setVisible(false);
		getColor().a = 0.0f;
		setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		setScale(0.1f);
	}
}

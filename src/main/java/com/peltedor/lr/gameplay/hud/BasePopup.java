package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.g.a.b.ab;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.h;
import com.badlogic.gdx.graphics.Color;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.bootstrap.audio.WorldAudioData;
import com.peltedor.lr.bootstrap.config.WorldConfig;
import com.peltedor.lr.bootstrap.ui.WorldUIData;

/**
 * Base for the HUD popups. It holds the screen, the world UI/audio data and a label style taken
 * from the world config at construction.
 */
public abstract class BasePopup extends ab {

	protected GameScreen game;
	protected WorldUIData uiData;
	protected WorldAudioData audioData;
	
	protected i.a_2 labelStyle;
	
	public BasePopup(GameScreen game) {
		final WorldConfig worldConfig = NexradGame.instance.getWorldConfig();

		this.game = game;
		this.uiData = worldConfig.m_worldUIData.get();
		this.audioData = worldConfig.m_worldAudioData.get();

		final com.badlogic.gdx.graphics.g2d.c bitmapFont = worldConfig.getBitmapFont();
		this.labelStyle = new i.a_2(bitmapFont, Color.c); 
	}

	/**
	 * After this, layout and buildBackground would fail on the null uiData; subclasses extend this
	 * to drop their own widgets.
	 */
	public void clear() {
		this.game = null;
		this.uiData = null;
		this.audioData = null;
		this.labelStyle = null;
	}

	protected void onEnter() {
		b_(false);
	}
	
	public void refresh() {
	}
	
	/**
	 * The top and bottom nine-patch halves are stacked in separate rows to form the popup
	 * background.
	 */
	protected void buildBackground() {
		final f backgroundTop = new f(this.uiData.m_ninePatchPopupBgTopRes.get().ninePatch);
		final f backgroundBottom = new f(this.uiData.m_ninePatchPopupBgBottomRes.get().ninePatch);
		
		final r content = new r();
		content.g(true);
		
		content.e(backgroundTop).j().b();
		content.ac();
		content.e(backgroundBottom).j().b().i(-1.0f);
		
		c(content);
	}

	public void layout(final h stage) {
		b_(true);
		
		// The popup is a fixed 720x480 whatever the stage size, centred on half of the stage's
		// values.
		final float width = 720;
		final float height = 480;

		d(width);
		e(height);

		c(1);
		a(stage.j()/2f, stage.k()/2f, 1);
	}
	
	protected void hidePopup(final h stage) {
		a(false);
		C().a = 0.0f;
		a(com.badlogic.gdx.g.a.i.disabled);
		g(0.1f);
	}
}

/*
 * A serialized game-database record of typed references to bootstrap assets: the font, main-menu,
 * custom and world UI data, main-menu audio, an ads meta item and the default character. reset
 * clears every reference, and getFont hands out the font only once its reference has resolved.
 */
package com.peltedor.lr.bootstrap;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.ui.CustomUIData;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.resource.BitmapFontResource;

import org.nustaq.serialization.annotations.Serialize;

public class BootstrapData extends GDBObject
{
	@Serialize public GDBObjectRefTyped<BitmapFontResource> m_bitmapFontRes;
	@Serialize public GDBObjectRefTyped<MainMenuUIData> m_mainMenuUIData;
	@Serialize public GDBObjectRefTyped<CustomUIData> m_customUIData;
	@Serialize public GDBObjectRefTyped<WorldUIData> m_worldUIData;
	@Serialize public GDBObjectRefTyped<MainMenuAudioData> m_mainMenuAudioData;
	@Serialize public GDBObjectRefTyped<MetaItemDesc> m_adsMetaItemDesc;

	@Serialize public GDBObjectRefTyped<CharacterDesc> m_defaultCharacterDesc;

	/**
	 * Calls super first, then nulls every reference. After reset, getFont returns null, and
	 * Bootstrap's audio and custom UI accessors return null as well.
	 */
	@Override
	public void reset()
	{
		super.reset();
		m_mainMenuUIData = null;
		m_bitmapFontRes = null;
		m_customUIData = null;
		m_mainMenuAudioData = null;
		m_defaultCharacterDesc = null;
		m_worldUIData = null;
		m_adsMetaItemDesc = null;
	}

	/**
	 * Returns null while the font reference is absent or not yet resolved, so callers must cope
	 * with a missing font during loading.
	 */
	public BitmapFont getFont()
	{
		BitmapFont font = null;
		if (m_bitmapFontRes != null && m_bitmapFontRes.isResolved())
		{
			font = m_bitmapFontRes.getTypedObject().font;
		}
		return font;
	}
}

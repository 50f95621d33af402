/*
 * Sprite references for the settings page buttons, covering music, sound, info, achievements,
 * purchases, ads, cloud save, leaderboard, rewarded ads and sharing; the class has no methods and
 * is held by MainMenuUIData in m_settingsPageUIData.
 */
package com.peltedor.lr.bootstrap.ui;

import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class SettingsPageUIData {

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnMusicOnRes;

    /**
     * Sound has one reference per state, on here and off in the next field.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSoundOnRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSoundOffRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnInfoRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnAchievementRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnBuyRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnNoAdsRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCloudSavegame;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnLeaderboardRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnRewardedAdRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnShareRes;


}

/*
 * Serialized resource references for the in-game screen: action buttons, score and currency icons,
 * popup backgrounds, back, retry and resume buttons, plus audio toggles. It is a GDBObject holding
 * only public @Serialize fields and no methods, so its whole state is this set of references;
 * several names repeat ones in MainMenuUIData and SettingsPageUIData, yet they are separate fields
 * that can point at the same or different resources.
 */
package com.peltedor.lr.bootstrap.ui;

import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasNinePatchResource;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;

public class WorldUIData extends GDBObject {

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnJumpRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnFlipRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnDashRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnPauseRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnChangeSizeRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteMainUpRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCurrency;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgScore;

    /**
     * Score, best score, retry count and star icons are separate from the m_spriteImgScore image
     * above.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgScoreIcoRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgBestScoreIcoRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgNumRetryIcoRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgStarIcoRes;

    /**
     * The popup background is split into a bottom and a top nine-patch.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchPopupBgBottomRes;

    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchPopupBgTopRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnBackMainRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnRetryRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnResumeRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnMusicOnRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSoundOnRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSoundOffRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnLeaderBoardRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnNoAdsRes;

    /**
     * White fill here is a nine-patch, matching the nine-patch field of the same name in
     * MainMenuUIData.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchWhiteFillColorRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteCenterBtnBgRes;

    /**
     * Coins come in three references: medium, high and the plain m_spriteImgCoin.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCoinMedium;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCoinHigh;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCoin;

    /**
     * The diamond uses an on and an off sprite in this class, while MainPageUIData holds only on
     * sprites for its diamonds.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgDiamAOn;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgDiamAOff;

    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchMidBannerRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnMainDownRes;
}

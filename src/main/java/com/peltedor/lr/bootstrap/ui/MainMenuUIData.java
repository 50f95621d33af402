/*
 * Top-level serialized data for the main menu, a GDBObject that nests the main, settings and
 * character select page data as plain serialized objects next to its own sprite and nine-patch
 * references. The class has no logic; every field is public and marked @Serialize, so its whole
 * state travels with the serialized object.
 */
package com.peltedor.lr.bootstrap.ui;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasNinePatchResource;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;

public class MainMenuUIData extends GDBObject {

    /**
     * Embedded directly, not through a GDBObjectRefTyped, so the main page data is part of this
     * object.
     */
    @Serialize
    public MainPageUIData m_mainPageUIData;

    /**
     * The white fill exists both as a nine-patch here and as a sprite in
     * m_spriteWhiteFillColorRes.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchWhiteFillColorRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteMainBackgroundRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteMainTitleRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomRes;

    /**
     * The number of background cloud sprites comes from the serialized array, not from the code.
     */
    @Serialize
    public Array<GDBObjectRefTyped<AtlasSpriteResource>> m_spriteBGCloudArray;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgScore;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSettingsRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnBackRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCurrency;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgPadlock;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgQuestionMark;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCoin;

    @Serialize
    public SettingsPageUIData m_settingsPageUIData;
    
    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnBuyKeyRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgUnlockKey;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteWhiteFillColorRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBGFillCloudTop;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBGFillCloudBottom;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBGFillCloudCenter;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteMainUpRes;

    @Serialize
    public CharSelectPageUIData m_charSelectPageUIData;


    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgSelectedCharSmallBg;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnMainDownRes;

}

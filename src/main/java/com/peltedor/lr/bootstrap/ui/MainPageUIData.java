/*
 * Serialized data for the main page's level selection: anchor positions, a list of world group
 * descriptions, and sprite references for the grid, buttons, cursor, icons and level states. Like
 * the other page classes it has no methods and is not a GDBObject; MainMenuUIData holds it in
 * m_mainPageUIData.
 */
package com.peltedor.lr.bootstrap.ui;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.resource.TextureResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * main screen UI data.
 */
@Transient
public class MainPageUIData {

    /**
     * Anchor positions are stored as plain Vector2 values in the data, not as resource references.
     */
    @Serialize
    public Array<Vector2> m_levelAnchors;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteLevelSelectionGridRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnLevelAnchorRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteCursorLevelAnchorRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteLevelNameBackgroundRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnPlayRes;

    /**
     * World groups are held as typed references to WorldGroupDesc entries, kept in array order.
     */
    @Serialize
    public Array<GDBObjectRefTyped<WorldGroupDesc>> m_worldGroupList;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgIconLockedRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgIconNewRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgTrophy;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgDiamRedOn;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgDiamBlueOn;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgDiamGoldOn;

    /**
     * The one texture reference here; every other image field in this class is an atlas sprite.
     */
    @Serialize
    public GDBObjectRefTyped<TextureResource> m_textureLevelBGSealedRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgIconSealedRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSealedRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnLockedRes;
}

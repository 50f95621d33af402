/*
 * Holds the resource references for the character select page: each serialized field is a
 * GDBObjectRefTyped naming an atlas sprite or nine-patch resource, and the class has no methods,
 * so code that reads it resolves the references itself. It is not a GDBObject; an instance sits
 * inside MainMenuUIData in its m_charSelectPageUIData field.
 */
package com.peltedor.lr.bootstrap.ui;

import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasNinePatchResource;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * Main menu: character select UI data
 */
@Transient
public class CharSelectPageUIData {

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnForwardRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteCharSelectBackgroundRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteCircleStrokeBackgroundRes;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomTypeChar;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomTypeTrail;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomTypeUp;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnCustomTypeDown;


    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCustomSealed;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCustomLocked;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgCustomTypeAnchorRes;


    /**
     * Up and down button states use nine-patch references, unlike the sprite references above.
     */
    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchBtnCharSelectUpRes;

    @Serialize
    public GDBObjectRefTyped<AtlasNinePatchResource> m_ninePatchBtnCharSelectDownRes;



}

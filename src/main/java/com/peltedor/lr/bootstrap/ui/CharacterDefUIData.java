/*
 * Pairs one character description with its animation resource; instances are stored in
 * CustomUIData.m_characterDefUIArray.
 */
package com.peltedor.lr.bootstrap.ui;

import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasAnimationResource;

import org.nustaq.serialization.annotations.Serialize;

public class CharacterDefUIData {
    @Serialize
    public GDBObjectRefTyped<CharacterDesc> m_characterDesc;

    @Serialize
    public GDBObjectRefTyped<AtlasAnimationResource> m_characterAnimationArray;
}

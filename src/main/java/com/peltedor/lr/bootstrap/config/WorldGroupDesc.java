/*
 * A serialized group of worlds that holds references to its worlds, a group index, locked and
 * unlocked main-menu background textures and a main-menu anchor position.
 */
package com.peltedor.lr.bootstrap.config;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.TextureResource;

import org.nustaq.serialization.annotations.Serialize;

public class WorldGroupDesc extends GDBObject {

    @Serialize private Array<GDBObjectRefTyped<WorldDesc>> m_worldList;
    @Serialize private int m_worldGroupIndex;

    @Serialize public GDBObjectRefTyped<TextureResource> m_textureBGLockedMainMenuUI;
    @Serialize public GDBObjectRefTyped<TextureResource> m_textureBGMainMenuUI;
    @Serialize public Vector2 m_anchorMainMenuUI;

    public WorldGroupDesc() {}

    /**
     * Returns the stored array itself and not a copy, so changes made by callers alter this
     * group's list.
     */
    public Array<GDBObjectRefTyped<WorldDesc>> getWorldList() {
        return m_worldList;
    }

    public int getWorldGroupIndex() {
        return m_worldGroupIndex;
    }
}

/*
 * A serialized description of one world: its pool group, owning world group, index, meta item,
 * score and currency reward factors, which skill buttons it uses, its file name, its short name
 * and a link to a previous world. The private fields are exposed through plain getters.
 */
package com.peltedor.lr.bootstrap.config;

import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.pool.PoolGroupDesc;

import org.nustaq.serialization.annotations.Serialize;

public class WorldDesc extends GDBObject {
    @Serialize public GDBObjectRefTyped<PoolGroupDesc> m_poolGroupDescRef;
    @Serialize public GDBObjectRefTyped<WorldGroupDesc> m_worldGroupDesc;
    @Serialize private int m_worldIndex;
    @Serialize public GDBObjectRefTyped<MetaItemDesc> m_metaItemDesc;
    /**
     * Both reward factors start at 1.0 when an instance is built through its constructor.
     */
    @Serialize public float m_scoreRewardFactor = 1.0f;
    @Serialize public float m_currencyRewardFactor = 1.0f;
    @Serialize private boolean m_useFlipSkillBtn;
    @Serialize private boolean m_useJumpSkillBtn;
    @Serialize private boolean m_useDashSkillBtn;
    @Serialize private boolean m_useChangeSizeSkillBtn;
    @Serialize private String m_worldFileName;
    @Serialize public String m_worldShortName;

    /**
     * Points at another WorldDesc, so worlds can be linked back one to another.
     */
    @Serialize public GDBObjectRefTyped<WorldDesc> m_previousWorldDesc;

    public WorldDesc() {}

    public int getWorldIndex() {
        return m_worldIndex;
    }

    public String getWorldFileName() {
        return m_worldFileName;
    }

    public boolean isFlipSkillBtnUsed() {
        return m_useFlipSkillBtn;
    }

    public boolean isJumpSkillBtnUsed() {
        return m_useJumpSkillBtn;
    }

    public boolean isDashSkillBtnUsed() {
        return m_useDashSkillBtn;
    }

    public boolean isChangeSizeSkillBtnUsed() {
        return m_useChangeSizeSkillBtn;
    }
}

/*
 * Serializable record of one entity placement: position, rotation, size, scale, an optional prefab
 * id and a list of data overrides. applyTo copies the transform onto an Entity and then runs each
 * override in array order, so each override sees the placed values.
 */
package com.peltedor.lr.entity.spawning;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Entity;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class EntitySpawningDesc {

    @Serialize
    public int m_entityId;
    @Serialize
    public float m_posX;
    @Serialize
    public float m_posY;
    @Serialize
    public float m_rot;
    @Serialize
    public String m_debugName;
    @Serialize
    public float m_width;
    @Serialize
    public float m_height;
    @Serialize
    public int m_prefabId;
    @Serialize
    public float m_scaleX = 1.0f;
    @Serialize
    public float m_scaleY = 1.0f;

    @Serialize
    public Array<DataOverride> m_dataOverrideArray;

    public boolean dirty;

    public int resolveId()
    {
        // A nonzero prefab id wins: prefab 12 with entity 5 yields 12, while prefab 0 with entity
        // 5 yields 5.
        return (m_prefabId != 0) ? m_prefabId : m_entityId;
    }

    public void applyTo(Entity entity)
    {
        entity.originX = m_posX;
        entity.originY = m_posY;

        entity.sizeX = m_width;
        entity.sizeY = m_height;
        entity.angle = m_rot;

        entity.scaleX = m_scaleX;
        entity.scaleY = m_scaleY;

        // A null override array, as when none was serialized, is skipped rather than iterated.
        if(m_dataOverrideArray != null)
        {
            Iterator iterator = m_dataOverrideArray.iterator();
            while (iterator.hasNext()) {
                ((DataOverride) iterator.next()).applyTo(entity);
            }
        }
    }

    public void clearDirty() {
        dirty = false;
    }

    public void resetDirty() {
        dirty = false;
    }
}

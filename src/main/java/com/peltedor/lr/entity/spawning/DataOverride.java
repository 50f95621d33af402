/*
 * Serializable per-entity override record that holds an integer flag set; its applyTo hook leaves
 * the entity unchanged.
 */
package com.peltedor.lr.entity.spawning;

import com.peltedor.lr.entity.Entity;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class DataOverride {

    @Serialize public int m_overridenDataFlags;


    public void applyTo(Entity entity)
    {

    }

}

/*
 * Holds the spawn descriptions for one horizontal slice of the world and the x range that slice
 * covers. setChunkIndex derives the range from a fixed 500-unit width, and the dirty helpers walk
 * every description in the array.
 */
package com.peltedor.lr.entity.spawning;

import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class WorldChunk {
    @Serialize
     private Array<EntitySpawningDesc> m_entitySpawningDescArray;
    @Serialize
    public float m_chunkXmin;
    @Serialize
    public float m_chunkXmax;

    public int chunkIndex;

    public WorldChunk() {
        m_entitySpawningDescArray = new Array<>();
    }

    public void dispose() {

        if(m_entitySpawningDescArray!= null) {
            m_entitySpawningDescArray.clear();
        }
        // After this the array is null, so getEntitySpawningDescs returns null and the dirty
        // helpers must not be called.
        m_entitySpawningDescArray = null;
    }

    public void setChunkIndex(int index)
    {
        this.chunkIndex = index;
        // Index 2 gives xmin 1000 and xmax 1500, so each chunk's max equals the next chunk's min.
        m_chunkXmin = index* 500.0f;
        m_chunkXmax = (index+1) * 500.0f;
    }

    public Array<EntitySpawningDesc> getEntitySpawningDescs()
    {
        return m_entitySpawningDescArray;
    }

    public int getChunkIndex() {
        return this.chunkIndex;
    }

    public void clearAllDirty()
    {
        Iterator iterator = m_entitySpawningDescArray.iterator();
        while (iterator.hasNext()) {
            ((EntitySpawningDesc) iterator.next()).clearDirty();
        }
    }

    public void resetAllDirty() {
        Iterator iterator = m_entitySpawningDescArray.iterator();
        while (iterator.hasNext()) {
            ((EntitySpawningDesc) iterator.next()).resetDirty();
        }
    }


}

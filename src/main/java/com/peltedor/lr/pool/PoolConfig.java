package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.peltedor.lr.gdb.GDBObject;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;

public class PoolConfig extends GDBObject {
	
	@Serialize
	private Array<PoolDesc> m_poolDescArray = null;

	private IntMap<PoolDesc> poolMap;
	
  
	/**
	 * Requires onFinishLoad to have run, because poolMap is null until then. An id the lookup does
	 * not find falls back to m_poolDescArray.get(0).
	 */
	public PoolDesc getPool(int id) {
		PoolDesc rc = poolMap.get(id);
		if (rc == null) {
			rc = m_poolDescArray.get(0);
		}
		
		return rc;
	}

	/**
	 * Builds the id lookup from the loaded array.
	 */
	@Override
    public void onFinishLoad(boolean isLaunchLoad) {
		
		// Create map
		poolMap = new IntMap<PoolDesc>(m_poolDescArray.size);
		Iterator<PoolDesc> iterator = m_poolDescArray.iterator();
		while (iterator.hasNext()) {
			PoolDesc poolDesc = iterator.next();
			poolMap.put(poolDesc.m_poolId, poolDesc);
		}
    }
}

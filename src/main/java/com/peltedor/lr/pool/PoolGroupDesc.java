/*
 * Groups pool descriptors; findPoolDesc scans them in order and returns the first whose m_poolId
 * matches. It returns null when the array is null or nothing matches.
 */
package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;

public class PoolGroupDesc extends GDBObject {
	
	@Serialize
	public Array<PoolDesc> m_poolDescArray;
	
	public PoolDesc findPoolDesc (int poolId) {
		
		Array<PoolDesc> poolDescArray = m_poolDescArray;
		if (poolDescArray != null) {
			Iterator<PoolDesc> iterator = poolDescArray.iterator();
			while (iterator.hasNext()) {
				PoolDesc poolDesc = iterator.next();
				if (poolDesc.m_poolId == poolId) {
					return poolDesc;
				}
			}
		}
		return null;
	}
}

package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.o;
import com.badlogic.gdx.utils.q;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class PoolDesc implements o.c {

	/**
	 * Default sizes, set before any loaded values are applied: initial 1, max 10.
	 */
	public PoolDesc() {
		m_maxSize = 10;
		m_initialSize = 1;
	}
	
	@Serialize
	public int m_poolId;

	@Serialize
	public int m_initialSize;

	@Serialize
	public int m_maxSize;

	@Override
	public void a(o json, q jsonData) {
		json.a(this, jsonData);
	}

}

/*
 * Holds one pool's id with its starting and maximum sizes, which stay 1 and 10 unless set. libGDX
 * Json reads and writes it field by field.
 */
package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class PoolDesc implements Json.Serializable {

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
	public void read(Json json, JsonValue jsonData) {
		json.readFields(this, jsonData);
	}

	@Override
	public void write(Json json) {
		json.writeFields(this);
	}

}

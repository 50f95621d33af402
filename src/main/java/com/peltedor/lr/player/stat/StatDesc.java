/*
 * Database-stored definition of one stat: its id, the behavior code that decides how values
 * combine, a default value, and flag bits that StatGroupInfo and StatManager test.
 */
package com.peltedor.lr.player.stat;

import com.peltedor.lr.gdb.GDBObject;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatDesc extends GDBObject{

	@Serialize
	public int m_statId;

	@Serialize
	public int m_statBehavior;

	@Serialize
	public float m_statDefaultValue;

	@Serialize
	public int m_statFlags = 1;

	public StatDesc() {
		super();
	}
}

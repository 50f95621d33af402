/*
 * Database object holding two lists of stat description references, one for the global group and
 * one for world-scoped groups; each apply method feeds its list into a target StatGroupInfo
 * through updateFromDescs.
 */
package com.peltedor.lr.player.stat;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;

import org.nustaq.serialization.annotations.Serialize;

public class StatConfig extends GDBObject{

	@Serialize
	private Array<GDBObjectRefTyped<StatDesc>> m_globalStatDescArray;

	@Serialize
	private Array<GDBObjectRefTyped<StatDesc>> m_worldStatDescArray;

	public void applyWorldStatDescs(StatGroupInfo target) {
		target.updateFromDescs(m_worldStatDescArray);
	}

	public void applyGlobalStatDescs(StatGroupInfo target) {
		target.updateFromDescs(m_globalStatDescArray);
	}
}

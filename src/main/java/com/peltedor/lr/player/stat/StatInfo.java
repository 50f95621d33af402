/*
 * Runtime state of one stat: description fields copied from a StatDesc, plus a description id, a
 * value and a time stamp. Only those last three are marked for serialization, so refreshDesc
 * rebuilds the rest by looking the description up in the database. combineValue applies the
 * behavior rule and stamps the time from Clock.started.
 */
package com.peltedor.lr.player.stat;

import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.utils.Clock;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatInfo {

	private int statId;
	private int statBehavior;
	private float defaultValue;
	private int statFlags;

	@Serialize
	private int m_statDescId;

	@Serialize
	private float m_statValue;

	@Serialize
	private long m_timeStamp;

	public StatInfo() {
		super();
	}

	public StatInfo(boolean loadDescData) {
		super();

	}

	public int getStatId() {
		return statId;
	}

	public void setStatValue(float val) {
		m_statValue = val;
		m_timeStamp = Clock.started.getTime();
	}

	public void loadFromDesc(StatDesc desc) {

		m_statDescId = desc.getId();
		statId = desc.m_statId;
		statBehavior = desc.m_statBehavior;
		statFlags = desc.m_statFlags;
		defaultValue = desc.m_statDefaultValue;
	}

	public void copyDescFrom(StatInfo source) {
		m_statDescId = source.m_statDescId;
		statId = source.statId;
		statBehavior = source.statBehavior;
		statFlags = source.statFlags;
		defaultValue = source.defaultValue;
	}


	/**
	 * keepsum adds the input; keepmax and keepmin keep the larger or smaller of the stored and
	 * incoming values. Any other behavior leaves the value unchanged but still updates the time
	 * stamp. Example: keepmin with 5 stored and 2 in gives 2.
	 */
	public float combineValue(float inValue) {
		if (statBehavior == StatIndexes.behaviorKeepsum) {
			m_statValue = m_statValue + inValue;
		}else if (statBehavior == StatIndexes.behaviorKeepmax) {
			m_statValue = Math.max(m_statValue, inValue);
		}else if (statBehavior == StatIndexes.behaviorKeepmin) {
			m_statValue = Math.min(m_statValue, inValue);
		}
		m_timeStamp = Clock.started.getTime();
		return m_statValue;
	}

	public int getStatBehavior() {
		return statBehavior;
	}

	/**
	 * Also copies the source's time stamp, so the copy keeps when the value was last set, not the
	 * current time.
	 */
	public void copyValueFrom(StatInfo source) {
		m_statValue = source.m_statValue;
		m_timeStamp = source.m_timeStamp;
	}

	public int getStatFlags() {
		return statFlags;
	}

	/**
	 * Looks up the description by its stored id in the shared database library and casts it to
	 * StatDesc.
	 */
	public StatDesc getStatDesc() {
		StatDesc desc = (StatDesc) GDBLibrary.instance.getObjectById(m_statDescId);
		if (desc != null) {
			return desc;
		}else {
			return null;
		}

	}

	public void refreshDesc() {
		StatDesc desc = getStatDesc();
		loadFromDesc(desc);
	}

	public float getStatValue() {
		return m_statValue;
	}


}

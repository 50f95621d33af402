/*
 * Holds one group of stat values tagged with a context id, and keeps two views of the same
 * StatInfo objects: the serialized array and a GrowArray lookup by stat id. Descriptions enter
 * through updateFromDescs or mergeFrom, which add any missing stat to both views. Values change
 * through applyValue, mergeValues or resetValues. Listeners exist only when the group was built
 * with hasListeners true. initialize reloads each stat's description and rebuilds the id lookup
 * from the array, so it must run before lookups on a group whose lookup is missing or stale.
 */
package com.peltedor.lr.player.stat;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.utils.container.GrowArray;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatGroupInfo{

	/**
	 * Callback for value changes; notifyListeners ignores the boolean it returns.
	 */
	public interface StatChangeListener {
		public boolean onStatChanged(int statId, float oldValue, float newValue);
	}

	@Serialize
	private int m_contextId;

	/**
	 * Unordered array with initial capacity 5; the same StatInfo objects are also reachable by id
	 * through statInfoById.
	 */
	@Serialize
	private Array<StatInfo> m_statInfoArray;

	//flags
	private int flags;


	/**
	 * Lookup from stat id to StatInfo, initially sized to StatIndexes.statMax; it is not marked
	 * for serialization, so initialize rebuilds it.
	 */
	private GrowArray<StatInfo> statInfoById;
	/**
	 * Null unless the group was built with hasListeners true; a SnapshotArray lets a listener be
	 * added or removed during notification without disturbing the loop.
	 */
	private SnapshotArray<StatChangeListener> listeners;

	public StatGroupInfo() {
		m_statInfoArray = new Array<StatInfo>(false, 5);
		statInfoById = new GrowArray<StatInfo>(StatIndexes.statMax);
	}

	public StatGroupInfo(int contextId, boolean hasListeners) {
		this();
		m_contextId = contextId;
		if (hasListeners) {
			listeners = new SnapshotArray<StatChangeListener>();
		}
	}


	/**
	 * begin returns a snapshot of the items and size is read once, so listeners added or removed
	 * inside a callback take effect only after end.
	 */
	private void notifyListeners(int statId, float oldValue, float newValue) {

		if (listeners != null && listeners.size != 0) {
			Object[] dat = listeners.begin();
			int size = listeners.size;
			for (int i=0;i<size;i++) {
				StatChangeListener l = (StatChangeListener) dat[i];
				l.onStatChanged(statId, oldValue, newValue);
			}
			listeners.end();
		}
	}



	/**
	 * Registers each array entry under its current stat id, overwriting whatever that slot held;
	 * ids not present in the array are left untouched.
	 */
	private void rebuildIndex() {

		if (m_statInfoArray != null && statInfoById != null) {
			for (Iterator<StatInfo> iter = m_statInfoArray.iterator(); iter.hasNext();) {
				StatInfo s = iter.next();
				statInfoById.set(s.getStatId(), s);
			}
		}
	}

	public void setContextId(int id) {
		m_contextId = id;
	}

	/**
	 * Combines value into the stat using that stat's behavior, and ignores unknown ids. Listeners
	 * are told even when the combined value equals the old one.
	 */
	public void applyValue(int statId, float value) {
		StatInfo info = statInfoById.get(statId);
		if (info != null) {
			float oldValue = info.getStatValue();
			float newValue = info.combineValue(value);
			notifyListeners(statId,oldValue, newValue);
		}
	}

	/**
	 * Ensures a StatInfo for each enabled description, matching existing ones by stat id, and
	 * reloads their description fields without touching current values. Null references and
	 * disabled descriptions are skipped, and no existing stat is ever removed.
	 */
	public void updateFromDescs(Array<GDBObjectRefTyped<StatDesc>> source) {

		m_statInfoArray.ensureCapacity(Math.max(m_statInfoArray.size, source.size));
		//for each stat desc, generate a statinfo
		for (Iterator<GDBObjectRefTyped<StatDesc>> iterator = source.iterator(); iterator.hasNext();) {
			GDBObjectRefTyped<StatDesc> statDescRef = iterator.next();

			StatDesc statDesc = statDescRef.getTypedObject();
			if (statDesc == null) {
				continue;
			}

			if ((statDesc.m_statFlags & StatIndexes.flagIsenabled) == 0) {
				//disabled, don't add.
				continue;
			}

			StatInfo info = statInfoById.get(statDesc.m_statId);
			if (info == null) {
				//no existing info for this stat, add
				info = new StatInfo(true);
				m_statInfoArray.add(info);
				statInfoById.set(statDesc.m_statId, info);
			}

			info.loadFromDesc(statDesc);

		}
	}

	/**
	 * Copies description data for every stat in source, creating any that are missing, and adopts
	 * source's context id. Unless valueResolution is setstrategySkipall, values and time stamps
	 * are copied too, and listeners hear only about values that actually changed. Under
	 * setstrategySkipall a newly created stat keeps its initial value.
	 */
	public void mergeFrom(StatGroupInfo source, int valueResolution) {
		m_contextId = source.m_contextId;

		m_statInfoArray.ensureCapacity(Math.max(m_statInfoArray.size, source.m_statInfoArray.size));

		for (Iterator<StatInfo> sourceIterator = source.m_statInfoArray.iterator(); sourceIterator.hasNext();) {
			StatInfo sourceInfo = sourceIterator.next();
			int statId = sourceInfo.getStatId();
			StatInfo destInfo = statInfoById.get(statId);
			if (destInfo == null) {
				destInfo = new StatInfo(true);
				m_statInfoArray.add(destInfo);
				statInfoById.set(statId, destInfo);
			}
			destInfo.copyDescFrom(sourceInfo);

			if (valueResolution != StatIndexes.setstrategySkipall) {
				float oldValue = destInfo.getStatValue();
				float newValue = sourceInfo.getStatValue();
				destInfo.copyValueFrom(sourceInfo);
				if (oldValue != newValue) {
					notifyListeners(statId,oldValue,newValue);
				}
			}
		}
	}

	/**
	 * Combines values only for stats this group already has; stats present only in source are
	 * never added. statBehavior 0 merges every shared stat, and any other value limits merging to
	 * stats with that behavior. Example: under keepmax, dest 3 and source 7 give 7, and with
	 * notify true a 3-to-7 notification.
	 */
	public void mergeValues(StatGroupInfo source, int statBehavior, boolean notify) {
		for (Iterator<StatInfo> destIterator = m_statInfoArray.iterator(); destIterator.hasNext();) {
			StatInfo destInfo = destIterator.next();
			StatInfo sourceInfo = source.getStatInfo(destInfo.getStatId());
			if (sourceInfo != null) {
				//stat exists in both groups, merge it.
				if (statBehavior == 0 || destInfo.getStatBehavior() == statBehavior) {
					//any behavior(0), if given specific behavior, make sure info matches that behavior
					float oldValue = destInfo.getStatValue();
					// The destination's own behavior decides how the source value combines.
					float newValue = destInfo.combineValue(sourceInfo.getStatValue());
					if (notify && oldValue != newValue) {
						notifyListeners(destInfo.getStatId(), oldValue, newValue);
					}
				}
			}
		}
	}

	public void mergeAllValues(StatGroupInfo source, boolean notify) {
		mergeValues(source, 0, notify);
	}

	public boolean isDirty() {
		return (flags & StatIndexes.flagIsdirty) != 0;
	}

	/**
	 * Returns false when the group was built without listener support; adding the same listener
	 * twice registers it twice.
	 */
	public boolean addListener(StatChangeListener listener) {
		if (this.listeners != null) {
			listeners.add(listener);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * An id with no stored stat reads as 0, which looks the same as a stat whose value is 0.
	 */
	public float getStatValue(int statId) {
		StatInfo info = statInfoById.get(statId);
		if (info != null) {
			return info.getStatValue();
		}else {
			return 0;
		}

	}

	/**
	 * commitLocalStats does nothing for the local group until this flag is set.
	 */
	public void setDirty() {
		this.flags = this.flags | StatIndexes.flagIsdirty;
	}

	public boolean removeListener(StatChangeListener listener) {
		if (this.listeners != null) {
			return listeners.removeValue(listener, true);
		}
		return false;
	}

	/**
	 * Checks hasIndex first, so an id outside the lookup's range yields null instead of being
	 * passed to get.
	 */
	public StatInfo getStatInfo(int statId) {
		if (statInfoById.hasIndex(statId)) {
			return statInfoById.get(statId);
		}else {
			return null;
		}

	}

	public void clearDirty() {
		this.flags = this.flags & ~StatIndexes.flagIsdirty;
	}

	public int getContextId() {
		return m_contextId;
	}

	public Array<StatInfo> getStatInfoArray() {
		return m_statInfoArray;
	}

	/**
	 * Groups are equal when their context ids match, which lets StatManager find a stored world
	 * group with Array.indexOf using a different instance.
	 */
	@Override
	public boolean equals(Object o) {

		if (o.getClass() != StatGroupInfo.class) {
			return false;
		}

		StatGroupInfo other = (StatGroupInfo) o;

		return m_contextId == other.m_contextId;
	}

	/**
	 * Description fields must be refreshed before rebuildIndex, because refreshDesc sets each
	 * stat's id from the database and the index keys on that id.
	 */
	public void initialize() {


		if (statInfoById == null) {
			statInfoById = new GrowArray<StatInfo>(StatIndexes.statMax);
		}

		for (Iterator<StatInfo> iterator = m_statInfoArray.iterator(); iterator.hasNext();) {
			StatInfo info = iterator.next();
			info.refreshDesc();
		}
		rebuildIndex();
	}

	/**
	 * Zeroes every value and stamps the time, without notifying listeners or changing the dirty
	 * flag.
	 */
	public void resetValues() {
		for (Iterator<StatInfo> iterator = m_statInfoArray.iterator(); iterator.hasNext();) {
			StatInfo info = iterator.next();
			info.setStatValue(0);
		}
	}

}

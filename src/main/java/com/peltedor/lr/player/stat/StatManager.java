/*
 * Owns one global stat group, one local group for the current session, and a list of world groups
 * keyed by context id. loadFromConfig builds groups from the database's StatConfig. readFrom and
 * writeTo move the global and world groups to and from a Savegame; the local group is not saved.
 * Changes reach the local group through applyStatChanges, and commitLocalStats folds them into the
 * global group and the world group for the local context, then saves player data. switchContext
 * moves the local group to a new context and pulls in that world group's values for keepmax stats.
 */
package com.peltedor.lr.player.stat;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.player.Savegame;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatManager{

	/**
	 * Any group id other than these two is treated as a world context id by the lookup and apply
	 * methods.
	 */
	public static int globalGroupId = 1;
	public static int localGroupId = 2;

	//stat groups

	private StatGroupInfo globalStats;

	//local player stats, committed to global and world stats.
	private StatGroupInfo localStats;

	//stats tied to a world context
	private Array<StatGroupInfo> worldStats;




	/**
	 * Returns 0 when no world group matches; the global and local branches expect their group to
	 * exist already.
	 */
	public float getStatValue(int statGroupId, int statId) {
		StatGroupInfo group = null;

		if (statGroupId == globalGroupId) {
			group = globalStats;
		}else if (statGroupId == localGroupId) {
			group = localStats;
		}else {
			for (Iterator<StatGroupInfo> iter = worldStats.iterator(); iter.hasNext();) {
				StatGroupInfo c = iter.next();
				if (c.getContextId() == statGroupId) {
					return c.getStatValue(statId);
				}
			}
			return 0;
		}

		return group.getStatValue(statId);

	}

	/**
	 * Does nothing if the database holds no StatConfig. The global group and the world list are
	 * kept if present, so values loaded from a save survive. The local group is replaced by a
	 * fresh, valueless one, and listeners on the old local group stay on that old object. Existing
	 * world groups get their descriptions refreshed.
	 */
	public void loadFromConfig() {

		//load descs from stat config data
		StatConfig config = GDBLibrary.instance.getFirstOfType(StatConfig.class);
		if (config != null) {

			//global
			if (globalStats == null) {
				globalStats = new StatGroupInfo(globalGroupId, true);
			}		
			config.applyGlobalStatDescs(globalStats);		

			//local
			localStats = new StatGroupInfo(localGroupId, true);
			config.applyWorldStatDescs(localStats);

			//worldstats
			if (worldStats == null) {
				worldStats = new Array<StatGroupInfo>(true, 3);
			}

			for (Iterator<StatGroupInfo> iter = worldStats.iterator(); iter.hasNext();) {
				config.applyWorldStatDescs(iter.next());
			}
		}

	}

	/**
	 * Reason 1 zeroes every local value. For other reasons, a stat is zeroed only when it is
	 * enabled and its flags opt in: 5 with flagResetFailretry, 4 with flagResetPauseretry, 6 with
	 * flagResetWinretry. Any other reason changes nothing.
	 */
	public void resetStats(int resetReason) {

		if (resetReason == 1) {
			//reset all local values
			localStats.resetValues();
		}else {

			for (Iterator<StatInfo> iterator = localStats.getStatInfoArray().iterator(); iterator.hasNext();) {
				StatInfo info = iterator.next();

				int statFlags = info.getStatFlags();
				if ((statFlags & StatIndexes.flagIsenabled) == 0) {
					//disabled, skip
				}else if (resetReason == 5 && (statFlags & StatIndexes.flagResetFailretry) != 0
						||
						(resetReason == 4 && (statFlags & StatIndexes.flagResetPauseretry) != 0)
						||
						(resetReason == 6 && (statFlags & StatIndexes.flagResetWinretry) != 0)
						) {
					info.setStatValue(0);
				}
			}
		}

	}

	/**
	 * Only the local branch sets the dirty flag that commitLocalStats checks. Every world group
	 * whose context id matches receives the value.
	 */
	public void applyStatValue(int contextId, int statId, float value) {
		if (contextId == globalGroupId) {
			globalStats.applyValue(statId, value);
		}else if (contextId == localGroupId) {
			localStats.applyValue(statId, value);
			localStats.setDirty();
		}else {
			for (Iterator<StatGroupInfo> iter = worldStats.iterator(); iter.hasNext();) {
				StatGroupInfo c = iter.next();
				if (c.getContextId() == contextId) {
					c.applyValue(statId, value);
				}
			}
		}
	}

	/**
	 * Applies each change in order to the single group named by contextId; a null or empty array
	 * does nothing.
	 */
	public void applyStatChanges(Array<StatChangeDesc> changeArray, int contextId) {

		//for each stat change
		if (changeArray != null && changeArray.size > 0) {

			for (Iterator<StatChangeDesc> iterator = changeArray.iterator(); iterator.hasNext();) {

				StatChangeDesc statChange = iterator.next();
				applyStatValue(contextId, statChange.m_statId, statChange.m_statChangeValue);
			}
		}
	}

	/**
	 * Hands the savegame the live group objects and leaves the local group out.
	 */
	public void writeTo(Savegame savegame) {
		savegame.m_globalStats = globalStats;
		savegame.m_worldStatsArray = worldStats;
	}

	/**
	 * Returns at once when the local group is clean. Global values are merged by each stat's
	 * behavior, without listener calls. For a nonzero context, the world group with the same
	 * context id, matched through equals, is found or created and merged the same way. Then local
	 * values are optionally zeroed, the dirty flag is cleared, and player data is saved.
	 */
	public void commitLocalStats(boolean resetLocalPlayer) {
		//send local stats back to global stats and world stats.
		if (!localStats.isDirty()) {

			return;
		}

		int contextId = localStats.getContextId();


		globalStats.mergeAllValues(localStats, false);

		if (contextId != 0 && worldStats != null) {

			//look for existing
			int index = worldStats.indexOf(localStats,false);
			StatGroupInfo c = null;
			if (index > -1) {
				c = worldStats.get(index);
			}

			if (c == null) {
				//no existing worldstats info, so create from current desc

				c = new StatGroupInfo(contextId, false);
				// Descriptions are copied without values, so the following merge starts from fresh
				// values instead of adding the local values twice under keepsum.
				c.mergeFrom(localStats, StatIndexes.setstrategySkipall);
				worldStats.add(c);
			}

			//merge values
			c.mergeAllValues(localStats, false);

		}
		if (resetLocalPlayer) {
			localStats.resetValues();
		}
		localStats.clearDirty();

		MainGame.instance.getPlayerData().save();

	}

	/**
	 * Only the global and local groups accept listeners; any other id returns false.
	 */
	public boolean addStatListener(int trackingGroupId, StatGroupInfo.StatChangeListener listener) {
		StatGroupInfo group = null;

		if (trackingGroupId == globalGroupId) {
			group = globalStats;
		}else if (trackingGroupId == localGroupId) {
			group = localStats;
		}else {
			return false;
		}

		return group.addListener(listener);
	}

	public StatGroupInfo getLocalStats() {
		return localStats;
	}

	/**
	 * Merges only stats with behaviorKeepmax, without notifications, and does not reset local
	 * values first. Example: a local 10 and a stored 14 for the new node leave 14.
	 */
	public void switchContext(int levelNode) {
		//set local stats
		localStats.setContextId(levelNode);
		//if has existing for level node, set values to max of this and that
		for (Iterator<StatGroupInfo> iterG = worldStats.iterator(); iterG.hasNext();) {
			StatGroupInfo cinfo = iterG.next();
			if (cinfo.getContextId() == levelNode) {
				localStats.mergeValues(cinfo, StatIndexes.behaviorKeepmax, false);
			}
		}
	}

	public void beforeRead(Savegame savegame) {


	}

	public boolean removeStatListener(int trackingGroupId, StatGroupInfo.StatChangeListener listener) {

		StatGroupInfo group = null;

		if (trackingGroupId == globalGroupId) {
			group = globalStats;
		}else if (trackingGroupId == localGroupId) {
			group = localStats;
		}else {
			return false;
		}

		return group.removeListener(listener);

	}

	/**
	 * Merges saved groups into the live ones with setstrategyForceall, so both descriptions and
	 * values come from the save; live stats missing from the save keep their current values. World
	 * groups are matched by context id and created when missing.
	 */
	public void readFrom(Savegame savegame) {
		if (savegame.m_globalStats != null) {

			if (globalStats == null) {
				globalStats = new StatGroupInfo(globalGroupId, true);
			}
			globalStats.mergeFrom(savegame.m_globalStats, StatIndexes.setstrategyForceall);

		}

		if (savegame.m_worldStatsArray != null) {

			if (worldStats == null) {
				worldStats = new Array<StatGroupInfo>(true, 3);
			}

			for (Iterator<StatGroupInfo> iter = savegame.m_worldStatsArray.iterator(); iter.hasNext();) {

				StatGroupInfo sourceStats = iter.next();

				int index = worldStats.indexOf(sourceStats,false);
				StatGroupInfo c = null;
				if (index > -1) {
					c = worldStats.get(index);
				}
				if (c == null) {
					//create new info for this context
					c = new StatGroupInfo(sourceStats.getContextId(), false);
					worldStats.add(c);
				}

				c.mergeFrom(sourceStats, StatIndexes.setstrategyForceall);
			}
		}

	}

	public void afterRead(Savegame savegame) {


	}

}

/*
 * Holds serialized unlock-tree id lists, one for characters and two for world branches, and
 * applies them to a MetaManager. applyUnlockTree picks the lists by the type of the item's
 * resolved user object. It then unlocks and completes every id that follows the item's id in each
 * list, tagging each change with the game-restore source.
 */
package com.peltedor.lr.player.meta;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.gdb.GDBObject;

import org.nustaq.serialization.annotations.Serialize;

public class MetaConfig extends GDBObject {
	@Serialize
	private Array<Integer> m_characterUnlockTreeIdArray;
	@Serialize
	private Array<Integer> m_worldUnlockTreeBranch1Array;
	@Serialize
	private Array<Integer> m_worldUnlockTreeBranch2Array;
	
	/**
	 * Walks the list in order; the first match sets the flag and is itself skipped, and each later
	 * id is unlocked and then completed. For [4, 7, 9] and id 7, only 9 changes; an id absent from
	 * the list changes nothing.
	 */
	private void lockSubsequentItems(MetaManager metaManager, Array<Integer> idArray, int metaItemId) {
		boolean isSubsequentItem = false;
		for (int idActive : idArray) {
			if (idActive == metaItemId) {
				isSubsequentItem = true;
				continue; 	// skip this element in tree
			}
			if (isSubsequentItem) {
				metaManager.unlockItem(idActive, MetaItemInfo.UNLOCK_SOURCE_GAMERESTORE);
				metaManager.completeItem(idActive, MetaItemInfo.UNLOCK_SOURCE_GAMERESTORE);
			}
		}
	}
		
	public void applyUnlockTree(MetaManager metaManager, MetaItemDesc metaItemDesc) {
		// An unset or unresolved reference ends the call with no change.
		if (metaItemDesc.m_userGDBObject == null ) return;
		if (!metaItemDesc.m_userGDBObject.isResolved()) return;
		
		int metaItemId = metaItemDesc.getId();
		
		GDBObject userGDBObject = metaItemDesc.m_userGDBObject.getObject();
		
		if (userGDBObject instanceof CharacterDesc) {
			if (m_characterUnlockTreeIdArray == null) return;
			lockSubsequentItems(metaManager, m_characterUnlockTreeIdArray, metaItemId);
		} else if (userGDBObject instanceof WorldDesc) {
			if (m_worldUnlockTreeBranch1Array != null) lockSubsequentItems(metaManager, m_worldUnlockTreeBranch1Array, metaItemId);
			if (m_worldUnlockTreeBranch2Array == null) return;
			lockSubsequentItems(metaManager, m_worldUnlockTreeBranch2Array, metaItemId);
		}
	}
	

	public Array<Integer> getCharacterUnlockTreeIdArray() {
		return m_characterUnlockTreeIdArray;
	}

	public Array<Integer> getWorldUnlockTreeBranch1Array() {
		return m_worldUnlockTreeBranch1Array;
	}
	
	public Array<Integer> getWorldUnlockTreeBranch2Array() {
		return m_worldUnlockTreeBranch2Array;
	}

}

package com.peltedor.lr.player.meta;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRef;
import com.peltedor.lr.player.stat.StatChangeDesc;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class MetaItemDesc extends GDBObject {

	/**
	 * used to define category of meta items
	 */
	public static enum MetaItemType {
		METAITEMTYPE_CONSUMABLE,
		METAITEMTYPE_ENTITLEMENT,
		METAITEMTYPE_SUBSCRIPTION
	}
	
	/**
	 * Holds a TYPE_ constant, which is a MetaItemType ordinal, so reordering the enum changes what
	 * stored values mean.
	 */
	@Serialize
	public int m_type = TYPE_ENTITLEMENT;
	public static final int TYPE_CONSUMABLE = MetaItemType.METAITEMTYPE_CONSUMABLE.ordinal();
	public static final int TYPE_ENTITLEMENT = MetaItemType.METAITEMTYPE_ENTITLEMENT.ordinal();
	public static final int TYPE_SUBSCRIPTION = MetaItemType.METAITEMTYPE_SUBSCRIPTION.ordinal();

	
	@Serialize
	public GDBObjectRef m_userGDBObject; // GDBObjectSpecialisation used by this meta item 
	
	@Serialize
	public int m_hashStoreId;
	@Serialize
	public		String m_storeId; // Actual appstore reference
	/**
	 * This is the starting state copied into a new MetaItemInfo, as one of the MetaItemInfo STATE_
	 * constants.
	 */
	@Serialize
	public 	int m_initState =  MetaItemInfo.STATE_SEALED;
	@Serialize
	public		String m_description;	 // Display description
	
	/**
	 * -1 means no game currency purchase. Any value from 0 up, including 0, counts as purchasable.
	 */
	@Serialize 
	public int m_gameCurrencyCost = -1;	// set value if game currency purchase is possible (does not mean it is the only purchase method).

	
	@Serialize
	public Array<Integer> m_metaItemRuleDependencies;	// Other items needed
	
	// used for immediat unlock / seal events
	@Serialize
	private Array<StatChangeDesc>	m_unlockStatsArray;
	@Serialize
	private Array<StatChangeDesc>	m_unsealStatsArray;
	@Serialize
	private MetaRuleGroup m_unlockMetaRuleGroup;
	@Serialize
	private MetaRuleGroup m_unsealMetaRuleGroup;
	
	// runtime instance data
	public MetaItemInfo info;	// Ref to user player instance data for this item
	

	public MetaItemDesc() {
	}

	@Override
	public void reset() {
		super.reset();
		// The link to player data is dropped here. It is set again when a MetaItemInfo is built
		// for this desc.
		info = null;
	}
	
	
	public Array<StatChangeDesc> getUnlockStatsArray() { return m_unlockStatsArray; }
	public Array<StatChangeDesc> getUnsealStatsArray() { return m_unsealStatsArray; }
	public MetaRuleGroup getUnlockMetaRuleGroup() { return m_unlockMetaRuleGroup; }
	public MetaRuleGroup getUnsealMetaRuleGroup() { return m_unsealMetaRuleGroup; }
	
	/**
	 * Null and empty both mean there is no store reference.
	 */
	public boolean hasStoreId() {
		return m_storeId != null && !m_storeId.isEmpty(); 
	}
	
	public boolean isGameCurrencyPurchasable() {
		return m_gameCurrencyCost > -1; 
	}

}

package com.peltedor.lr.player.meta;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBObjectRefTyped;

import java.util.Date;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * Per-player state of one meta item. It also listens to meta changes so it can re-evaluate its own
 * unseal and unlock rules.
 */
@Transient
public class MetaItemInfo implements MetaManager.MetaListener {

	/**
	 * used to get a convenient summary of current metaitem state
	 */
	public static enum MetaState {
		METASTATE_NONE,
		METASTATE_SEALED, 	// Item is sealed : still with "hidden" data and it cannot be purchased (normal case)
		METASTATE_LOCKED,	// Item can be purchased, but not displayed (normal case)
		METASTATE_OWNED		// Item is owned by user. considered as accessible for all game purposes (normal case)
	}
	
	/**
	 * These ordinals are serialized, so reordering MetaState changes the meaning of stored states.
	 */
	public static final int STATE_NONE = MetaState.METASTATE_NONE.ordinal();
	public static final int STATE_SEALED = MetaState.METASTATE_SEALED.ordinal();
	public static final int STATE_LOCKED = MetaState.METASTATE_LOCKED.ordinal();
	public static final int STATE_OWNED = MetaState.METASTATE_OWNED.ordinal();
	
	/**
	 * used to understand why a meta item was unlocked 
	 */
	public static enum UnlockSource {
		UNLOCKSOURCE_NONE,
		UNLOCKSOURCE_OWNEDBYDEFAULT, 	// Item already owned by default at startup
		UNLOCKSOURCE_STOREPURCHASE,		// Item is purchased from store
		UNLOCKSOURCE_GAMEPURCHASE,		// Item was purchased in game using game currency
		UNLOCKSOURCE_GAMEGIFT,
		UNLOCKSOURCE_GAMECOMPLETION,	// Item was unlocked automatically from game completion. 
		UNLOCKSOURCE_GAMERESTORE,       // Item was unlocked during restore point execution
		UNLOCKSOURCE_GAMECHEAT,			// Item was unlocked by a cheatcode.
		UNLOCKSOURCE_GAMECOUPON,		// Item was unlocked using a coupon
		UNLOCKSOURCE_GAMEPROMO			// Item was unlocked from a promo step
	}
	
	
	// info names formated as enum values
	public static String[] unlockSourceNames = new String[] { "NONE", "OWNEDBYDEFAULT", "STOREPURCHASE", "GAMEPURCHASE", 
		"GAMEGIFT", "GAMECOMPLETION", "GAMERESTORE", "GAMECHEAT", "GAMECOUPON", "GAMEPROMO" };
	/**
	 * Same ordinal rule as the states. The entries of unlockSourceNames follow UnlockSource order.
	 */
	public static final int UNLOCK_SOURCE_NONE = UnlockSource.UNLOCKSOURCE_NONE.ordinal();
	public static final int UNLOCK_SOURCE_OWNEDBYDEFAULT = UnlockSource.UNLOCKSOURCE_OWNEDBYDEFAULT.ordinal();
	public static final int UNLOCK_SOURCE_STOREPURCHASE = UnlockSource.UNLOCKSOURCE_STOREPURCHASE.ordinal();
	public static final int UNLOCK_SOURCE_GAMEPURCHASE = UnlockSource.UNLOCKSOURCE_GAMEPURCHASE.ordinal();
	public static final int UNLOCK_SOURCE_GAMECOMPLETION = UnlockSource.UNLOCKSOURCE_GAMECOMPLETION.ordinal();
	public static final int UNLOCK_SOURCE_GAMEGIFT = UnlockSource.UNLOCKSOURCE_GAMEGIFT.ordinal(); 
	public static final int UNLOCK_SOURCE_GAMERESTORE = UnlockSource.UNLOCKSOURCE_GAMERESTORE.ordinal();
	public static final int UNLOCK_SOURCE_GAMECHEAT = UnlockSource.UNLOCKSOURCE_GAMECHEAT.ordinal(); 
	public static final int UNLOCK_SOURCE_GAMECOUPON = UnlockSource.UNLOCKSOURCE_GAMECOUPON.ordinal();
	public static final int UNLOCK_SOURCE_GAMEPROMO = UnlockSource.UNLOCKSOURCE_GAMEPROMO.ordinal();

		
	/**
	 * Not serialized. It is rebuilt from m_metaItemDescId by restoreTransientState.
	 */
	public GDBObjectRefTyped<MetaItemDesc> itemDescRef; 
	@Serialize
	public int m_metaItemDescId;

	@Serialize
	public int m_itemState = STATE_SEALED;			// used to get metaitem state
	@Serialize
	public int m_awareItemState 			= STATE_SEALED;	// used to notify player user of item unlock actions : notification menu state machine uses this value to activate only once on sealed/locked -> unkown/owned state change events
	
	@Serialize
	public boolean m_isCompleted;
	@Serialize
	public int m_unlockUnlockedSource;				// <-- UnlockSource : used to understand why item is unlocked
	@Serialize
	public int m_unsealedUnlockSource;
	@Serialize
	public int m_completedUnlockSource;
	
	
	@Serialize 	// serialized form of dateUnlocked, in milliseconds (0 when not set)
	public long m_dateUnlockedData;
	/**
	 * Mirror of m_dateUnlockedData. It is null when the stored value is 0.
	 */
	public Date dateUnlocked;
	@Serialize 	// serialized form of dateUnsealed, in milliseconds (0 when not set)
	public long m_dateUnsealedData;
	public Date dateUnsealed;
	

	// no-arg constructor for deserialisation
	public MetaItemInfo() {
	}
	
	/**
	 * Links desc and info both ways. The aware state starts equal to the initial state, so no
	 * change is pending for notifications. Items that start owned record OWNEDBYDEFAULT as their
	 * source.
	 */
	public MetaItemInfo(MetaItemDesc metaItemDesc) {
		itemDescRef = new GDBObjectRefTyped<MetaItemDesc>(metaItemDesc);
		m_metaItemDescId = metaItemDesc.getId();
		metaItemDesc.info = this;
		m_itemState = metaItemDesc.m_initState; 
		m_awareItemState = m_itemState;
		
		if (m_itemState == STATE_OWNED) {
			m_unlockUnlockedSource = UNLOCK_SOURCE_OWNEDBYDEFAULT;
		}
	}
	

	/**
	 * Rebuilds the fields that are not serialized. It must run after deserialisation and after
	 * syncFrom copies raw data. A date of 0 maps to null.
	 */
	private void restoreTransientState() {
		itemDescRef = new GDBObjectRefTyped<MetaItemDesc>(m_metaItemDescId);
		dateUnlocked = m_dateUnlockedData == 0 ? null : new Date(m_dateUnlockedData);
		dateUnsealed = m_dateUnsealedData == 0 ? null : new Date(m_dateUnsealedData);
	}
	
	/**
	 * Only sealed or locked items are evaluated. Owned items, and items with no rule group for
	 * their current state, are left alone. A TRUE result goes through the player meta manager
	 * instead of setting m_itemState here. IGNORE and FALSE leave the state as it is.
	 */
	private void updateRuleDependentUnlocks() {
		// Conditional unlock / unseal : apply conditionnal unlocks settings 
		// evaluate rules based on current meta states
		MetaItemDesc metaItemDesc = getMetaItemDesc();
		
		if (m_itemState == STATE_SEALED) {
	    	MetaRuleGroup unsealMetaRuleGroup = metaItemDesc.getUnsealMetaRuleGroup();
	    	if (unsealMetaRuleGroup == null) return;
	    	int result = unsealMetaRuleGroup.evaluate();
	    	if (result == MetaRule.RESULT_TRUE) {
	    		MainGame.instance.getPlayerMeta().unsealItem(metaItemDesc.getId(), UNLOCK_SOURCE_GAMECOMPLETION);
	    	}
		} else if (m_itemState == STATE_LOCKED) {
			MetaRuleGroup unlockMetaRuleGroup = metaItemDesc.getUnlockMetaRuleGroup();
			if (unlockMetaRuleGroup == null) return;
			int result = unlockMetaRuleGroup.evaluate();
			if (result == MetaRule.RESULT_TRUE) {
				MainGame.instance.getPlayerMeta().unlockItem(metaItemDesc.getId(), UNLOCK_SOURCE_GAMECOMPLETION);
			}
		}
	}

	public void onLoad() {
		restoreTransientState();
	}
	

	@Override
	public void onItemUpdated(int metaItemId, int oldState, int newState) {
		updateRuleDependentUnlocks();
	}

	/**
	 * Updates data from source, when ids matches.
	 * callbacks are used to synchronise with local player meta instance
	 * 
	 * @param playerMeta
	 * @param sourceInfo
	 * @return true if synchronisation was successful : item ids matched
	 */
	public boolean syncFrom(MetaManager playerMeta, MetaItemInfo sourceInfo) {
		// Different ids leave this info unchanged.
		if(m_metaItemDescId != sourceInfo.m_metaItemDescId) return false;
		
		// The old state is kept to decide whether listeners fire.
		int oldState = m_itemState;
		
		// sync state
		m_itemState = sourceInfo.m_itemState;
		m_dateUnsealedData = sourceInfo.m_dateUnsealedData;
		m_dateUnlockedData = sourceInfo.m_dateUnlockedData;
		m_unlockUnlockedSource = sourceInfo.m_unlockUnlockedSource;
		m_unsealedUnlockSource = sourceInfo.m_unsealedUnlockSource;
		m_completedUnlockSource = sourceInfo.m_completedUnlockSource;
		
		m_isCompleted = sourceInfo.m_isCompleted;
		m_awareItemState = sourceInfo.m_awareItemState;
		
		// Dates were copied as raw milliseconds, so the Date fields must be rebuilt here.
		restoreTransientState();
		
		// fire callbacks only if synchronised item state has changed
		if (oldState != m_itemState) {
			// Listeners fire only when the state changed. A change to completion or dates alone
			// fires nothing. They fire twice: once for listeners keyed by this item's id and once
			// for global ones.
			playerMeta.notifyListeners(m_metaItemDescId, m_metaItemDescId, oldState, m_itemState);
			playerMeta.notifyListeners(MetaManager.globalListenerKey, m_metaItemDescId, oldState, m_itemState);
		}

		return true;
	}

	@Override
	public void onItemCompleted(int metaItemId) {
		updateRuleDependentUnlocks();
	}

	
	// === Shortcut accessors
	public MetaItemDesc getMetaItemDesc() {
		// Null only for an info built with the no-arg constructor before onLoad.
		return (itemDescRef == null) ? null : itemDescRef.getTypedObject();
	}
	
	public int getMetaItemDescId() {
		// Returns 0 until itemDescRef is set, even when m_metaItemDescId was deserialized. equals
		// compares these values, so every info reports id 0 before onLoad.
		return (itemDescRef == null) ? 0 : m_metaItemDescId;
	}

	public boolean isOwned() {
		return m_itemState == STATE_OWNED;
	}

	@Override
	public boolean equals(Object o) {
		// Requires an exact class match, so subclasses never compare equal.
		if (o.getClass() != MetaItemInfo.class) return false;
		MetaItemInfo other = (MetaItemInfo) o;
		return (getMetaItemDescId() == other.getMetaItemDescId());
	}

}

/*
 * Rule that checks the runtime info of one target meta item, reached through its description, and
 * returns only RESULT_TRUE or RESULT_FALSE. A missing target or info gives false.
 */
package com.peltedor.lr.player.meta;

import com.peltedor.lr.gdb.GDBObjectRefTyped;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class MetaItemStateMetaRule implements MetaRule {

	// Target
	@Serialize
	public GDBObjectRefTyped<MetaItemDesc> m_metaItemDesc; 
	
	// Required values
	@Serialize
	public int m_requiredState;
	@Serialize
	public boolean m_requiredIsCompleted;
	
	@Override
	public int evaluate() {
		MetaItemDesc itemDesc = (m_metaItemDesc != null) ? m_metaItemDesc.getTypedObject() : null;
		MetaItemInfo info = (itemDesc != null) ? itemDesc.info : null;
		if (info == null) return RESULT_FALSE;
		
		
		// A required state other than STATE_NONE compares states only; with STATE_NONE the
		// completion flag is tested instead.
		if (m_requiredState != MetaItemInfo.STATE_NONE) {

			if (m_requiredState == info.m_itemState) return RESULT_TRUE;
			
		} else {

			if (m_requiredIsCompleted && info.m_isCompleted)  return RESULT_TRUE;
		}
		
		return RESULT_FALSE;
	}

}

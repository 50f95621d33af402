/*
 * Serialized record of one stat change: which stat, the amount to apply, and a tag id.
 */
package com.peltedor.lr.player.stat;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatChangeDesc {
	@Serialize
	public int m_statId;

	@Serialize
	public float m_statChangeValue;

	@Serialize
	public int m_tagId;


}

/*
 * A serialized record of integer ids for the colors and for the tube, corner tube, platform and
 * jello tags. Other code reads these ids directly from the public fields.
 */
package com.peltedor.lr.bootstrap.config;

import com.peltedor.lr.gdb.GDBObject;

import org.nustaq.serialization.annotations.Serialize;

public class TagConfig extends GDBObject
{
	@Serialize public int m_colorRedId;
	@Serialize public int m_colorBlueId;
	@Serialize public int m_colorYellowId;
	@Serialize public int m_colorGreenId;
	@Serialize public int m_colorOrangeId;
	@Serialize public int m_isInTubeTagId;
	@Serialize public int m_isOverTubeTagId;
	@Serialize public int m_cornerTubeId;
	@Serialize public int m_platformId;
	@Serialize public int m_isJelloTagId;
	@Serialize public int m_jelloBlueTagId;
	@Serialize public int m_jelloRedTagId;

	/**
	 * Leaves every id at zero until deserialization fills it in.
	 */
	public TagConfig() {}
}

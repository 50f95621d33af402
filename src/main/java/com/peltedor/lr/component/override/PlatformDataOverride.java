/*
 * Overrides the normal ground position of an entity's IGPlatformComponent and can mark the
 * platform as a slope.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.component.ingredient.IGPlatformComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class PlatformDataOverride extends DataOverride
{
	@Serialize public float m_normalGroundPos;
	
	@Override
	public void applyTo(Entity entity)
	{
		if ( m_overridenDataFlags == 0 )
			return;
		
		IGPlatformComponent platformComp = entity.getComponent(IGPlatformComponent.class);
		if ( platformComp == null )
			return;
		
		if ( (m_overridenDataFlags & 1) != 0 )
			platformComp.m_normalGroundPos = m_normalGroundPos;
		// Bit 2 only sets the slope flag to true; with no serialized value behind it, an override
		// cannot turn it off.
		if ( (m_overridenDataFlags & 2) != 0 )
			platformComp.m_isSlopePlatform = true;
	}
	
}

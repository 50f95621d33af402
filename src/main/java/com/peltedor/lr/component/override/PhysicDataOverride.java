/*
 * Adjusts an entity's PhysicComponent from serialized data. Bits of m_overridenDataFlags choose
 * which physics flag bits change and whether the scale is copied.
 */
package com.peltedor.lr.component.override;

import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class PhysicDataOverride extends DataOverride
{
	@Serialize private int m_physFlags;
	@Serialize private Vector2 m_scale;

	@Override
	public void applyTo(Entity entity)
	{
		if ( m_overridenDataFlags == 0 )
			return;
		
		PhysicComponent physComp = entity.getComponent(PhysicComponent.class);
		if ( physComp == null )
			return;
		
		if ( (m_overridenDataFlags & 1) != 0 )
		{
			// Bit 1 takes only the ENABLED_FLAG bit from the serialized m_physFlags and sets or
			// clears it on the component; its other bits are ignored.
			physComp.m_physFlags = ( (m_physFlags & PhysicComponent.ENABLED_FLAG) != 0 ) ? (physComp.m_physFlags | PhysicComponent.ENABLED_FLAG) : (physComp.m_physFlags & ~PhysicComponent.ENABLED_FLAG);
		}
		if ( (m_overridenDataFlags & 2) != 0 )
		{
			// Bits 2, 4, 0x10 and 0x20 can only add their physics flag, never clear one the
			// component already has.
			physComp.m_physFlags = ( physComp.m_physFlags | PhysicComponent.SKIP_STOP_COLLIDE_FLAG );
		}
		if ( (m_overridenDataFlags & 4) != 0 )
		{
			physComp.m_physFlags = ( physComp.m_physFlags | PhysicComponent.SKIP_START_COLLIDE_FLAG );
		}
		if ( (m_overridenDataFlags & 8) != 0 )
		{
			// The scale is copied into a Vector2 owned by the component, so later changes to it
			// leave this override's m_scale untouched.
			if ( physComp.m_scale == null )
				physComp.m_scale = new Vector2(m_scale);
			else
				physComp.m_scale.set(m_scale);
		}
		if ( (m_overridenDataFlags & 0x10) != 0 )
		{
			physComp.m_physFlags = ( physComp.m_physFlags | PhysicComponent.IGNORE_TRANSFORM_ROT_FLAG );
		}
		if ( (m_overridenDataFlags & 0x20) != 0 )
		{
			physComp.m_physFlags = ( physComp.m_physFlags | PhysicComponent.DISABLE_AFTER_START_COLLIDE_FLAG );
		}
	}
	
}

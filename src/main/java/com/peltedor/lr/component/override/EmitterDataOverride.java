/*
 * Copies selected emitter timing values onto an entity's IGEmitterComponent; each bit of the
 * inherited m_overridenDataFlags mask chooses one field.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.component.ingredient.IGEmitterComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class EmitterDataOverride extends DataOverride
{
	@Serialize private float m_startDelay;
	@Serialize private float m_activationPeriod;
	
	@Override
	public void applyTo(Entity entity)
	{
		// A zero mask overrides nothing, so the component lookup is skipped.
		if ( m_overridenDataFlags == 0 )
			return;
		
		IGEmitterComponent emitterComp = entity.getComponent(IGEmitterComponent.class);
		if ( emitterComp == null )
			return;
		
		// Bit 1 copies the start delay and bit 2 the activation period, independently.
		if ( (m_overridenDataFlags & 1) != 0 )
		{
			emitterComp.m_startDelay = m_startDelay;
		}
		if ( (m_overridenDataFlags & 2) != 0 )
		{
			emitterComp.m_activationPeriod = m_activationPeriod;
		}
	}
}

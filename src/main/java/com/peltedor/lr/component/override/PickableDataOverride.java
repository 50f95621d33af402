/*
 * Overrides the state of an entity's IGPickableComponent and can mark it as needing the player in
 * the tube.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.component.ingredient.IGPickableComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class PickableDataOverride extends DataOverride
{
	@Serialize private int m_state = -1;

	@Override
	public void applyTo(Entity entity)
	{
		if ( m_overridenDataFlags == 0 )
			return;
		
		IGPickableComponent pickableComp = entity.getComponent(IGPickableComponent.class);
		if ( pickableComp == null )
			return;
		
		if ( (m_overridenDataFlags & 1) != 0 )
			pickableComp.m_state = m_state;
		// This bit can only turn the requirement on; when it is unset, the component's value stays
		// as it was.
		if ( (m_overridenDataFlags & 2) != 0 )
			pickableComp.m_playerInTubeRequired = true;
	}
	
}

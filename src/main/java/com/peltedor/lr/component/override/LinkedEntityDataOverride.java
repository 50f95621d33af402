/*
 * Replaces the linked entity id list of an entity's LinkedEntityComponent with the serialized ids.
 */
package com.peltedor.lr.component.override;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class LinkedEntityDataOverride extends DataOverride
{
	@Serialize public Array<Integer> m_linkedEntityIds;
	
	@Override
	public void applyTo(Entity entity)
	{
		// m_overridenDataFlags is not read here, so the ids are applied whenever the component
		// exists.
		LinkedEntityComponent linkedEntComp = entity.getComponent(LinkedEntityComponent.class);
		if ( linkedEntComp == null )
			return;
		
		// Replace the component's linked ids with the overridden ones
		if ( linkedEntComp.m_linkedEntityIds != null )
		{
			// The component keeps its own Array, which is emptied and refilled with the override's
			// ids; a null list on the component stays null.
			linkedEntComp.m_linkedEntityIds.setSize(m_linkedEntityIds.size);
			linkedEntComp.m_linkedEntityIds.clear();
			linkedEntComp.m_linkedEntityIds.addAll(m_linkedEntityIds);
		}
	}
	
}

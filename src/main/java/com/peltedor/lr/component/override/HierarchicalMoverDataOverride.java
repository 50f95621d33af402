/*
 * Overrides per-instance settings of an entity's IGHierarchicalMoverComponent. Each set bit in
 * m_overridenDataFlags copies the matching serialized field onto the component, and each unset bit
 * leaves the component's own value.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.component.ingredient.IGHierarchicalMoverComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class HierarchicalMoverDataOverride extends DataOverride
{
	@Serialize private int m_moveBehavior;
	@Serialize private float m_rotationLenght;
	@Serialize private float m_startDistance;
	@Serialize private float m_startRotation;
	@Serialize private float m_rotationSpeed;
	@Serialize private float m_startDelay;
	@Serialize private float m_rotationRange;
	@Serialize private int m_numOfLines;
	
	@Override
	public void applyTo(Entity entity)
	{
		// An empty mask returns before the component lookup.
		if ( m_overridenDataFlags == 0 )
			return;
		
		IGHierarchicalMoverComponent comp = entity.getComponent(IGHierarchicalMoverComponent.class);
		if ( comp == null )
			return;
		
		// Each test is independent, so any combination applies; for example, a mask of 0x5 copies
		// only m_moveBehavior and m_startDistance.
		if ( (m_overridenDataFlags & 1) != 0 )
			comp.m_moveBehavior = m_moveBehavior;
		if ( (m_overridenDataFlags & 2) != 0 )
			comp.m_rotationLenght = m_rotationLenght;
		if ( (m_overridenDataFlags & 4) != 0 )
			comp.m_startDistance = m_startDistance;
		if ( (m_overridenDataFlags & 8) != 0 )
			comp.m_startRotation = m_startRotation;
		if ( (m_overridenDataFlags & 0x10) != 0 )
			comp.m_rotationSpeed = m_rotationSpeed;
		// The bit values are not contiguous: start delay uses 0x40 and rotation range uses 0x100,
		// so a mask must follow this exact layout.
		if ( (m_overridenDataFlags & 0x40) != 0 )
			comp.m_startDelay = m_startDelay;
		if ( (m_overridenDataFlags & 0x100) != 0 )
			comp.m_rotationRange = m_rotationRange;
		if ( (m_overridenDataFlags & 0x200) != 0 )
			comp.m_numOfLines = m_numOfLines;
	}

}

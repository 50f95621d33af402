/*
 * Applies per-instance overrides to an entity's IGRelativeMovementComponent, covering translation
 * steps, rotation steps, looping, direction, start delay and initial translation ratio. Each bit
 * of m_overridenDataFlags gates one field copy, and an unset bit keeps the component's existing
 * value.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.component.ingredient.IGRelativeMovementComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class RelativeMovementDataOverride extends DataOverride
{
	/**
	 * Copied under bit 0x800, out of sequence with the other translation bits, 1 to 8.
	 */
	@Serialize private int m_transExtraOptionFlags;
	
	@Serialize private int m_transBehavior;
	@Serialize private float m_transStepDistance;
	@Serialize private float m_transStepDuration;
	@Serialize private float m_transBetweenStepDuration;
	
	/**
	 * Copied under 0x1000, the highest bit tested here.
	 */
	@Serialize private float m_transInitRatio;
	
	@Serialize private int m_rotBehavior;
	@Serialize private float m_rotStepAngle;
	@Serialize private float m_rotStepDuration;
	@Serialize private float m_rotBetweenStepDuration;
	
	@Serialize private int m_numLoops;
	@Serialize private int m_dirType;
	@Serialize private float m_startDelay;
	
	@Override
	public void applyTo(Entity ent)
	{
		if ( m_overridenDataFlags == 0 )
			return;
		
		IGRelativeMovementComponent relMoveComp = ent.getComponent(IGRelativeMovementComponent.class);
		if ( relMoveComp == null )
			return;
		
		// Bits 1, 2, 4 and 8 cover translation behaviour, step distance, step duration and pause;
		// for example, a mask of 0x803 copies m_transBehavior, the step distance and the extra
		// option flags.
		if ( (m_overridenDataFlags & 1) != 0 )
			relMoveComp.m_transBehavior = m_transBehavior;
		// Field names differ here: m_transStepDistance is stored in the component's
		// m_stepTransDistance.
		if ( (m_overridenDataFlags & 2) != 0 )
			relMoveComp.m_stepTransDistance = m_transStepDistance;
		if ( (m_overridenDataFlags & 4) != 0 )
			relMoveComp.m_transStepDuration = m_transStepDuration;
		if ( (m_overridenDataFlags & 8) != 0 )
			relMoveComp.m_transBetweenStepDuration = m_transBetweenStepDuration;
		if ( (m_overridenDataFlags & 0x800) != 0 )
			relMoveComp.m_transExtraOptionFlags = m_transExtraOptionFlags;
		
		// Bits 0x10 to 0x80 handle rotation the same way, with m_rotStepAngle stored in
		// m_stepRotationAngle.
		if ( (m_overridenDataFlags & 0x10) != 0 )
			relMoveComp.m_rotBehavior = m_rotBehavior;
		if ( (m_overridenDataFlags & 0x20) != 0 )
			relMoveComp.m_stepRotationAngle = m_rotStepAngle;
		if ( (m_overridenDataFlags & 0x40) != 0 )
			relMoveComp.m_rotStepDuration = m_rotStepDuration;
		if ( (m_overridenDataFlags & 0x80) != 0 )
			relMoveComp.m_rotBetweenStepDuration = m_rotBetweenStepDuration;
		
		// Bits 0x100, 0x200 and 0x400 set the loop count, direction type and start delay.
		if ( (m_overridenDataFlags & 0x100) != 0 )
			relMoveComp.m_numLoops = m_numLoops;
		if ( (m_overridenDataFlags & 0x200) != 0 )
			relMoveComp.m_dirType = m_dirType;
		if ( (m_overridenDataFlags & 0x400) != 0 )
			relMoveComp.m_startDelay = m_startDelay;
		
		if ( (m_overridenDataFlags & 0x1000) != 0 )
			relMoveComp.m_transInitRatio = m_transInitRatio;
	}
}

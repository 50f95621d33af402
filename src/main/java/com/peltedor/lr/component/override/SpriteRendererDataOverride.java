/*
 * Overrides how an entity's SpriteRendererComponent draws it: sprite resource, visibility, tint,
 * alpha and layer order, each gated by one bit of m_overridenDataFlags.
 */
package com.peltedor.lr.component.override;

import com.badlogic.gdx.graphics.Color;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;

public class SpriteRendererDataOverride extends DataOverride
{
	@Serialize private GDBObjectRefTyped<AtlasSpriteResource> m_spriteResource;
	@Serialize private Color m_tint;
	@Serialize private float m_alpha;
	@Serialize private int m_orderInLayer;
	
	@Override
	public void applyTo(Entity entity)
	{
		if ( m_overridenDataFlags == 0 )
			return;
		
		SpriteRendererComponent spriteRendereComp = entity.getComponent(SpriteRendererComponent.class);
		if ( spriteRendereComp == null )
			return;
		
		if ( (m_overridenDataFlags & 1) != 0 )
		{
			spriteRendereComp.setSpriteResource(m_spriteResource);
		}
		if ( (m_overridenDataFlags & 2) != 0 )
		{
			// Bit 2 clears the entity's VISIBLE_MASK flag rather than changing the renderer, so it
			// can hide an entity but not show one.
			entity.setFlag(false, Entity.VISIBLE_MASK);
		}
		if ( (m_overridenDataFlags & 4) != 0)
		{
			// The tint is copied into the component's existing Color object.
			spriteRendereComp.m_tint.set(m_tint);
		}
		if ( (m_overridenDataFlags & 8) != 0)
		{
			// Alpha is applied after the tint, so when bits 4 and 8 are both set, m_alpha replaces
			// the alpha taken from m_tint.
			spriteRendereComp.m_tint.a = m_alpha;
		}
		if ( (m_overridenDataFlags & 0x10) != 0)
		{
			spriteRendereComp.m_orderInLayer = m_orderInLayer;
		}
	}
	
}

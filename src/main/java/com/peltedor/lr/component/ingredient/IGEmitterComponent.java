/*
 * Spawns copies of a prefab from this entity on a timer. A non-negative m_startDelay starts the
 * timer on entering the world; otherwise the emitter waits for an ActivationEvent, such as one
 * from IGActivationComponent, to join the update system. Each time the timer reaches zero, update
 * builds the spawn transform from the entity's own transform plus an optional local rotation,
 * offset and size. It then spawns the prefab and restarts the timer with m_activationPeriod.
 * Emitting continues until onLeaveWorld resets the timer and leaves the update system.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.EntityEditorPrefab;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class IGEmitterComponent extends Component implements PhysicListener
{

	@Serialize
	private GDBObjectRefTyped<EntityEditorPrefab> m_spawnedPrefabRef;
	@Serialize
	public float m_activationPeriod;
	@Serialize
	public float m_startDelay;
	
	@Serialize
	protected Vector2 m_spawningSize;
	
	@Serialize
	protected Vector2 m_spawningLocalPos;
	@Serialize
	protected float m_spawningLocalRot;	

	protected float timer;
	
	@Override
	public void onEnterWorld(World world)
	{
		float startDelay = m_startDelay;
		if (startDelay >= 0)
		{
			timer = startDelay;
			registerSystem();
		}	
	}
	
	@Override
	public void onEvent(ComponentEvent event)
	{
		if (event == null || !(event instanceof IGActivationComponent.ActivationEvent))
			return;
		
		// The timer is not touched; after a fresh start or onLeaveWorld it is 0, so the first
		// spawn happens on the next update.
		registerSystem();
	}
	
	@Override
	public void update(float deltaTime)
	{
		// Clamping at 0 means a long frame causes one spawn, not several; a period of 0 spawns on
		// every update.
		timer = Math.max(0, timer - deltaTime);
		if (timer <= 0)
		{
			// Without a prefab, the timer still restarts, so the emitter idles through its
			// periods.
			if (m_spawnedPrefabRef != null)
			{				
				EntitySpawningDesc desc = entity.world.getSpawningDesc();
				desc.m_posX = entity.originX;
				desc.m_posY = entity.originY;
				desc.m_width = entity.sizeX;
				desc.m_height = entity.sizeY;
				desc.m_rot = entity.angle;
				desc.m_scaleX = entity.scaleX;
				desc.m_scaleY = entity.scaleY;
				
				// The local rotation is added before the offset is rotated, so the offset turns
				// with it.
				if (m_spawningLocalRot != 0)
					desc.m_rot += m_spawningLocalRot;
				
				if (m_spawningLocalPos != null)
				{
					// Example: entity angle 0, local rotation 90 and offset (5, 0) give rotX (0,
					// 5) and rotY (0, 0), moving the spawn point by 5 along y; entity scale does
					// not affect the offset.
					Vector2 rotX = Globals.tempVec1.set(MathUtils.cosDeg(desc.m_rot), MathUtils.sinDeg(desc.m_rot));
					Vector2 rotY = Globals.tempVec2.set(-rotX.y, rotX.x);
					rotX.scl(m_spawningLocalPos.x);
					rotY.scl(m_spawningLocalPos.y);
					desc.m_posX += rotX.x + rotY.x;
					desc.m_posY += rotX.y + rotY.y;					
				}
				
				if (m_spawningSize != null)
				{
					// A configured size replaces the entity's size.
					desc.m_width = m_spawningSize.x;
					desc.m_height = m_spawningSize.y;
				}
				
				// The descriptor came from the world and is filled in place before this spawn.
				entity.world.spawnPrefab(m_spawnedPrefabRef.getObjectId(), entity);				
			}
			timer = m_activationPeriod;
		}	
	}
	
	@Override
	public void onComponentAdded(Component component)
	{
		IGEmitterComponent otherEC = (IGEmitterComponent)component;
		otherEC.m_activationPeriod = m_activationPeriod;
		otherEC.m_startDelay = m_startDelay;
		otherEC.m_spawningLocalRot = m_spawningLocalRot;
		// The prefab reference is copied through copy or copyFrom rather than shared with the
		// other component.
		if (m_spawnedPrefabRef != null)
		{
			if (otherEC.m_spawnedPrefabRef == null)
				otherEC.m_spawnedPrefabRef = m_spawnedPrefabRef.copy();
			else
				otherEC.m_spawnedPrefabRef.copyFrom(m_spawnedPrefabRef);
		}
		
		if (m_spawningLocalPos != null)
		{
			if (otherEC.m_spawningLocalPos == null)
				otherEC.m_spawningLocalPos = new Vector2(m_spawningLocalPos);
			otherEC.m_spawningLocalPos.set(m_spawningLocalPos);
		}
		
		if (m_spawningSize != null)
		{
			if (otherEC.m_spawningSize == null)
				otherEC.m_spawningSize = new Vector2(m_spawningSize);
			otherEC.m_spawningSize.set(m_spawningSize);
		}
	}
	
	@Override
	public void onBodyAdded(PhysicComponent physicComp, boolean noOtherContacts)
	{
	}
	
	@Override
	public void onDispose()
	{
		super.onDispose();
		
		m_spawnedPrefabRef = null;
		m_spawningSize = null;
		m_spawningLocalPos = null;
	}
	
	@Override
	public void onLeaveWorld(World world)
	{
		timer = 0;
		unregisterSystem();
	}

	@Override
	public void onBodyRemoved(PhysicComponent physicComp, boolean noOtherContacts)
	{
	}
}

/*
 * Adds magnet attraction to a pickable coin. While the coin is visible, its state is 1 and the
 * player's magnet is on, a coin near the player or not far ahead of it is detached from its
 * parent, announced with a CoinEvent, and pulled each frame by two damped springs toward the
 * player's render position. The springs are seeded with the coin's position when attraction
 * starts, and their frequency rises as the coin nears the player. Once the magnet turns off, an
 * attracted coin is marked picked; picking can also spawn a scoring prefab and pause a relative
 * movement component.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEditorPrefab;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGCoinComponent extends IGPickableComponent
{
	public static final class CoinEvent extends ComponentEvent
	{		
		CoinEvent()
		{
		}
	}
	
	@Serialize
	private boolean m_isAffectedBySplineMagnet;
	@Serialize
	private GDBObjectRefTyped<EntityEditorPrefab> m_coinScoringPlusPrefabRef;
	
	/**
	 * One instance is shared by all coins; its sender is set only for the duration of each
	 * dispatch.
	 */
	public static IGCoinComponent.CoinEvent coinEvent;
	private Globals.Spring xSpring;
	private Globals.Spring ySpring;
	
	private boolean attracted;
	
	private void setSpringParams(float damping, float frequency)
	{
		xSpring.damping = damping;
		ySpring.damping = damping;
		xSpring.frequency = frequency;
		ySpring.frequency = frequency;
	}
	
	public IGCoinComponent()
	{
		super();
		if (coinEvent == null)
			coinEvent = new IGCoinComponent.CoinEvent();
		
		xSpring = new Globals.Spring();
		ySpring = new Globals.Spring();
		
		float dampingRatio = 1.5f;
		// 0.9424779 equals 0.3 × π, the same value moveTowardPlayer reaches at the far end of its
		// range.
		float frequency = 0.9424779f;
		setSpringParams(dampingRatio, frequency);				
	}
	
	private void moveTowardPlayer(float deltaTime)
	{		
		PlayerComponent player = entity.world.playerComponent;				
		Entity playerEntity = player.entity;
		
		PhysicComponent physicComp = entity.getComponent(PhysicComponent.class);
		// distSquared runs from 25 (5 units) to 3600 (60 units). At 25 the factor is 0 and the
		// frequency is 10π; at 3600 it is 1 and the frequency is 0.3π, so closer coins are pulled
		// in faster.
		float normalizedDist = Globals.inverseLerp(physicComp.distSquared, 25, 3600);		
		float frequency = Interpolation.linear.apply(10.0f, 0.3f, normalizedDist);
		
		float dampingRatio = 1.5f;
		
		setSpringParams(dampingRatio, (float)Math.PI * frequency);
		
		xSpring.target = player.renderPosition.x;
		ySpring.target = player.renderPosition.y;
		xSpring.update(deltaTime);
		ySpring.update(deltaTime);
		entity.originX = xSpring.value;
		entity.originY = ySpring.value;
		entity.markUpdated();
	}
	
	@Override
	public void update(float deltaTime)
	{
		super.update(deltaTime);
		
		if (!entity.hasFlag(Entity.VISIBLE_MASK))
			return;
		
		if (!attracted)
		{
			if (m_isAffectedBySplineMagnet)
			{
				if (m_state == 1)
				{
					PlayerComponent player = entity.world.playerComponent;				
					if (player.isMagnetActive())
					{
						PhysicComponent physicComp = entity.getComponent(PhysicComponent.class);					
						// 25 * 25 means within 25 units; the second test also catches any coin to
						// the left of the player, or less than 20 units to its right.
						if (physicComp.distSquared < 25 * 25 || entity.originX < player.entity.originX + 20)
						{
							// The event goes to this coin's own entity, with the player as sender.
							coinEvent.setEntity(player.entity);
							entity.dispatchEvent(coinEvent);
							coinEvent.setEntity(null);
							
							// Clearing the parent detaches the coin before the springs start
							// writing its origin.
							physicComp.m_isTransformDynamic = true;
							entity.setParentId(0);
							attracted = true;
							
							// Starting the springs at the current position avoids a jump on the
							// first pulled frame.
							xSpring.value = entity.originX;
							ySpring.value = entity.originY;
						}
					}
				}
			}
		}
		
		if (attracted)
		{
			PlayerComponent player = entity.world.playerComponent;
			if (player.isMagnetActive())
				moveTowardPlayer(deltaTime);	
			else
			{
				// A magnet that ends mid-flight still collects the coin, through state 2 and
				// onPicked.
				attracted = false;
				setState(2);
				onPicked(player.entity);
			}
		}	
	}
	
	@Override
	public void onComponentAdded(Component component)
	{
		super.onComponentAdded(component);
		IGCoinComponent eco = (IGCoinComponent)component;
		eco.m_isAffectedBySplineMagnet = m_isAffectedBySplineMagnet;
		eco.m_coinScoringPlusPrefabRef = m_coinScoringPlusPrefabRef;
	}
	
	@Override
	public void onPicked(Entity picking)
	{
		super.onPicked(picking);
		// The copy is spawned from this coin's entity, and only when the reference holds an object
		// id.
		if (m_coinScoringPlusPrefabRef != null && m_coinScoringPlusPrefabRef.hasObjectId())
			entity.world.spawnCopy(m_coinScoringPlusPrefabRef.getObjectId(), entity);				
		
		if (entity.prefabId == 5972288)
		{
			IGRelativeMovementComponent relResetComp = entity.getComponent(IGRelativeMovementComponent.class);
			if (relResetComp != null)
				relResetComp.paused = true;			
		}
	}
	
	@Override
	public void onEnterWorld(World world)
	{
		super.onEnterWorld(world);
		
		float dampingRatio = 1.5f;
		float frequency = 0.9424779f;
		// Resets the spring frequency that moveTowardPlayer changed during a previous stay in the
		// world.
		setSpringParams(dampingRatio, frequency);
		
		attracted = false;		
	}
	
	@Override
	public void onDispose()
	{
		super.onDispose();
		if (coinEvent != null)
		{
			coinEvent.dispose();
		}
		xSpring = null;
		ySpring = null;
	}
}

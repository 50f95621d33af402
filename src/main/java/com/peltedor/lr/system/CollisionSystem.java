/*
 * Detects which registered physics components touch the player each update and turns contact
 * changes into startCollide and stopCollide calls on both sides. onAddToWorld must run before
 * update, since it finds the player's PhysicComponent and gives it a pending list. The scan fills
 * that pending list, then a diff against the player's attached list ends old contacts and starts
 * new ones, keeping both sides' attachedComponents lists linked in both directions.
 */
package com.peltedor.lr.system;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import java.util.Iterator;

public class CollisionSystem extends EntitySystem
{
	private Array<PhysicComponent> components;
	private PhysicComponent playerPhysic;
	
	/**
	 * True only while the scan iterates components; register and unregister throw during that
	 * time.
	 */
	private boolean processing;
	
	public CollisionSystem() 
	{
		super();
		components = new Array<PhysicComponent>(false, 12);
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		components.clear();
		components = null;
		
		playerPhysic = null;
	}
	
	@Override
	public void update(float deltaTime)
	{
		super.update(deltaTime);
		
		// When the player's physics is disabled nothing is added to pending, so the diff below
		// stops every current contact.
		if ((playerPhysic.m_physFlags & PhysicComponent.ENABLED_FLAG) != 0)
		{		
			processing = true;
			
			for (Iterator<PhysicComponent> it = components.iterator() ; it.hasNext() ;)
			{
				PhysicComponent component = it.next();
				
				if ((component.m_physFlags & PhysicComponent.ENABLED_FLAG) == 0 || playerPhysic == component) continue;
				
				// Cheap tests first: squared distance below 625, that is within 25 units, then
				// bounding-box overlap, and only then the polygon test.
				if (component.distSquared < 625 && playerPhysic.boundingBox.overlaps(component.boundingBox))
				{					
					if (Intersector.overlapConvexPolygons(playerPhysic.polygon, component.polygon))
					{
						playerPhysic.pendingComponents.add(component);
					}
				}
			}
			
			processing = false;
		}
		
		
		if (playerPhysic.attachedComponents.size != 0 || playerPhysic.pendingComponents.size != 0)
		{
			// Attached components missing from the pending list stop colliding; the others are taken out of the pending list.
			for (Iterator<PhysicComponent> it = playerPhysic.attachedComponents.iterator() ; it.hasNext() ;)
			{
				PhysicComponent component = it.next();
				
				// A false return means the component no longer touches; those still touching are
				// taken out of pending, leaving only new contacts. Example: attached A,B and
				// pending B,C stop A, leave B, start C, and end with attached B,C.
				if (!playerPhysic.pendingComponents.removeValue(component, true))
				{
					it.remove();
					component.attachedComponents.removeValue(playerPhysic, true);
					
					if ((playerPhysic.m_physFlags & PhysicComponent.SKIP_STOP_COLLIDE_FLAG) == 0)
						playerPhysic.stopCollide(component);
					if ((component.m_physFlags & PhysicComponent.SKIP_STOP_COLLIDE_FLAG) == 0)
						component.stopCollide(playerPhysic);
				}
			}
			
			for (Iterator<PhysicComponent> it = playerPhysic.pendingComponents.iterator() ; it.hasNext() ;)
			{
				PhysicComponent component = it.next();
				
				if ((playerPhysic.m_physFlags & PhysicComponent.SKIP_START_COLLIDE_FLAG) == 0)
					playerPhysic.startCollide(component);
				if ((component.m_physFlags & PhysicComponent.SKIP_START_COLLIDE_FLAG) == 0)
					component.startCollide(playerPhysic);
				
				playerPhysic.attachedComponents.add(component);
				component.attachedComponents.add(playerPhysic);
			}
			
			// Cleared so the next scan starts from an empty pending list.
			playerPhysic.pendingComponents.clear();
		}
	}
	
	@Override
	public void onAddToWorld(World world)
	{
		playerPhysic = world.getEngine().findEntityWith(PlayerComponent.class).getComponent(PhysicComponent.class);
		// Unordered, capacity 3; replaces any list the player component already had.
		playerPhysic.pendingComponents = new Array<PhysicComponent>(false, 3);
	}
	
	public boolean register(PhysicComponent component)
	{
		if (processing) throw new IllegalStateException("Cannot CollisionSystem.RegisterComponent while array processed.");
		
		// Identity check keeps a component from being scanned twice; a duplicate returns false.
		if (!components.contains(component, true))
		{
			components.add(component);
			return true;
		}
		
		return false;
	}
	
	public boolean unregister(PhysicComponent component)
	{
		if (processing) throw new IllegalStateException("Cannot CollisionSystem.UnRegisterComponent while array processed.");
		
		return components.removeValue(component, true);
	}
}

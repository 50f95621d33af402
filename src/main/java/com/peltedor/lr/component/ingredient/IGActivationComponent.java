/*
 * Triggers the entities listed in this entity's LinkedEntityComponent when a physics body touches
 * it. onEnterWorld subscribes the component to its own PhysicComponent. onBodyAdded then turns
 * physics off, plays the optional sound and dispatches the shared ActivationEvent to the first
 * link. When more links remain and the period is positive, the component joins the update system,
 * and update counts the cooldown down and sends one event per period until activateLinkedEntities
 * reports completion. linkIndex and cooldown carry progress between frames and are reset on each
 * new contact and on leaving the world.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.sound.SoundManager;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class IGActivationComponent extends Component implements PhysicListener
{	
	public static final class ActivationEvent extends ComponentEvent
	{
		ActivationEvent()
		{
		}
	}
	
	@Serialize
	protected GDBObjectRefTyped<SoundResource> m_activatedSound;	
	@Serialize
	protected float m_activationPeriod;
	
	// Sends the activation event to the linked entities, one per activation period.
	// Returns true once all linked entities have been activated.
	private boolean activateLinkedEntities()
	{
		// Called from update after the cooldown was already reduced, so this waits out whatever
		// remains of the period.
		if (cooldown > 0)
			return false;
		
		LinkedEntityComponent linkComp = entity.getComponent(LinkedEntityComponent.class);
		if (linkComp != null)
		{
			final int linkCount = linkComp.m_linkedEntityIds.size;
			// A period of 0 lets this loop send every event in one call. With a positive period,
			// setting cooldown below ends the loop after one link, so at most one link is served
			// per call even when a long frame used up the whole cooldown.
			while ((cooldown <= 0 || m_activationPeriod == 0) && linkIndex < linkCount)
			{
				Entity linkedEntity = entity.getWorld().getEntityById(linkComp.m_linkedEntityIds.get(linkIndex));
				// Links whose id no longer resolves are skipped but still advance the index.
				if (linkedEntity != null)
				{
					activationEvent.setEntity(entity);
					linkedEntity.dispatchEvent(activationEvent);
					activationEvent.setEntity(null);
				}
					
				++linkIndex;
				cooldown = m_activationPeriod;
			}
				
			// Example with three links and period 1/15: the contact sends link 0, and update sends
			// links 1 and 2 about 0.067 s apart. The call that sends link 2 resets and returns
			// true.
			if (linkIndex >= linkCount)
			{
				linkIndex = 0;
				cooldown = 0;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * One instance is shared by all components. Any instance's onDispose disposes it, which only
	 * clears its sender, and keeps it for the others.
	 */
	public static ActivationEvent activationEvent;
	
	protected float cooldown;
	private int linkIndex;
	
	public IGActivationComponent()
	{
		if (activationEvent == null)
			activationEvent = new ActivationEvent();
		m_activationPeriod = 1 / 15.0f;
	}
	
	@Override
	public void update(float deltaTime)
	{
		cooldown = Math.max(0, cooldown - deltaTime);
		// Completion drops the component from the update system, so it idles until the next
		// contact.
		if (activateLinkedEntities())
			unregisterSystem();	
	}
	
	@Override
	public void onBodyAdded(PhysicComponent physicComp, boolean noOtherContacts)
	{
		// Physics is disabled on the entity's own PhysicComponent, looked up here rather than the
		// one passed in.
		entity.getComponent(PhysicComponent.class).setPhysicsEnabled(false);		
		linkIndex = 0;
		cooldown = 0;		
		if (m_activatedSound != null)
			m_activatedSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
		// With no LinkedEntityComponent, zero or one link, or a period of 0, this single call ends
		// the run, so no registration is needed.
		activateLinkedEntities();
		if (m_activationPeriod > 0)
		{
			LinkedEntityComponent linkComp = entity.getComponent(LinkedEntityComponent.class);
			if (linkComp != null && linkComp.m_linkedEntityIds.size > 1)
				registerSystem();	
		}
	}
	
	@Override
	public void onComponentAdded(Component component)
	{
		// The cast requires component to be an IGActivationComponent; this instance's serialized
		// settings are copied into it.
		IGActivationComponent otherAC = (IGActivationComponent)component;
		otherAC.m_activationPeriod = m_activationPeriod;
		otherAC.m_activatedSound = m_activatedSound;
	}
	
	@Override
	public void onBodyRemoved(PhysicComponent physicComp, boolean noOtherContacts)
	{
	}

	@Override
	public void onEnterWorld(World world)
	{
		entity.getComponent(PhysicComponent.class).addListener(this);
	}
	
	@Override
	public void onDispose()
	{
		super.onDispose();
		if (activationEvent != null)
		{
			activationEvent.dispose();
		}
	}

	@Override
	public void onLeaveWorld(World world)
	{
		linkIndex = 0;
		cooldown = 0;
		unregisterSystem();
		entity.getComponent(PhysicComponent.class).removeListener(this);
	}
}

/*
 * Makes an entity follow another one as a child. BindingEvents sent by an actor set
 * entity.parentId and a local anchor, and each update places the entity at that anchor, expressed
 * in the actor's rotated and optionally scaled frame. onEnterWorldFlagged allocates anchorPos, and
 * onEnterWorld resets it and the local rotation from the serialized defaults. The component sits
 * in the update system only while bound.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/**
 * Keeps this entity attached to another entity whose id is stored in entity.parentId. A parentId of 0
 * means unbound.
 */
@Transient
public class IGBindingComponent extends Component
{
	public static final class BindingEvent extends ComponentEvent
	{
		/**
		 * Offset in the actor's local frame; a zero vector means keep the current anchor.
		 */
		public Vector2 localPos = new Vector2(Vector2.Zero);
		public boolean bound;
		
		BindingEvent()
		{
		}
	}
	
	@Serialize
	public boolean m_scaleRelativeLocalPos;
	
	@Serialize
	protected Vector2 m_localDefPos;	
	@Serialize
	protected float m_localDefRot;
	
	protected Vector2 anchorPos;	
	protected float localRot;
	
	/**
	 * Shared by all instances. Any instance's onDispose disposes it, which only clears its sender,
	 * and keeps it for the others.
	 */
	public static IGBindingComponent.BindingEvent bindingEvent;
	
	public IGBindingComponent()
	{
		if (bindingEvent == null)
			bindingEvent = new IGBindingComponent.BindingEvent();
	}
	
	private void bindTo(int parentId, Vector2 position)
	{
		// A zero position leaves anchorPos at its onEnterWorld default, so a binding event without
		// an offset keeps the configured m_localDefPos.
		if (!position.isZero())	
			anchorPos.set(position);
		entity.setParentId(parentId);
	}
	
	private void unbind()
	{
		entity.setParentId(0);
	}

	@Override
	public void update(float deltaTime)
	{
		if (entity.parentId != 0)
		{
			Entity actor = entity.getWorld().getEntityById(entity.parentId);
			// If the actor cannot be found this frame, the entity keeps its last transform and the
			// binding stays in place.
			if (actor != null)
			{
				float actorRot = actor.angle;			
				float actorX = actor.originX;
				float actorY = actor.originY;
				
				// With scaling off, an actor at angle 90 and origin (10, 0) with an anchor of (2,
				// 0) gives xAxis (0, 1), yAxis (-1, 0) and a new origin of (10, 2).
				Vector2 xAxis = Globals.tempVec1.set(MathUtils.cosDeg(actorRot), MathUtils.sinDeg(actorRot)).scl(m_scaleRelativeLocalPos ? actor.scaleX : 1);
				Vector2 yAxis = Globals.tempVec2.set(-xAxis.y, xAxis.x).scl(m_scaleRelativeLocalPos ? actor.scaleY : 1);

				// Only the sign of the actor's scale is taken, so the entity mirrors with the
				// actor but keeps its own size; an actor scale of exactly 0 makes this scale 0.
				entity.scaleX = Math.abs(entity.scaleX) * Math.signum(actor.scaleX);
				entity.scaleY = Math.abs(entity.scaleY) * Math.signum(actor.scaleY);
				
				entity.originX = anchorPos.x * xAxis.x + anchorPos.y * yAxis.x + actorX;
				entity.originY = anchorPos.x * xAxis.y + anchorPos.y * yAxis.y + actorY;
				entity.angle = localRot + actorRot;
				entity.markUpdated();
			}
		}
	}
	
	@Override
	public void onComponentAdded(Component component)
	{
		IGBindingComponent otherRC = (IGBindingComponent)component;
		if (m_localDefPos != null)
		{
			if (otherRC.m_localDefPos == null)
				otherRC.m_localDefPos = new Vector2();
			otherRC.m_localDefPos.set(m_localDefPos);
		}
		else if (otherRC.m_localDefPos != null)
			otherRC.m_localDefPos.set(Vector2.Zero);
		otherRC.m_scaleRelativeLocalPos = m_scaleRelativeLocalPos;
		otherRC.m_localDefRot = m_localDefRot;		
	}
	
	@Override
	public void onEnterWorld(World world)
	{
		if (m_localDefPos != null)
			anchorPos.set(m_localDefPos);
		else
			anchorPos.set(Vector2.Zero);		
		localRot = m_localDefRot;
	}
	
	@Override
	public void onEnterWorldFlagged(World world, boolean loadedScene)
	{
		// onEnterWorld and bindTo write into anchorPos, so it must be allocated here first.
		anchorPos = new Vector2(Vector2.Zero);
	}

	@Override
	public void onEvent(ComponentEvent event)
	{		
		if (event == null || !(event instanceof BindingEvent))
			return;
		
		BindingEvent bindingEvent = (BindingEvent)event;
		// The event's sender id is the id of the actor to bind to.
		int actorId = bindingEvent.getSenderId();
		boolean sameActor = actorId == entity.parentId;
		if (bindingEvent.bound)
		{
			// Binding to a different actor first clears the old parent before the new id is set.
			if (!sameActor)
				unbind();
			bindTo(actorId, bindingEvent.localPos);
			registerSystem();
		}
		else if (sameActor)
		{
			unbind();
			unregisterSystem();
		}
	}
	
	@Override
	public void onDispose()
	{
		super.onDispose();
		if (bindingEvent != null)
		{
			bindingEvent.dispose();
		}
	}

	@Override
	public void onLeaveWorld(World world)
	{
		unregisterSystem();
	}
}

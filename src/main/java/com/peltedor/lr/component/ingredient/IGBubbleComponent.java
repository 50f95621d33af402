/*
 * Runs a bubble effect that sits on the player. A tag touch tints the bubble and makes it grow in,
 * after which it squashes in a loop, and burst shrinks and fades it out until it hides. The state
 * field drives this as a small machine (0 hidden, 1 growing, 2 squashing, 3 shrinking). setState
 * applies each entry once, registering for updates on entering 1 and unregistering on 0. Each
 * update pins the bubble to the player's render position, turns it, and advances the action for
 * the current state; both actions are created in onEnterWorld, bound to the player entity, and
 * disposed in onDispose.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.content.action.PingPongScaleAction;
import com.peltedor.lr.content.action.ScaleTintAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGBubbleComponent extends Component
{
	@Serialize
	public Color m_tintFirst;
	@Serialize
	public Color m_tintSecond;
	
	@Serialize
	private float m_rotationSpeed;
	
	public int state = 0;
	
	protected ScaleTintAction floatMotion;
	protected PingPongScaleAction squashMotion;
	
	/**
	 * Setting the current state again is a no-op, so repeated tag touches while growing do not
	 * restart the growth; a touch during state 2 or 3 does restart it from almost zero scale.
	 */
	private void setState(int value)
	{
		if (value != state)
		{
			state = value;
			switch(value)
			{
			case 0:
				entity.setFlag(false, Entity.VISIBLE_MASK);
				unregisterSystem();
				break;
			case 1:
				registerSystem();
				floatMotion.startScale = 1e-05f;
				floatMotion.endScale = 1;
				floatMotion.startAlpha = 0;
				floatMotion.endAlpha = 1;
				floatMotion.scaleInterpolation = Interpolation.swingOut;
				floatMotion.tintInterpolation = Interpolation.exp10Out;
				floatMotion.reset();

				entity.setFlag(true, Entity.VISIBLE_MASK);
				break;
			case 2:
				squashMotion.reset();
				break;
			case 3:
				// Shrinks from whatever scale the grow-in reached rather than from 1.
				floatMotion.startScale = entity.scaleX;
				floatMotion.endScale = 1e-05f;
				floatMotion.startAlpha = 1;
				floatMotion.endAlpha = 0;
				floatMotion.scaleInterpolation = Interpolation.swingIn;
				floatMotion.tintInterpolation = Interpolation.exp5In;
				floatMotion.reset();
				break;
			}
		}
	}
	
	private void ensureFloatMotion(Entity actor)
	{
		// Created once per instance and reused; onDispose nulls it so the next onEnterWorld makes
		// a new one.
		if (floatMotion == null)
		{
			floatMotion = new ScaleTintAction(0.3f, 0);
			floatMotion.target = entity;
			floatMotion.setActor(actor);
		}
	}
	
	private void ensureSquashMotion(Entity actor)
	{
		if (squashMotion == null)
		{
			squashMotion = new PingPongScaleAction(entity, 0.6f, 0.97f, 1.03f);
			squashMotion.setActor(actor);
		}
	}
	
	@Override
	public void update(float deltaTime)
	{	
		PlayerComponent player = entity.world.playerComponent;
		entity.originX = player.renderPosition.x;
		entity.originY = player.renderPosition.y;
		
		// A positive speed spins the bubble by decreasing its angle each frame; zero or negative
		// makes it copy the player's angle.
		if (m_rotationSpeed > 0)
			entity.angle -= m_rotationSpeed * deltaTime;
		else
			entity.angle = player.entity.angle;
		entity.markUpdated();
		
		// While the player's state is 7, both actions lose their actor, and they get the player
		// entity back once it leaves that state. Only squashMotion's actor is checked, so the two
		// are switched together here.
		if (player.state == 7)
		{
			squashMotion.setActor(null);
			floatMotion.setActor(null);
		}
		else if (squashMotion.getActor() == null)
		{
			squashMotion.setActor(player.entity);
			floatMotion.setActor(player.entity);
		}
		
		switch(state)
		{
		case 1:
			// When act returns true, the growth hands over to the squash loop, and below, the
			// shrink hands over to the hidden state.
			if (floatMotion.act(deltaTime))
				setState(2);
			break;
		case 2:
			squashMotion.act(deltaTime);
			break;
		case 3:
			if (floatMotion.act(deltaTime))
				setState(0);
			break;
		}
	}
	
	@Override
	public void onComponentAdded(Component component)
	{
		IGBubbleComponent other = (IGBubbleComponent)component;
		if (m_tintFirst != null)
		{
			if (other.m_tintFirst == null)
				other.m_tintFirst = new Color(m_tintFirst);
			else
				other.m_tintFirst.set(m_tintFirst);
		}
		
		if (m_tintSecond != null)
		{
			if (other.m_tintSecond == null)
				other.m_tintSecond = new Color(m_tintSecond);
			else
				other.m_tintSecond.set(m_tintSecond);
		}
		
		other.m_rotationSpeed = m_rotationSpeed;
	}
	
	public void burst()
	{
		setState(3);
	}
	
	public void onTagTouched(Entity host, int tagId)
	{
		TagConfig tc = MainGame.instance.getTagConfig();
		if (tagId == tc.m_jelloRedTagId)
			entity.getComponent(SpriteRendererComponent.class).m_tint = m_tintFirst;
		else if (tagId == tc.m_jelloBlueTagId)
			entity.getComponent(SpriteRendererComponent.class).m_tint = m_tintSecond;
		setState(1);
	}
	
	@Override
	public void onEnterWorld(World world)
	{
		state = 0;
		entity.setFlag(false, Entity.VISIBLE_MASK);
		
		// Requires the world to already have a player; the bubble starts hidden and aligned with
		// the player's angle.
		PlayerComponent player = entity.world.playerComponent;
		entity.angle = player.entity.angle;
		entity.markUpdated();
		
		Entity playerEntity = entity.world.playerComponent.entity;
		ensureFloatMotion(playerEntity);
		ensureSquashMotion(playerEntity);
	}
	
	@Override
	public void onDispose()
	{
		super.onDispose();
		if (floatMotion != null)
		{
			floatMotion.dispose();
			floatMotion = null;
		}
		
		if (squashMotion != null)
		{
			squashMotion.dispose();
			squashMotion = null;
		}
	}
	
	@Override
	public void onLeaveWorld(World world)
	{
		// Hides and unregisters unless already in state 0, where both already hold.
		setState(0);
	}
}

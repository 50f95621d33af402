/*
 * Changes the world's player when a body touches this entity. Types 1 and 6 register per-frame
 * updates that raise or lower the current speed toward m_maxSpeed until the body leaves. Types 2,
 * 3 and 4 switch the player to states 6, 2 and 7, and type 5 flips its direction. After any
 * one-shot effect the entity's physics is disabled. The listener is added on entering the world
 * and removed on leaving.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient public class IGSpeedModifierComponent extends Component
implements PhysicListener
{
	@Serialize  private int m_modifierType;
	@Serialize private float m_acceleration;
	@Serialize  private float m_maxSpeed;

	@Override
	public void update(float elapsedTime) {
		PlayerComponent playerComponent = entity.world.playerComponent;
		// No speed change while the player is in state 8
		if(playerComponent.state == 8) return;
		float speed;
		switch( m_modifierType )
		{
			
		   case 1://ACCELERATE
		       // Current 10, acceleration 5, delta 0.1 and max 12 give min(10.5, 12) = 10.5.
		       speed = Math.min(playerComponent.getCurrentSpeed() + m_acceleration*elapsedTime,m_maxSpeed);
		       break;
		   case 6://DECELERATE
		       // m_maxSpeed acts as a floor here: current 10, acceleration 5, delta 0.1 and floor
		       // 8 give max(9.5, 8) = 9.5.
		       speed = Math.max(playerComponent.getCurrentSpeed() - m_acceleration*elapsedTime,m_maxSpeed);
		       break;
		   default:
		       return;
		}
		// Current and target speed are both set to the same value.
		playerComponent.setCurrentSpeed(speed);
		playerComponent.setTargetSpeed(speed);
	}

	@Override
	public void onBodyAdded( PhysicComponent physicComponent, boolean noOtherContacts) {
		
		PlayerComponent playerComponent;
		switch( m_modifierType )
		{
			case 1://ACCELERATE
			case 6://DECELERATE
				registerSystem();
				// Applies this frame's change at once, using MainGame's frameDelta, rather than
				// waiting for the next update.
				update(MainGame.instance.frameDelta);//Force update this frame
				return;
			case 2:
				playerComponent = entity.world.playerComponent;
				playerComponent.changeState( 6 );
				break;
	
			case 4:
				playerComponent = entity.world.playerComponent;
		        playerComponent.changeState(7);
			break;
			case 5://FLIP
				entity.world.playerComponent.flipDirection();
				break;
			case 3:
				playerComponent = entity.world.playerComponent;
				playerComponent.changeState( 2 );
				break;
			default:
				return;
		}
		
		// Reached only by types 2 to 5; the speed-ramp types and unknown types return before this
		// line.
		entity.getComponent( PhysicComponent.class ).setPhysicsEnabled(false);
	}

	@Override
	public void onComponentAdded(Component component) {
		IGSpeedModifierComponent mod = (IGSpeedModifierComponent)component;
		mod.m_modifierType = m_modifierType;
		mod.m_acceleration = m_acceleration;
		mod.m_maxSpeed = m_maxSpeed;
	}

	@Override
	public void onEnterWorld(World world) {
		entity.getComponent( PhysicComponent.class).addListener(this);
	}

	@Override
	public void onBodyRemoved( PhysicComponent physicComponent, boolean noOtherContacts) {
		// Stops the speed ramp once the touching body leaves.
		unregisterSystem();
	}

	@Override
	public void onLeaveWorld(World world) {
		unregisterSystem();
		entity.getComponent( PhysicComponent.class).removeListener(this);
	}
}

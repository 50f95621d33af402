/*
 * Acts as a physics trigger for a blocked player state. It attaches itself as a listener to its
 * own PhysicComponent on entering the world and detaches on leaving, so it needs that component.
 * When a body with a PlayerComponent touches it, the state in m_blockedPlayerState is set, or
 * cleared if already blocked. When that body leaves, the blocked state is cleared.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient 
public final class IGSkillRestrictionComponent extends Component
	implements PhysicListener
{
	@Serialize private int m_blockedPlayerState;

	@Override
	public void onBodyAdded( PhysicComponent physicComponent, boolean noOtherContacts) {
		PlayerComponent playerComponent = physicComponent.entity.getComponent( PlayerComponent.class);
		if(playerComponent != null)
		{
			// Toggles: a second contact while the same state is still blocked clears it instead of
			// setting it again.
			if( playerComponent.isBlockedState( m_blockedPlayerState ) ) {
			    playerComponent.clearBlockedState();
			}
			else {
			    playerComponent.setBlockedState( m_blockedPlayerState );
			}
		}

	}

	@Override
	public void onComponentAdded(Component component) {
		IGSkillRestrictionComponent skillComp = (IGSkillRestrictionComponent)component;
		skillComp.m_blockedPlayerState = m_blockedPlayerState;
	}

	@Override
	public void onEnterWorld(World world) {
		entity.getComponent( PhysicComponent.class).addListener(this);
	}

	@Override
	public void onBodyRemoved( PhysicComponent physicComponent, boolean noOtherContacts) {
		PlayerComponent playerComponent = physicComponent.entity.getComponent( PlayerComponent.class);
		// clearBlockedState takes no state, so leaving clears whatever block is active, even one
		// set elsewhere.
		if(playerComponent != null)
		   playerComponent.clearBlockedState();
	}

	@Override
	public void onLeaveWorld( World world) {
		entity.getComponent( PhysicComponent.class).removeListener(this);

	}
}

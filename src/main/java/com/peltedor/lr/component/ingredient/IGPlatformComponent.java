/*
 * Lets a platform change the player's ground offset while the player touches it. updateActive is
 * driven from outside with the player and decides whether a floor platform currently applies,
 * based on how far the player is from the platform's ground position. On contact, the platform
 * applies m_normalGroundPos as the player's ground offset. A floor platform also puts the player
 * into blocked state 7. On separation, the offset returns to 1.7 and the blocked state is cleared.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.component.SplineMagnetComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGPlatformComponent extends Component implements PhysicListener {

	private boolean isActive;

    @Serialize
    public boolean m_isSlopePlatform;

    @Serialize
    public float m_normalGroundPos;

    private float savedGroundOffset = 0;

    /**
     * True when m_normalGroundPos minus the player's absolute spline distance is at most 3 in
     * player state 5, and at most 1 otherwise. Example: ground 4 and signed distance -3.5 give
     * 0.5, which is at most 1, so the player counts as above.
     */
    private boolean isPlayerAbove(PlayerComponent player) {
        SplineMagnetComponent splineMagnetComp = player.entity
                .getComponent(SplineMagnetComponent.class);
        return !(m_normalGroundPos
                - Math.abs(splineMagnetComp.signedDistance) > (player.state == 5
                ? 3.f : 1.0f));
    }

	@Override
	public void onBodyAdded(PhysicComponent body, boolean noOtherContacts) {

        // Values above 1.7 mark a floor platform. m_normalGroundPos is also applied as the
        // player's ground offset.
        boolean isOnFloor = m_normalGroundPos > 1.7f;
        PlayerComponent player = entity.world.playerComponent;

        // Non-floor platforms apply on any player contact. Floor platforms apply only while
        // updateActive last found the player above.
        if (isActive || !isOnFloor) {
            if (body.entity.m_entityId == player.entity.m_entityId) {
                savedGroundOffset = player.getGroundOffset();
                player.setGroundOffset(m_normalGroundPos);
                if (isOnFloor) {
                    player.setBlockedState(7);
                } else if (player.isBlockedState(7)) {
                    player.clearBlockedState();
                }

            }
        }
	}

	@Override
	public void onBodyRemoved(PhysicComponent body, boolean noOtherContacts) {

        PlayerComponent player = entity.world.playerComponent;

        // Uses the same condition as onBodyAdded, so only a contact that was applied gets undone.
        if ((isActive || m_normalGroundPos <= 1.7f) && body.entity.m_entityId == player.entity.m_entityId) {
            // On leaving a platform that applied on contact, the ground offset is set back to a fixed 1.7
            // and any blocked state is cleared.
            player.setGroundOffset(1.7f);
            player.clearBlockedState();
        }
	}

    @Override
    public void onComponentAdded(Component component) {
        IGPlatformComponent platformComponent = (IGPlatformComponent) component;

        platformComponent.m_normalGroundPos = m_normalGroundPos;
        platformComponent.m_isSlopePlatform = m_isSlopePlatform;
    }

    @Override
	public void onEnterWorld(World world) {
		PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
    	physicComponent.addListener(this);
		// A floor platform stays inactive until updateActive is next called.
		isActive = false;
	}
	
	public boolean updateActive(PlayerComponent player) {
		isActive = isPlayerAbove(player);
		return isActive;
	}

    @Override
    public void onLeaveWorld(World world) {
		PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
    	physicComponent.removeListener(this);
    }

}

/*
 * Teleports the player on contact: the first body added to this entity's physics triggers a launch
 * of that body, if it is the player, to the origin of the first linked entity. The listener is
 * added on entering the world and removed after that first contact, so the teleporter fires at
 * most once per entry.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGTeleporterComponent extends Component implements PhysicListener {

    @Override
    public void onBodyAdded(PhysicComponent physicComponent, boolean noOtherContacts) {
        final LinkedEntityComponent linkedEntityComponent = entity.getComponent(LinkedEntityComponent.class);
        if (linkedEntityComponent != null && linkedEntityComponent.m_linkedEntityIds.size > 0) {
            // Only the first linked id is used as the destination.
            int linkedEntityId = linkedEntityComponent.m_linkedEntityIds.get(0);
            final Entity linkedEntity = entity.getWorld().getEntityById(linkedEntityId);
            if (linkedEntity != null) {
                final PlayerComponent playerComponent = physicComponent.entity.getComponent(PlayerComponent.class);
                if(playerComponent != null) {
                    Globals.tempVec5.set(linkedEntity.originX, linkedEntity.originY);
                    // Target is the linked entity's origin in a shared scratch vector; the sign of
                    // its scaleY is passed too, so a vertically flipped exit gives -1.0 and an
                    // unflipped one 1.0.
                    playerComponent.launch(Globals.tempVec5, true, Math.signum(linkedEntity.scaleY));
                }
            }
        }
        // Runs after any first contact, player or not, so nothing more happens until onEnterWorld
        // adds the listener again.
        entity.getComponent(PhysicComponent.class).removeListener(this);
    }

    @Override
    public void onBodyRemoved(PhysicComponent physicComponent, boolean noOtherContacts) {
    }

    @Override
    public void onEnterWorld(World world) {
        entity.getComponent(PhysicComponent.class).addListener(this);
    }

    @Override
    public void onLeaveWorld(World world) {
        entity.getComponent(PhysicComponent.class).removeListener(this);
    }

    @Override
    public void onInitialize(World world) {
        entity.getComponent(PhysicComponent.class).m_physFlags |= PhysicComponent.SKIP_STOP_COLLIDE_FLAG;
    }


}

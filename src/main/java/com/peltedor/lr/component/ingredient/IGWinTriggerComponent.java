/*
 * Ends a level by watching the player's position every frame rather than physics contacts. First
 * it waits until the player nears the trigger and switches the camera from following to manual; on
 * later frames it checks whether the player has reached the trigger, then starts the win animation
 * toward the first linked entity, or the trigger itself, and stops updating.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.CameraComponent;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGWinTriggerComponent extends Component {

    @Override
    public void update(float delta) {
        final CameraComponent camera = entity.world.cameraComponent;
        if (camera.isFollowing()) {
            // With the trigger at x 500, the camera stops following once the player passes 410;
            // the win check starts the next frame.
            if(entity.world.playerComponent.entity.originX > entity.originX - 90) {
                camera.setManual();
            }
            return;
        }

        final PlayerComponent playerComponent = entity.world.playerComponent;
        if (playerComponent.entity.originX > entity.originX - 12) {
            // len2 below 100 means within 10 units; being past the +12 line also counts, for a
            // player that skips over that circle.
            if (Globals.tempVec1.set(playerComponent.entity.originX, playerComponent.entity.originY).sub(entity.originX, entity.originY).len2() < 100 ||
                    playerComponent.entity.originX > entity.originX + 12) {

                // Defaults to the trigger's own origin when no linked entity resolves.
                float ex = entity.originX;
                float ey = entity.originY;

                final LinkedEntityComponent linkedEntityComponent = entity.getComponent(LinkedEntityComponent.class);
                if (linkedEntityComponent != null) {
                    if (linkedEntityComponent.m_linkedEntityIds.size > 0) {
                        int linkedEntityId = linkedEntityComponent.m_linkedEntityIds.first();
                        final Entity linkedEntity = entity.getWorld().getEntityById(linkedEntityId);
                        if (linkedEntity != null) {
                            ex = linkedEntity.originX;
                            ey = linkedEntity.originY;
                        }
                    }
                }

                playerComponent.beginWinAnimation(ex, ey);
                // Stops updates so the win animation begins only once.
                unregisterSystem();
            }
        }
    }


    @Override
    public void onEnterWorld(World world) {
        // Detection uses positions only, with the trigger's physics switched off.
        entity.getComponent(PhysicComponent.class).setPhysicsEnabled(false);
        registerSystem();
    }

    @Override
    public void onLeaveWorld(World world) {
        unregisterSystem();
    }

    @Override
    public void onInitialize(World world){
        super.onInitialize(world);
        entity.getComponent(PhysicComponent.class).m_physFlags |= PhysicComponent.SKIP_STOP_COLLIDE_FLAG | PhysicComponent.IGNORE_TRANSFORM_ROT_FLAG;
    }
}

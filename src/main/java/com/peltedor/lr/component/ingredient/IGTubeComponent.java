/*
 * Moves the player into and out of tubes through physics contact events. Entering a plain tube
 * while grounded disables the player and lifts the tube and its linked entities above the player
 * in draw order; contact while already disabled or leaving the body re-enables it. A corner tube
 * only flips a player that is already inside. Events are received only between onEnterWorld and
 * onLeaveWorld, which add and remove the listener.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.component.renderer.SpriteBaseRendererComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGTubeComponent extends Component implements PhysicListener {

    @Override
    public void onBodyAdded(PhysicComponent physicComponent, boolean noOtherContacts) {
        final PlayerComponent playerComponent = entity.world.playerComponent;
        final Entity player = playerComponent.entity;
        // Contacts from any entity other than the world's player are ignored; entity ids are
        // compared.
        if (physicComponent.entity.m_entityId != player.m_entityId) return;

        final TagConfig tagConfig = MainGame.instance.getTagConfig();

        if (entity.tagId == tagConfig.m_cornerTubeId) {    //코너 튜브
            // A corner tube turns a player already inside a tube and never changes the disabled
            // state itself.
            if (playerComponent.isDisabled()) playerComponent.flipDirection();
            return;
        }

        if (!playerComponent.isDisabled()) {
            // An airborne player passes through without entering.
            if (playerComponent.grounded) {
                playerComponent.setDisabled(true);

                final SpriteBaseRendererComponent playerRenderer = player.getComponent(SpriteBaseRendererComponent.class);
                if (playerRenderer != null) {
                    final int orderInLayer = playerRenderer.m_orderInLayer;
                    final SpriteBaseRendererComponent rendererComponent = entity.getComponent(SpriteBaseRendererComponent.class);
                    if (rendererComponent != null) {
                        // Draws the tube one step above the player.
                        rendererComponent.m_orderInLayer = orderInLayer + 1;
                    }

                    final LinkedEntityComponent linkedEntityComponent = entity.getComponent(LinkedEntityComponent.class);
                    if (linkedEntityComponent != null) {
                        Iterator<Integer> iterator = linkedEntityComponent.m_linkedEntityIds.iterator();
                        while (iterator.hasNext()) {
                            int linkedEntityId = iterator.next();
                            Entity linkedEntity = entity.getWorld().getEntityById(linkedEntityId);
                            if (linkedEntity != null) {
                                SpriteBaseRendererComponent component = linkedEntity.getComponent(SpriteBaseRendererComponent.class);
                                if (component != null) {
                                    // With the player at order 5, an over-tube entity at 9 keeps 9
                                    // while one at 3 rises to 7, and every other linked entity is
                                    // set to 6.
                                    component.m_orderInLayer = component.entity.tagId == tagConfig.m_isOverTubeTagId ? Math.max(orderInLayer + 2, component.m_orderInLayer) : orderInLayer + 1;
                                }
                            }
                        }
                    }
                }
            }
        }else{
            // A contact while the player is already disabled re-enables it.
            playerComponent.setDisabled(false);
        }
    }

    @Override
    public void onBodyRemoved(PhysicComponent physicComponent, boolean noOtherContacts) {
        final PlayerComponent playerComponent = entity.world.playerComponent;
        final Entity player = playerComponent.entity;
        if (physicComponent.entity.m_entityId != player.m_entityId) return;
        // Any removal of the player's body re-enables it, whatever state it was in.
        playerComponent.setDisabled(false);
    }

    @Override
    public void onEnterWorld(World world) {
        entity.getComponent(PhysicComponent.class).addListener(this);
    }

    @Override
    public void onLeaveWorld(World world) {
        entity.getComponent(PhysicComponent.class).removeListener(this);
    }

}

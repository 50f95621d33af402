/*
 * Locks the item the player is standing on into this entity when the player's body touches it. On
 * contact it plays the optional activation sound, looks up the player's standing item, releases
 * the item from the player, and dispatches the shared binding event so the item binds to this
 * entity at the local offset (-2, 0.7). The item is also drawn one order below this entity's
 * sprite. The inherited activation runs only when the item's tagId equals this entity's tagId.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.component.renderer.SpriteBaseRendererComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.sound.SoundManager;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGLockerComponent extends IGActivationComponent {

    @Override
    public void onBodyAdded(PhysicComponent body, boolean noOtherContacts) {

        // The sound plays on every contact, before any check on who touched or whether an item
        // exists.
        if (m_activatedSound != null) {
            m_activatedSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
        }

        PlayerComponent player = entity.world.playerComponent;
        int standingItemId = player.getStandingItemId();
        Entity item = entity.getWorld().getEntityById(standingItemId);
        if (item == null) {
            return;
        }

        // The base activation runs only when the item's tagId matches this entity's. The item
        // is released and bound either way.
        if (item.tagId == entity.tagId) {
            super.onBodyAdded(body, noOtherContacts);
        }
        player.releaseStandingItem(false, false);
        // IGBindingComponent.bindingEvent is one shared static instance. Its fields are filled in
        // just before dispatch.
        IGBindingComponent.bindingEvent.setEntity(entity);
        IGBindingComponent.bindingEvent.bound = true;
        IGBindingComponent.bindingEvent.localPos.set(-2f, .7f);

        item.dispatchEvent(IGBindingComponent.bindingEvent);
        // Sets the offset back to zero after dispatch, so later users of the shared event do not
        // inherit (-2, 0.7).
        IGBindingComponent.bindingEvent.localPos.set(Vector2.Zero);

        SpriteBaseRendererComponent mySprite = entity
                .getComponent(SpriteBaseRendererComponent.class);
        if (mySprite != null) {
            int orderInLayer = mySprite.m_orderInLayer;
            SpriteBaseRendererComponent itemSprite = item
                    .getComponent(SpriteBaseRendererComponent.class);
            if (itemSprite != null) {
                // One below the locker's order. Example: a locker at order 5 puts the item at
                // order 4.
                itemSprite.m_orderInLayer = orderInLayer - 1;
            }
        }
    }

    @Override
    public void onInitialize(World world) {
        PhysicComponent physComp = entity.getComponent(PhysicComponent.class);

        // The flag is set before the parent initialization runs. A PhysicComponent must be
        // present, because it is dereferenced without a check.
        physComp.m_physFlags |= PhysicComponent.SKIP_STOP_COLLIDE_FLAG;

        super.onInitialize(world);
    }

}

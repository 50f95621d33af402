/*
 * Pickable that, once the player picks it, puts the player into a mode chosen by m_playerMode.
 * Most modes target the first id in this entity's LinkedEntityComponent. Contact handling, state
 * changes, the pick event and the sound come from the parent class. This class adds a check that
 * skips modes 1 and 3 while the player is invincible.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.player.PlayerComponent;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGPlayerModeComponent extends IGPickableComponent {

    @Serialize
    public int m_playerMode = 0;

    /**
     * Returns 0 when there is no linked component or the list is empty, and that 0 is passed on to
     * the player call.
     */
    private int getLinkedEntityId() {
        LinkedEntityComponent linkedComp = entity.getComponent(LinkedEntityComponent.class);
        if (linkedComp != null && linkedComp.m_linkedEntityIds.size > 0) {
            return linkedComp.m_linkedEntityIds.first();
        }
        return 0;
    }

    @Override
    public void onBodyAdded(PhysicComponent contact, boolean noOtherContacts) {
        // Non-player contacts have no PlayerComponent. They fall through to the parent class,
        // which ignores anything but the player.
        PlayerComponent player = contact.entity.getComponent(PlayerComponent.class);
        if (player != null
                && (m_playerMode == 1 || m_playerMode == 3)
                && player.isInvincible()) {
            return;
        }
        super.onBodyAdded(contact, noOtherContacts);
    }

    @Override
    public void onComponentAdded(Component comp) {
        super.onComponentAdded(comp);

        IGPlayerModeComponent playerModeComp = (IGPlayerModeComponent) comp;
        playerModeComp.m_playerMode = m_playerMode;
    }

    @Override
    public void onPicked(Entity contact) {
        // The parent class dispatches the pick event and plays the sound before the mode is
        // applied.
        super.onPicked(contact);

        PlayerComponent player = contact.getComponent(PlayerComponent.class);
        if (player != null) {
            // Mode 0 and unlisted values do nothing beyond the base pick. Mode 4 also passes this
            // entity's tagId, and mode 2 activates the star with an argument of 0.
            switch (m_playerMode) {
                case 1:
                    player.bindBubble(getLinkedEntityId());
                    break;
                case 3:
                    player.enterMagnet(getLinkedEntityId());
                    break;
                case 4:
                    player.enterBubble(getLinkedEntityId(), entity.tagId);
                    break;
                case 2:
                    player.activateStar(0.0f);
                    break;
                case 5:
                    player.clearEffects(true);
                    break;
                case 6:
                    player.attachStandingItem(getLinkedEntityId());
                    break;
            }
        }
    }
}

/*
 * Item that the player collects by touching it, driven by a small numbered state machine. State 1
 * is idle (visible, physics on, pulsing scale). State 2 fades out and then moves to 3, which is
 * hidden. State 0 hides the item and turns physics off, state 5 only turns physics off, and state
 * 4 hides it but keeps physics on. State 6 grows and fades back in, then returns to 1. Player
 * contact picks the item through onBodyAdded and onPicked, and an ActivationEvent brings it back
 * from state 0. The animations are created in onEnterWorldFlagged, and setState in onEnterWorld
 * relies on them already existing.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.content.action.PingPongScaleAction;
import com.peltedor.lr.content.action.ScaleTintAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEditorPrefab;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.sound.SoundManager;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class IGPickableComponent extends Component implements PhysicListener {

    public static final class PickEvent extends ComponentEvent {
        PickEvent() {
        }
    }

    /**
     * One shared event instance is dispatched for every pick, from every pickable.
     */
    private static PickEvent pickEvent = new PickEvent();

    @Serialize
    private GDBObjectRefTyped<EntityEditorPrefab> m_pickedFXPrefabRef;

    @Serialize
    private GDBObjectRefTyped<SoundResource> m_pickedSound;

    @Serialize
    public boolean m_playerInTubeRequired;

    /**
     * Initial state, applied through setState in onEnterWorld. onComponentAdded also copies it
     * onto new components.
     */
    @Serialize
    public int m_state = 1;

    protected PingPongScaleAction scaleAnim;

    protected ScaleTintAction floatAnim;

    private void ensureFloatAnim() {
        if (floatAnim == null) {
            floatAnim = new ScaleTintAction(0.2f, 0.0f);
            floatAnim.target = entity;
        }
    }

    private void ensureScaleAnim() {
        if (scaleAnim == null) {
            scaleAnim = new PingPongScaleAction(entity, 0.4f, 0.95f, 1.05f);
        }
    }

    @Override
    public void update(float deltaTime) {
        // Only states 1, 2 and 6 animate. Every other state does nothing per frame.
        switch (m_state) {
            case 1: {
                scaleAnim.act(deltaTime);
                return;
            }
            case 2: {
                // When act reports the fade as finished, the item moves to hidden state 3. State 6
                // below goes back to idle the same way.
                if (!floatAnim.act(deltaTime))
                    return;
                setState(3);
                return;
            }
            case 6: {
                if (!floatAnim.act(deltaTime))
                    return;
                setState(1);
                return;
            }
        }
    }

    protected void setState(int state) {
        m_state = state;
        switch (state) {
            default:
                return;
            // There is no return here, so state 0 falls into case 5: it hides the item and also
            // disables its physics.
            case 0:
                entity.setFlag(false, Entity.VISIBLE_MASK);
            case 5: {
                PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
                physicComponent.setPhysicsEnabled(false);
                return;
            }
            case 1: {
                entity.setFlag(true, Entity.VISIBLE_MASK);
                PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
                physicComponent.setPhysicsEnabled(true);
                // Registration is needed for update to drive the pulsing animation.
                registerSystem();
                scaleAnim.reset();
                return;
            }
            case 2: {
                entity.setFlag(true, Entity.VISIBLE_MASK);
                PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
                physicComponent.setPhysicsEnabled(false);
                // Start and end scale are both the current scale, so only the alpha changes,
                // fading 1 to 0 over 0.2 seconds.
                floatAnim.startScale = entity.scaleX;
                floatAnim.endScale = entity.scaleX;
                floatAnim.startAlpha = 1;
                floatAnim.endAlpha = 0;
                floatAnim.scaleInterpolation = Interpolation.exp10Out;
                floatAnim.tintInterpolation = Interpolation.fade;
                floatAnim.setDuration(0.2f);
                floatAnim.reset();
                return;
            }
            case 3: {
                entity.setFlag(false, Entity.VISIBLE_MASK);
                return;
            }
            case 4: {
                entity.setFlag(false, Entity.VISIBLE_MASK);
                PhysicComponent physComp = entity.getComponent(PhysicComponent.class);
                physComp.setPhysicsEnabled(true);
                return;
            }
            case 6: {
                entity.setFlag(true, Entity.VISIBLE_MASK);
                PhysicComponent physComp = entity.getComponent(PhysicComponent.class);
                physComp.setPhysicsEnabled(true);
                registerSystem();
                // Starts from a tiny non-zero scale rather than 0. The entity's scale is set right
                // away, so the item does not flash at full size before the first animation frame.
                floatAnim.startScale = 0.00001f;
                floatAnim.endScale = 1;
                floatAnim.startAlpha = 0;
                floatAnim.endAlpha = 1;
                floatAnim.scaleInterpolation = Interpolation.swingOut;
                floatAnim.tintInterpolation = Interpolation.exp10Out;
                floatAnim.setDuration(0.3f);
                floatAnim.reset();
                entity.scaleX = (floatAnim.startScale);
                entity.scaleY =floatAnim.startScale;
                entity.markUpdated();
            }
        }
    }

    @Override
    public void onBodyAdded(PhysicComponent contact, boolean noOtherContacts) {

        PlayerComponent player = entity.world.playerComponent;

        // Only contact with the player's own entity picks the item.
        if (contact.entity.m_entityId != player.entity.m_entityId)
            return;

        boolean disabled = player.isDisabled();

        TagConfig tagConfig = MainGame.instance.getTagConfig();
        boolean inTubeOnly = m_playerInTubeRequired
                || entity.tagId == tagConfig.m_isInTubeTagId;
        // Items that require the player to be in a tube (state 5) are picked only while the player
        // is disabled. Ordinary items (state 2) are picked only while the player is not disabled.
        int state = inTubeOnly ? 5 : 2;

        if (state == 5 && !disabled) {
            return;
        }
        if (state == 2 && disabled) {
            return;
        }
        setState(state);
        // onPicked runs after the state change, so subclasses react to an item that is already
        // hidden or fading.
        onPicked(contact.entity);
    }

    @Override
    public void onBodyRemoved(PhysicComponent body, boolean noOtherContacts) {

    }

    @Override
    public void onComponentAdded(Component comp) {

        IGPickableComponent pickableComp = (IGPickableComponent) comp;

        pickableComp.m_state = m_state;
        pickableComp.m_playerInTubeRequired = m_playerInTubeRequired;
        // The sound reference is shared with the new component, while the FX prefab reference
        // below is copied.
        pickableComp.m_pickedSound = m_pickedSound;

        GDBObjectRefTyped<EntityEditorPrefab> myFXPrefabRef = m_pickedFXPrefabRef;
        if (myFXPrefabRef != null) {
            GDBObjectRefTyped<EntityEditorPrefab> compFxPrefabRef = pickableComp.m_pickedFXPrefabRef;
            if (compFxPrefabRef == null) {
                pickableComp.m_pickedFXPrefabRef = myFXPrefabRef.copy();
            } else {
                compFxPrefabRef.copyFrom(myFXPrefabRef);
            }
        }
    }

    /**
     * Subclasses override this to apply pick effects. The base version sends pickEvent to this
     * entity's components and plays the optional sound.
     */
    public void onPicked(Entity picker) {
        entity.dispatchEvent(pickEvent);
        GDBObjectRefTyped<SoundResource> pickedSound = m_pickedSound;
        if (pickedSound != null) {
            pickedSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
        }
    }

    @Override
    public void onEnterWorld(World world) {
        PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
        // Receives the contact callbacks. onLeaveWorld removes this listener again.
        physicComponent.addListener(this);
        setState(m_state);
    }

    @Override
    public void onEnterWorldFlagged(World world, boolean loaded) {
        super.onEnterWorldFlagged(world, loaded);

        // setState dereferences both animations without null checks, so they must exist before
        // onEnterWorld.
        ensureFloatAnim();
        ensureScaleAnim();
    }

    @Override
    public void onEvent(ComponentEvent event) {
        if (event != null && event instanceof IGActivationComponent.ActivationEvent) {
            // Only an item in state 0 (hidden, physics off) respawns through the grow-in
            // animation.
            if (m_state == 0) {
                setState(6);
            }
        }
    }

    @Override
    public void onLeaveWorld(World world) {
        unregisterSystem();
        PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
        physicComponent.removeListener(this);
    }

    @Override
    public void onInitialize(World world) {
        PhysicComponent physComp = entity.getComponent(PhysicComponent.class);

        // Unlike the locker, this does not call the parent initialization.
        physComp.m_physFlags |= PhysicComponent.SKIP_STOP_COLLIDE_FLAG;
    }
}

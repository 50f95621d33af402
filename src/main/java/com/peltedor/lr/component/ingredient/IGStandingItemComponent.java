/*
 * Runs a small state machine for a standing item: activate starts a scale-and-fade appear, which
 * hands off to an endless scale pulse, and a fallout plays the appear in reverse before hiding the
 * item. onEnterWorld resets to off, hides the entity and creates both actions with the parent
 * entity as their actor; a layer change points that actor at the new parent. update only runs
 * while registered, which setState(1) does and setState(0) undoes.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.content.action.PingPongScaleAction;
import com.peltedor.lr.content.action.ScaleTintAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGStandingItemComponent extends Component {
    
    /**
     * Shared by the appear and fallout states; setState rewrites its scale, alpha and easing
     * before each reset.
     */
    protected ScaleTintAction scaleTint;
    protected PingPongScaleAction pingPong;
    /**
     * 0 off, 1 appear, 2 idle, 3 fallout; change it through setState so the entry steps run.
     */
    protected int state = 0;

    private void initScaleTint(Entity parent) {
        if (scaleTint == null) {
            scaleTint = new ScaleTintAction(0.3f, 0.0f);
            scaleTint.target = entity;
            scaleTint.setActor(parent);
        }
    }

    private void initPingPong(Entity parent) {
        if (pingPong == null) {
            pingPong = new PingPongScaleAction(entity, 0.6f, 0.97f, 1.03f);
            pingPong.setActor(parent);
        }
    }

    @Override
    public void update(float delta) {
        switch (state) {
            case 0: //STATE_OFF
            break;
            case 1: //STATE_APPEAR
                // act returns true when the action finishes, so the appear ends by switching to
                // the idle pulse.
                if (scaleTint.act(delta)) setState(2);
                break;
            case 2: //STATE_IDLE
                // Idle ignores act's result, so the pulse keeps running until the state changes.
                pingPong.act(delta);
                break;
            case 3: //STATE_FALLOUT
                if (scaleTint.act(delta)){
                    // Fallout ends in the off state, which hides the item and unregisters its
                    // update.
                    setState(0);
                }
                break;
        }
    }

    protected void setState(final int state) {
        // Setting the current state again does nothing, so a repeated call does not restart a
        // running animation.
        if (state != this.state) {
            switch (this.state = state) {
                case 0: //STATE_OFF
                    entity.setFlag(false, Entity.VISIBLE_MASK);
                    unregisterSystem();
                    break;
                case 1: //STATE_APPEAR
                    registerSystem();
                    // Grows from a near-zero scale to 1 while fading in from transparent.
                    scaleTint.startScale = 0.00001f;
                    scaleTint.endScale = 1.0f;
                    scaleTint.startAlpha = 0.0f;
                    scaleTint.endAlpha = 1.0f;
                    scaleTint.scaleInterpolation = Interpolation.swingOut;
                    scaleTint.tintInterpolation = Interpolation.exp10Out;
                    scaleTint.reset();

                    entity.setFlag(true, Entity.VISIBLE_MASK);
                    break;
                case 2: //STATE_IDLE
                    pingPong.reset();
                    break;
                case 3: //STATE_FALLOUT
                    // Shrinks from the current scale, so a fallout during the idle pulse starts
                    // without a jump.
                    scaleTint.startScale = entity.scaleX;
                    scaleTint.endScale = 0.00001f;
                    scaleTint.startAlpha = 1.0f;
                    scaleTint.endAlpha = 0.0f;
                    scaleTint.scaleInterpolation = Interpolation.swingIn;
                    scaleTint.tintInterpolation = Interpolation.exp5In;
                    scaleTint.reset();
                    break;
            }
        }
    }

    @Override
    public void onEnterWorld(World world) {
        // Assigned directly rather than through setState, so no entry steps run and the entity is
        // hidden by hand instead.
        state = 0;
        entity.setFlag(false, Entity.VISIBLE_MASK);
        // The init methods only create each action once, so a later onEnterWorld keeps the actor
        // from the first entry until a layer change replaces it.
        final Entity parent = entity.getWorld().getEntityById(entity.parentId);
        initScaleTint(parent);
        initPingPong(parent);
    }

    @Override
    public void onEvent(ComponentEvent componentEvent) {
        if (componentEvent != null && componentEvent instanceof Entity.EntityLayerChange) {
            final Entity.EntityLayerChange entityLayerChange = (Entity.EntityLayerChange) componentEvent;
            final Entity parent = entity.getWorld().getEntityById(entityLayerChange.newParentId);
            // Expects both actions to have been created by onEnterWorld before any parent change
            // arrives.
            pingPong.setActor(parent);
            scaleTint.setActor(parent);
        }
    }

    @Override
    public void onLeaveWorld(World world) {
        // Leaving the world forces the off state, hiding the item and unregistering its update.
        setState(0);
    }

    public void activate() {
        // Needs onEnterWorld to have run first, since the appear uses scaleTint; has no effect
        // while already appearing.
        setState(1);
    }
}

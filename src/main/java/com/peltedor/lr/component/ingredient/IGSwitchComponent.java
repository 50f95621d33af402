/*
 * Makes a switch push its linked entity a short way along the switch's facing once a body touches
 * it. The linked entity is looked up lazily and cached; if it is missing when the switch enters
 * the world, update keeps retrying until it resolves. The push is an InterpolateAction built on
 * first use and rebuilt from current positions on every later reset, driven by update until it
 * finishes and unregisters.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.action.InterpolateAction;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGSwitchComponent extends IGActivationComponent {
    private InterpolateAction interpolate;
    /**
     * Set by onBodyAdded and cleared on entering the world; update does nothing until it is true.
     */
    private boolean bodyAdded;
    /**
     * Cache for resolveLinkedEntity; null means not found yet and causes another lookup.
     */
    private Entity linkedEntity;

    private void initInterpolate() {
        if (interpolate == null) {
            final Entity linked = resolveLinkedEntity();
            final Vector2 dir = Globals.tempVec1;
            // Angles beyond 90 degrees either way are turned around, e.g. 120 becomes 300, giving
            // direction (0.5, -0.866) and, after scaling by 4.3, an offset of about (2.15, -3.72).
            final float angle = Math.abs(this.entity.angle) > 90 ? this.entity.angle + 180 : this.entity.angle;
            dir.set(MathUtils.cosDeg(angle), MathUtils.sinDeg(angle));
            dir.scl(4.3f);
            interpolate = new InterpolateAction(linked, linked.originX, linked.originY,
                    linked.originX + dir.x, linked.originY + dir.y, 0.08f, 0, Interpolation.linear, false) {
                @Override
                public void reset() {
                    final Entity linked = resolveLinkedEntity();
                    this.target = linked;
                    final Vector2 dir = Globals.tempVec1;
                    final float angle = Math.abs(IGSwitchComponent.this.entity.angle) > 90 ? IGSwitchComponent.this.entity.angle + 180 : IGSwitchComponent.this.entity.angle;
                    dir.set(MathUtils.cosDeg(angle), MathUtils.sinDeg(angle));
                    dir.scl(4.3f);
                    this.startX = linked.originX;
                    this.startY = linked.originY;
                    this.endX = linked.originX + dir.x;
                    this.endY = linked.originY + dir.y;
                    super.reset();
                }
            };
        } else {
            interpolate.reset();
        }
    }

    @Override
    public void update(float delta) {
        // Records whether the link was still missing before this frame's lookup.
        final boolean resolving = this.linkedEntity == null;
        if (resolveLinkedEntity() != null && bodyAdded) {
            // A link found only after the body was added builds or resets the action now.
            if (resolving)
                initInterpolate();
            // When the push finishes, update stops until onBodyAdded registers it again.
            if (interpolate.act(delta)) {
                unregisterSystem();
            }
        }
    }

    @Override
    public void onBodyAdded(final PhysicComponent physicComponent, final boolean noOtherContacts) {
        super.onBodyAdded(physicComponent, noOtherContacts);
        bodyAdded = true;
        // Without a link yet, update builds the action once the lookup succeeds.
        if (resolveLinkedEntity() != null)
            initInterpolate();
        registerSystem();
    }

    @Override
    public void onEnterWorld(World world) {
        super.onEnterWorld(world);
        linkedEntity = null;
        bodyAdded = false;
        // Registers only so update can retry the lookup; otherwise registration waits for
        // onBodyAdded.
        if (resolveLinkedEntity() == null) {
            registerSystem();
        }
    }

    @Override
    public void onInitialize(World world) {
        entity.getComponent(PhysicComponent.class).m_physFlags |= PhysicComponent.SKIP_STOP_COLLIDE_FLAG;
        m_activationPeriod = 0.0f;
        super.onInitialize(world);
    }

    public Entity resolveLinkedEntity() {
        if (linkedEntity == null) {
            final LinkedEntityComponent linkedEntityComponent = entity.getComponent(LinkedEntityComponent.class);
            if (linkedEntityComponent != null) {
                // Uses the last linked id; a failed lookup leaves the cache null so the next call
                // tries again.
                return linkedEntity = linkedEntityComponent.getLinkedEntity(linkedEntityComponent.m_linkedEntityIds.size - 1);
            }
        }
        return linkedEntity;
    }
}

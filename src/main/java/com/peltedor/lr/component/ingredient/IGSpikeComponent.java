/*
 * Turns physics on for one specific spike prefab when an interpolated move starts, and off again
 * when a backward interpolation stops, but only while m_transBehavior is 1; every other prefab,
 * behavior or action type is ignored.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.action.Action;
import com.peltedor.lr.content.action.InterpolateAction;

import org.nustaq.serialization.annotations.Transient;

/**
 * Ingredient spike
 */
@Transient
public final class IGSpikeComponent extends IGRelativeMovementComponent {

    @Override
    public void onActionStart(Action action) {
        if (entity.prefabId == -850056751 && m_transBehavior == 1 && action instanceof InterpolateAction) {
            PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
            // Returns early if the entity has no PhysicComponent or physics is already on, so
            // enabling happens once per start.
            if (physicComponent == null || physicComponent.isPhysicsEnabled()) return;
            physicComponent.setPhysicsEnabled(true);
        }
    }

    @Override
    public void onActionStop(Action action) {
        if (entity.prefabId == -850056751 && m_transBehavior == 1 && action instanceof InterpolateAction) {
            // A forward interpolation finishing leaves physics enabled; only the return trip
            // disables it.
            if(((InterpolateAction) action).forward) return;
            final PhysicComponent physicComponent = entity.getComponent(PhysicComponent.class);
            if (physicComponent == null) return;
            physicComponent.setPhysicsEnabled(false);
        }
    }
}

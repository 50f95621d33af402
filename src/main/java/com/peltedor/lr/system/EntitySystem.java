/*
 * Base class for engine systems: each lifecycle hook is an empty default for subclasses to
 * override, and a system starts enabled with priority 0 unless given one.
 */
package com.peltedor.lr.system;

import com.peltedor.lr.entity.EntityEngine;
import com.peltedor.lr.entity.World;

public abstract class EntitySystem {
    private boolean enabled;
    private EntityEngine owner;
    public int priority;

    public EntitySystem() {
        this(0);
    }

    public EntitySystem(int priority) {
        this.priority = priority;
        this.enabled = true;
    }

    public void dispose() {
    }

    public void update(float deltaTime) {
    }

    public void onAddToWorld(World world) {
    }

    public void onAttach(EntityEngine engine) {
    }

    public void setEnabled(boolean val) {
        this.enabled = val;
    }

    public void reset() {
    }

    public void onRemovedFromWorld(World world) {
    }

    public void onDetach(EntityEngine engine) {
    }

    public void draw() {
    }

    /**
     * The owner is stored before onAttach and cleared before onDetach; both methods are final, so
     * subclasses hook in only through those callbacks.
     */
    public final void attach(EntityEngine engine) {
        this.owner = engine;
        this.onAttach(engine);
    }

    public final void detach(EntityEngine engine) {
        this.owner = null;
        this.onDetach(engine);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}

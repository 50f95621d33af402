/*
 * Gives entity parts empty lifecycle hooks for subclasses to override, and reads and writes all
 * fields as JSON by reflection. registerSystem and unregisterSystem add this component to, or
 * remove it from, the engine's UpdateSystem. Bit 0 of componentFlags records membership, so
 * repeated calls do nothing.
 */
package com.peltedor.lr.entity;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Pool;
import com.peltedor.lr.system.UpdateSystem;

import org.nustaq.serialization.annotations.Transient;

@Transient
public class Component implements Pool.Poolable, Json.Serializable {
    /**
     * Bit 0 is set only while the UpdateSystem has accepted this component.
     */
    private int componentFlags;
    public Entity entity;
    public int priority = 10;

    /**
     * Clearing the flags makes a pooled component forget its UpdateSystem membership, so the next
     * registerSystem adds it again.
     */
    @Override
    public void reset() {this.componentFlags = 0;}
    public void update(float delta){}

    @Override
    public void read(Json json, JsonValue jsonData) {
        json.readFields(this, jsonData);
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }
    public void onComponentAdded(Component component) {}
    public void onEnterWorld(World world) {}
    public void onEnterWorldFlagged(World world, boolean loadedScene) {}
    public void onEvent(ComponentEvent event) {}
    public void onSpawned() {}
    public void onDispose() {}

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public void onLeaveWorld(World world) {}
    public void onLateUpdate() {}

    public void onInitialize(World world) {}

    /**
     * If the component is already registered, registerSystem skips the add, so the new priority
     * only counts for a component that is not yet in the system.
     */
    protected void setPriority(int priority) {
        this.priority = priority;
        registerSystem();
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Needs the entity, its world and its engine set. The bit is set only when add returns true,
     * so a refused add can be retried later.
     */
    protected void registerSystem() {
        final int componentFlagSystem =  1 << 0;
        if ((componentFlags & componentFlagSystem) == 0) {
            UpdateSystem updateSystem = entity.getWorld().getEngine().getSystem(UpdateSystem.class);
            if (updateSystem.add(this)) {
                componentFlags |= componentFlagSystem;
            }
        }
    }

    protected void unregisterSystem() {
        final int componentFlagSystem =  1 << 0;
        if ((componentFlags & componentFlagSystem) != 0) {
            UpdateSystem updateSystem = entity.getWorld().getEngine().getSystem(UpdateSystem.class);
            if (updateSystem.remove(this)) {
                componentFlags &= ~componentFlagSystem;
            }
        }
    }



}

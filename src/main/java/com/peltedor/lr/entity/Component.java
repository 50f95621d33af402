package com.peltedor.lr.entity;

import com.badlogic.gdx.utils.ab;
import com.badlogic.gdx.utils.o;
import com.badlogic.gdx.utils.q;
import com.peltedor.lr.system.UpdateSystem;

import org.nustaq.serialization.annotations.Transient;

/**
 * Base for entity behaviour. Every hook is empty, so subclasses override only what they use.
 */
@Transient
public class Component implements ab.a_2, o.c {
    /**
     * Bit 0 records whether this component is registered with UpdateSystem.
     */
    private int componentFlags;
    public Entity entity;
    public int priority = 10;

    @Override
    public void a() {this.componentFlags = 0;}
    public void update(float delta){}

    @Override
    public void a(o json, q jsonData) {
        json.a(this, jsonData);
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
     * registerSystem does nothing once registered, so a later priority change does not
     * re-register.
     */
    protected void setPriority(int priority) {
        this.priority = priority;
        registerSystem();
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Requires entity to be set and in a world with an engine. The bit is set only when register
     * succeeds, so a refused registration is retried on the next call.
     */
    protected void registerSystem() {
        final int componentFlagSystem =  1 << 0;
        if ((componentFlags & componentFlagSystem) == 0) {
            UpdateSystem updateSystem = entity.getWorld().getEngine().getSystem(UpdateSystem.class);
            if (updateSystem.register(this)) {
                componentFlags |= componentFlagSystem;
            }
        }
    }

    /**
     * The bit is kept when unregister fails, so the call can be repeated.
     */
    protected void unregisterSystem() {
        final int componentFlagSystem =  1 << 0;
        if ((componentFlags & componentFlagSystem) != 0) {
            UpdateSystem updateSystem = entity.getWorld().getEngine().getSystem(UpdateSystem.class);
            if (updateSystem.unregister(this)) {
                componentFlags &= ~componentFlagSystem;
            }
        }
    }



}

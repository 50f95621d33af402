/*
 * Holds the sending entity for one dispatch and hands out its id; dispose clears the reference so
 * that a shared event keeps no entity alive.
 */
package com.peltedor.lr.entity;

/**
 * Base for the events sent to every component of an entity through Entity.dispatchEvent. Event
 * objects are shared, so the sender is set before each dispatch and handlers must not keep them.
 */
public abstract class ComponentEvent {
    /**
     * The entity that sends the event.
     */
    protected Entity entity;

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * The sender's entity id. A receiver that follows another entity stores this id in its own
     * parentId field.
     */
    public int getSenderId() {
        // Needs setEntity first; after dispose the entity is null and this call fails with a
        // NullPointerException.
        return entity.getEntityId();
    }

    public void dispose() {
        entity = null;
    }
}

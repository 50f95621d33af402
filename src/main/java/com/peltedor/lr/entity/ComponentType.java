package com.peltedor.lr.entity;

import com.badlogic.gdx.utils.Bits;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Identifies each component by class, all entities must have the component type ID associated with the entity using
 * the exact same class to associate with it.
 * An entity is just a collection of components, the components define the interconnectivity with the systems
 */
public final class ComponentType {

    /**
     * getFor and everything built on it need init to have run, since the map is null before that
     * and after reset.
     */
    private static ObjectMap<Class<? extends Component>, ComponentType> componentTypes;

    private static int nextTypeId = 0;

    private final int id;

    /**
     * Assigns the next free type ID
     */
    private ComponentType() {
        // IDs are handed out from 0 in first-use order. For example, classes first seen as A, B, C
        // get 0, 1, 2.
        id = nextTypeId++;
    }

    /**
     * Get the component type for a class, creating it on first use
     */
    public static ComponentType getFor(Class<? extends Component> cls) {

        ComponentType type = componentTypes.get(cls);
        if (type == null) {
            type = new ComponentType();
            componentTypes.put(cls, type);
        }
        return type;
    }

    /**
     * Creates the type map if it does not exist yet
     */
    public static void init(){
        if(componentTypes == null) {

            componentTypes = new ObjectMap<>();
            // The counter restarts only when a new map is made, so IDs stay consistent with the
            // classes already registered.
            nextTypeId = 0;
        }
    }

    /**
     * Get the component ID for the class. The ID is unique per component class
     */
    public static int getIndexOf(Class<? extends Component> component) {
        return getFor(component).getId();
    }

    /**
     * Each class contributes its type ID, and a class not seen before is registered here, which
     * takes the next ID.
     */
    public static Bits createMask(Class<? extends Component>... componentTypes) {

        Bits componentMask = new Bits();
        for (Class<? extends Component> componentType : componentTypes) {
            componentMask.set(getIndexOf(componentType));
        }
        return componentMask;
    }

    public static <T extends Component> T getComponent(Class<T> type, Entity entity) {
        return entity.getComponent(getFor(type));
    }

    /**
     * Clears all component types and restarts the ID counter
     */
    public static void reset(){
        componentTypes = null;
        nextTypeId = 0;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass()) {
            return false;
        }
        ComponentType other = (ComponentType) obj;
        // Equality and hash use the ID alone, so types created before and after a reset compare
        // equal when their IDs match, even for different classes.
        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}

/*
 * Forwards application start and end to ComponentType.init and ComponentType.reset; it holds no
 * state and cannot be instantiated.
 */
package com.peltedor.lr.entity;

/**
 * Sets up the component type registry at application start, so component types can be looked up
 * before the first world is built, and drops it at application end.
 */
public final class EntityRegistry {

    private EntityRegistry() {
    }

    public static void init() {
        ComponentType.init();
    }

    public static void dispose() {
        ComponentType.reset();
    }
}

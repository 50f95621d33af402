/*
 * Runs an ordered list of systems and keeps the live entity list, protecting both during update.
 * update sets the updating flag. While it is set, addEntity, removeEntity and the component
 * handler given to each entity queue their work instead of changing lists that the systems may be
 * walking, and flush applies the queues in a fixed order. A static constructor cache, managed by
 * init and dispose, backs createComponent for every engine. clear empties the entities and tears
 * down the systems, and the constructor calls it so that a new engine starts empty.
 */
package com.peltedor.lr.entity;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Constructor;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.peltedor.lr.system.EntitySystem;

/**
 * Holds the systems, in the order they were added, and the entities spawned into the world.
 * While update runs, entity additions and removals and component additions are queued, and flush
 * applies them.
 */
public class EntityEngine {

    /**
     * Adds a component to an entity that is in an engine.
     */
    public interface ComponentHandler {
        /**
         * Each entity holds this engine's handler while it is in the engine and loses it on
         * removal or clear.
         */
        void addComponent(Entity entity, Component component);
    }

    /**
     * Component constructors by class, shared by every engine. Set up by init and dropped by
     * dispose.
     */
    private static ObjectMap<Class<? extends Component>, Constructor> componentConstructors;

    private final Array<EntitySystem> systems = new Array<EntitySystem>();
    /**
     * Unordered arrays: removeValue may move the last element into the gap, so entity order is not
     * kept.
     */
    private final Array<Entity> entities = new Array<Entity>(false, 16);
    private final Array<Entity> pendingAdds = new Array<Entity>(false, 16);
    private final Array<Entity> pendingRemoves = new Array<Entity>(false, 16);
    // Queued component additions: the entity and the component share an index.
    private final Array<Entity> pendingComponentEntities = new Array<Entity>(false, 4);
    private final Array<Component> pendingComponents = new Array<Component>(false, 4);
    private boolean updating;

    private final ComponentHandler componentHandler = new ComponentHandler() {
        @Override
        public void addComponent(Entity entity, Component component) {
            // During update the pair is queued and attached in flush; otherwise the component goes
            // on at once.
            if (updating) {
                pendingComponentEntities.add(entity);
                pendingComponents.add(component);
            } else {
                entity.attachComponent(component);
            }
        }
    };

    public EntityEngine() {
        clear();
    }

    public static void init() {
        // Repeated init keeps the existing cache.
        if (componentConstructors == null) {
            componentConstructors = new ObjectMap<Class<? extends Component>, Constructor>();
        }
    }

    public static void dispose() {
        if (componentConstructors != null) {
            componentConstructors.clear();
            componentConstructors = null;
        }
    }

    /**
     * Builds a component through its public no-arg constructor.
     */
    public static Component createComponent(Class<? extends Component> type) {
        try {
            // Needs init first: with a null cache this line throws a NullPointerException, which
            // the catch below does not handle.
            Constructor constructor = componentConstructors.get(type);
            if (constructor == null) {
                // The no-arg lookup is done once per class, and later calls reuse the cached
                // constructor.
                constructor = ClassReflection.getConstructor(type);
                componentConstructors.put(type, constructor);
            }
            return (Component) constructor.newInstance();
        } catch (ReflectionException e) {
            // Reflection failures, such as a class without a public no-arg constructor, become
            // unchecked exceptions that name the class.
            throw new RuntimeException("Cannot create component " + type.getName(), e);
        }
    }

    /**
     * Systems keep the order they are added in, and every call walks them in that order.
     */
    public void addSystem(EntitySystem system) {
        // Nothing checks for duplicates: a system added twice is attached, updated and cleared
        // twice.
        systems.add(system);
        system.attach(this);
    }

    /**
     * Loads the world into every system, in the order the systems were added.
     */
    public void loadWorld(World world) {
        for (int i = 0; i < systems.size; i++) {
            systems.get(i).onAddToWorld(world);
        }
    }

    public void unloadWorld(World world) {
        for (int i = 0; i < systems.size; i++) {
            systems.get(i).onRemovedFromWorld(world);
        }
    }

    public <T extends EntitySystem> T getSystem(Class<T> systemType) {
        for (int i = 0; i < systems.size; i++) {
            EntitySystem system = systems.get(i);
            // Exact class match: a subclass of systemType is not found, and among systems of the
            // same class the first one added wins.
            if (system.getClass() == systemType) {
                return (T) system;
            }
        }
        return null;
    }

    /**
     * Disabled systems are skipped.
     */
    public void update(float deltaTime) {
        updating = true;
        for (int i = 0; i < systems.size; i++) {
            EntitySystem system = systems.get(i);
            // A disabled system stays in the list and is still reset, given worlds and cleared
            // with the others.
            if (system.isEnabled()) {
                system.update(deltaTime);
            }
        }
        updating = false;
    }

    /**
     * With delayed set, or while update runs, the entity joins the engine on the next flush.
     */
    public void addEntity(Entity entity, boolean delayed) {
        // A delayed entity waits in pendingAdds even outside update, so findEntityWith and
        // findComponent miss it until flush.
        if (delayed || updating) {
            pendingAdds.add(entity);
        } else {
            addEntityInternal(entity);
        }
    }

    public void removeEntity(Entity entity) {
        if (updating) {
            pendingRemoves.add(entity);
        } else {
            // Outside update the removal is immediate and also drops a still-queued delayed add.
            removeEntityInternal(entity);
        }
    }

    private void addEntityInternal(Entity entity) {
        // No duplicate check: the same entity added twice is listed twice, and removeValue then
        // takes out only one copy.
        entities.add(entity);
        // The handler routes the entity's later component additions through the engine's queueing
        // rule.
        entity.componentHandler = componentHandler;
    }

    private void removeEntityInternal(Entity entity) {
        // An entity removed before its delayed add is dropped from the queue as well.
        pendingAdds.removeValue(entity, true);
        entities.removeValue(entity, true);
        // Without the handler, the entity's component additions no longer go through this engine's
        // queue.
        entity.componentHandler = null;
    }

    /**
     * Applies the queued additions, then the removals, then the component additions.
     */
    public void flush() {
        // Adds run before removals, so an entity added and removed during the same update ends up
        // out; e.g. add(e) then remove(e) inside update leaves e out after flush.
        for (int i = 0; i < pendingAdds.size; i++) {
            addEntityInternal(pendingAdds.get(i));
        }
        pendingAdds.clear();

        for (int i = 0; i < pendingRemoves.size; i++) {
            removeEntityInternal(pendingRemoves.get(i));
        }
        pendingRemoves.clear();

        // Components go on last, in the order they were queued; a component queued for an entity
        // removed in this same flush is still handed to that entity's attachComponent.
        for (int i = 0; i < pendingComponents.size; i++) {
            pendingComponentEntities.get(i).attachComponent(pendingComponents.get(i));
        }
        pendingComponentEntities.clear();
        pendingComponents.clear();
    }

    /**
     * The first entity that has a component of the given class or of a subclass.
     */
    public Entity findEntityWith(Class<? extends Component> componentType) {
        // Linear scan in list order, which removals can change; returns null when no entity
        // matches.
        for (int i = 0; i < entities.size; i++) {
            Entity entity = entities.get(i);
            if (entity.getComponent(componentType) != null) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Component> T findComponent(Class<T> componentType) {
        for (int i = 0; i < entities.size; i++) {
            T component = entities.get(i).getComponent(componentType);
            if (component != null) {
                return component;
            }
        }
        return null;
    }

    /**
     * Resets every system. Entities and systems stay in the engine.
     */
    public void reset() {
        for (int i = 0; i < systems.size; i++) {
            systems.get(i).reset();
        }
    }

    /**
     * Drops every entity and queued operation, then detaches and disposes every system.
     */
    public void clear() {
        // Handlers are dropped first so the old entities stop routing components to this engine.
        for (int i = 0; i < entities.size; i++) {
            entities.get(i).componentHandler = null;
        }
        entities.clear();
        pendingAdds.clear();
        pendingRemoves.clear();
        pendingComponentEntities.clear();
        pendingComponents.clear();

        for (int i = 0; i < systems.size; i++) {
            EntitySystem system = systems.get(i);
            // Each system is detached and then disposed, and the list is emptied, so a cleared
            // engine needs its systems added again.
            system.detach(this);
            system.dispose();
        }
        systems.clear();
    }
}

/*
 * Tests the pooled engine's ordering rules. Systems receive the world load in the order they were
 * added, and update skips disabled systems. Entity and component changes requested during update
 * are held until flush. setUp resets and then re-initializes the component type registry, so each
 * test starts from a fresh registry. Recorder writes every load and update call into one shared
 * log and can run a hook inside update to make changes while the engine is updating.
 */
package com.peltedor.lr.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.peltedor.lr.pool.PooledEngine;
import com.peltedor.lr.system.EntitySystem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The engine as GameScreen drives it: systems in order, world loading, update, then flush. */
public class EntityEngineTest {

    /**
     * Empty component types used only to look entities up by type; MarkASub extends MarkA so one
     * test can hold a subclass and its base side by side.
     */
    public static class MarkA extends Component {
    }

    public static class MarkB extends Component {
    }

    public static class MarkASub extends MarkA {
    }

    public static class MarkC extends Component {
    }

    private static class Recorder extends EntitySystem {
        final String name;
        final List<String> log;
        /**
         * Optional hook run at the end of each update, used to request changes while the engine is
         * updating; null runs nothing.
         */
        Runnable onUpdate;

        Recorder(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void onAddToWorld(World world) {
            log.add("load " + name);
        }

        @Override
        public void update(float deltaTime) {
            log.add("update " + name);
            if (onUpdate != null) onUpdate.run();
        }
    }

    private final List<String> log = new ArrayList<>();
    private PooledEngine engine;

    @Before
    public void setUp() {
        // Reset comes before init so that types registered by earlier tests do not carry over.
        ComponentType.reset();
        ComponentType.init();
        engine = new PooledEngine();
    }

    /**
     * Builds an entity with one component; it is not yet in any engine.
     */
    private static Entity entity(int id, Component component) {
        Entity entity = new Entity();
        entity.m_entityId = id;
        entity.setDebugName("entity " + id);
        entity.addComponent(component);
        return entity;
    }

    @Test
    public void worldLoadsIntoEverySystemInOrderButUpdateSkipsDisabledOnes() {
        Recorder spawning = new Recorder("spawning", log);
        spawning.setEnabled(false);
        engine.addSystem(spawning);
        engine.addSystem(new Recorder("update", log));
        engine.addSystem(new Recorder("render", log));

        engine.loadWorld(new World());
        engine.update(0.016f);

        // The disabled spawning system still receives the world load, while update runs only the
        // two enabled systems, in the order they were added.
        assertEquals(List.of("load spawning", "load update", "load render", "update update", "update render"), log);
    }

    @Test
    public void changesRequestedDuringUpdateWaitForFlush() {
        final Entity leaving = entity(1, new MarkA());
        final Entity growing = entity(2, new MarkA());
        final Entity joining = entity(3, new MarkB());
        final MarkC late = new MarkC();
        engine.addEntity(leaving, false);
        engine.addEntity(growing, false);

        Recorder system = new Recorder("s", log);
        system.onUpdate = () -> {
            // All three requests below happen while the engine is inside update.
            engine.removeEntity(leaving);
            engine.addEntity(joining, false);
            growing.addComponent(late);
        };
        engine.addSystem(system);
        engine.update(0.016f);

        // Right after update nothing has changed yet: leaving is still the entity found with
        // MarkA, joining is absent, and late is not attached.
        assertSame(leaving, engine.findEntityWith(MarkA.class));
        assertNull(engine.findEntityWith(MarkB.class));
        assertNull(growing.getComponent(MarkC.class));

        // flush applies the held changes, so growing becomes the MarkA entity, joining is found
        // with MarkB, and late is attached.
        engine.flush();
        assertSame(growing, engine.findEntityWith(MarkA.class));
        assertSame(joining, engine.findEntityWith(MarkB.class));
        assertSame(late, growing.getComponent(MarkC.class));

        // Outside update, a component joins at once.
        MarkC direct = new MarkC();
        joining.addComponent(direct);
        assertSame(direct, joining.getComponent(MarkC.class));
    }

    @Test
    public void aBaseComponentJoinsBesideItsSubclassInsteadOfTakingItsPlace() {
        MarkASub sub = new MarkASub();
        Entity entity = entity(4, sub);
        MarkA base = new MarkA();
        entity.addComponent(base);

        assertSame(sub, entity.findComponent(MarkASub.class));
        // Adding a MarkA beside a MarkASub keeps both: findComponent by the subclass returns the
        // subclass instance, and getComponent(MarkA) returns the new base instance.
        assertSame(base, entity.getComponent(MarkA.class));
    }
}

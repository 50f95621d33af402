/*
 * Exercises World's pooled spawning without Robolectric. A definition entity with id 77 carries a
 * Counter model, a pool for id 77 is made from a one-entry PoolGroupDesc, and spawning desc draws
 * copies from that pool. The tests check that a despawned copy returns to the pool and is
 * refreshed from the model when reused. They also check that many copies spawned in a row are each
 * found by id, and that a removal still pending at deactivation fires onLeaveWorld once.
 */
package com.peltedor.lr.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEngine;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.entity.spawning.WorldChunk;

import org.junit.Before;
import org.junit.Test;

/** Pooled copies as the world spawns and despawns them (World.spawnFromDesc / flushRemovals). */
public class PooledEngineTest {

    /**
     * value is copied from the model to each copy, and leaves counts onLeaveWorld calls.
     */
    public static class Counter extends Component {
        public int value;
        public int leaves;

        /**
         * copy is the copy's component. Copying value from the model is what makes a reused copy
         * read 5 again after the test set it to 99.
         */
        @Override
        public void onComponentAdded(Component copy) {
            ((Counter) copy).value = value;
        }

        @Override
        public void onLeaveWorld(World world) {
            leaves++;
        }
    }

    private World world;
    private final Entity coin = new Entity();
    private final EntitySpawningDesc desc = new EntitySpawningDesc();

    @Before
    public void setUp() {
        // A fresh MainGame with an empty CharacterDesc is set up before the engine is initialized
        // and the world is built.
        new MainGame();
        MainGame.instance.characterDesc = new CharacterDesc();
        EntityEngine.init();
        PooledEngine engine = new PooledEngine();
        world = new World();
        world.setEngine(engine);

        coin.m_entityId = 77;
        coin.setFlag(true, Entity.GENERIC_MASK);
        Counter model = new Counter();
        model.value = 5;
        coin.addComponent(model);
        world.getEntityDefinitions().add(coin);
        // The definition is registered and the world initialized before the pool is created for
        // it.
        world.initialize(true);

        PoolDesc sizes = new PoolDesc();
        sizes.m_poolId = 77;
        PoolGroupDesc group = new PoolGroupDesc();
        group.m_poolDescArray = new Array<>();
        group.m_poolDescArray.add(sizes);
        // The group's only PoolDesc has m_poolId 77, matching the definition's id; its sizes are
        // left at their defaults.
        engine.getPool(coin, group);

        desc.m_entityId = 1001;
        // The prefab id 77 points spawns at the coin definition, and the copy is found under
        // m_entityId 1001.
        desc.m_prefabId = 77;
        desc.m_debugName = "coin copy";
    }

    @Test
    public void aDespawnedCopyGoesBackToItsDefinitionsPoolAndIsRefreshedWhenTakenAgain() {
        Entity first = world.spawnFromDesc(desc);
        // The spawned entity is a copy, not the definition itself.
        assertNotSame(coin, first);
        assertSame(first, world.getEntityById(1001));
        Counter counter = first.getComponent(Counter.class);
        assertEquals(5, counter.value);
        // The copy is changed here so the reuse below can show it was refreshed.
        counter.value = 99;

        world.scheduleRemoval(first);
        // scheduleRemoval only marks the copy; flushRemovals takes it out and drops its id lookup.
        world.flushRemovals();
        assertNull(world.getEntityById(1001));

        desc.m_entityId = 1002;
        Entity second = world.spawnFromDesc(desc);
        // The same Entity and Counter objects come back with value 5 again and the new id 1002.
        assertSame(first, second);
        assertSame(counter, second.getComponent(Counter.class));
        assertEquals(5, counter.value);
        assertEquals(1002, second.m_entityId);
    }

    /** Several copies in one frame, as IGCoinComponent's scoring plus or IGEmitterComponent's spawns. */
    @Test
    public void copiesSpawnedInTheSameMillisecondEachKeepTheirLookup() {
        Entity parent = world.spawnFromDesc(desc);
        Array<Entity> copies = new Array<>();
        // Twenty copies of prefab 77 are spawned back to back. Each must be found under its own
        // id, so no two may share a lookup key.
        for (int i = 0; i < 20; i++) copies.add(world.spawnCopy(77, parent));
        for (Entity copy : copies) assertSame(copy, world.getEntityById(copy.getEntityId()));
    }

    /** GameScreen deactivates the world while a removal is still pending. */
    @Test
    public void anEntityScheduledForRemovalLeavesOnceWhenTheWorldIsDeactivated() {
        // The world is given empty chunk data before deactivate runs.
        world.m_entitySpawningChunkArray = new Array<>();
        world.m_alwaysSpawnedEntityChunk = new WorldChunk();
        Counter counter = world.spawnFromDesc(desc).getComponent(Counter.class);

        world.scheduleRemoval(counter.getEntity());
        world.deactivate();
        // The pending removal and the deactivation together must call onLeaveWorld exactly once.
        assertEquals(1, counter.leaves);
    }
}

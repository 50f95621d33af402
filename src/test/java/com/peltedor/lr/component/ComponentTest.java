/*
 * Unit tests that spawn game components into a small world and check how they behave: copying,
 * scale binding, shared events, mover delays, platform ground offsets, switches and trails. setUp
 * builds the global game instance and its character description, initializes the entity engine,
 * and gives a pooled engine an update system and a collision system. It then attaches that engine
 * to a world and spawns a player entity with a physics body. Every other entity goes through
 * spawn, which registers a unique definition by id and enters it, so ids within one test must
 * differ. frames advances the global frame counter and runs only the update system, in steps of
 * 1/60 s.
 */
package com.peltedor.lr.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.component.ingredient.IGActivationComponent;
import com.peltedor.lr.component.ingredient.IGBindingComponent;
import com.peltedor.lr.component.ingredient.IGCoinComponent;
import com.peltedor.lr.component.ingredient.IGHierarchicalMoverComponent;
import com.peltedor.lr.component.ingredient.IGPlatformComponent;
import com.peltedor.lr.component.ingredient.IGRelativeMovementComponent;
import com.peltedor.lr.component.ingredient.IGSwitchComponent;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.component.renderer.TrailEffectRendererComponent;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEngine;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.pool.PooledEngine;
import com.peltedor.lr.system.CollisionSystem;
import com.peltedor.lr.system.RenderSystem;
import com.peltedor.lr.system.UpdateSystem;
import com.peltedor.lr.utils.Globals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Components spawned into a world as the world loading screen and the engine join them. */
public class ComponentTest {

    /**
     * Counts only activation events delivered to its entity, so a test can see whether a trigger
     * reached a linked target.
     */
    public static class Received extends Component {
        int events;

        @Override
        public void onEvent(ComponentEvent event) {
            if (event instanceof IGActivationComponent.ActivationEvent) events++;
        }
    }

    private PooledEngine engine;
    private World world;
    private PlayerComponent player;

    @Before
    public void setUp() {
        // The game instance must exist first, because the next line already writes through
        // MainGame.instance.
        new MainGame();
        MainGame.instance.characterDesc = new CharacterDesc();
        EntityEngine.init();
        engine = new PooledEngine();
        engine.addSystem(new UpdateSystem());
        engine.addSystem(new CollisionSystem());
        world = new World();
        world.setEngine(engine);
        Globals.init();
        player = new PlayerComponent();
        // The player is spawned as id 1 through the same path as every other entity, and its
        // component is added to the spawned entity that spawn returns; tests later reach the
        // player's body through player.entity.
        spawn(1, new PhysicComponent()).addComponent(player);
        world.playerComponent = player;
    }

    /** A unique definition, entered flagged as WorldLoadingScreen does, then spawned. */
    private Entity spawn(int id, Component... components) {
        Entity entity = new Entity();
        entity.m_entityId = id;
        entity.setFlag(true, Entity.UNIQUE_MASK);
        for (Component component : components) entity.addComponent(component);
        // The definition is added to the world's list before initialize(true) rebuilds the world,
        // and enter then spawns it through a spawning description that carries the same id.
        world.getEntityDefinitions().add(entity);
        world.initialize(true);
        entity.enterWorld(world, true);
        return enter(id);
    }

    /**
     * Builds a 4 by 4 spawning description for an id that is already registered and spawns from
     * it; the mover test also calls it alone to re-enter a removed unique entity and expects the
     * same instance back.
     */
    private Entity enter(int id) {
        EntitySpawningDesc desc = new EntitySpawningDesc();
        desc.m_entityId = id;
        desc.m_debugName = "entity " + id;
        desc.m_width = 4f;
        desc.m_height = 4f;
        return world.spawnFromDesc(desc);
    }

    /**
     * Each step bumps MainGame.instance.frameCount before updating, so per-frame logic sees a new
     * frame; 60 steps make one second, so frames(40) covers about 0.667 s.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            MainGame.instance.frameCount++;
            engine.getSystem(UpdateSystem.class).update(1 / 60f);
        }
    }

    @Test
    public void aLongShakeKeepsTheCameraUpdating() {
        // Loads libGDX's native libraries, which this test does itself before building a camera.
        GdxNativesLoader.load();
        CameraComponent camera = new CameraComponent();
        new Entity().addComponent(camera);
        camera.disable();
        camera.startShake(5f);
        // 400 steps of 1/60 s make about 6.67 s, more than the 5 s shake started on a disabled
        // camera; the x position is expected to settle within 10 units of 0.
        for (int i = 0; i < 400; i++) camera.update(1 / 60f);
        assertEquals(0f, camera.camera.position.x, 10f);
    }

    @Test
    public void copiesKeepTheirSettingsAndOwnThem() {
        Entity template = new Entity();
        PhysicComponent box = new PhysicComponent();
        // A three-point polygon, so the later size checks expect 3.
        box.m_localCollisionBox = new Array<>(new Vector2[] {new Vector2(0, 0), new Vector2(4, 0), new Vector2(2, 3)});
        IGRelativeMovementComponent movement = new IGRelativeMovementComponent();
        movement.m_transBehavior = 4;
        movement.m_transExtraOptionFlags = IGRelativeMovementComponent.rotAlignVelocityFlag;
        SpriteRendererComponent sprite = new SpriteRendererComponent();
        sprite.m_flags = 1;
        // the binding has no default local position
        template.addComponent(box).addComponent(movement).addComponent(sprite).addComponent(new IGBindingComponent());

        Entity first = PooledEngine.copyEntity(template, new Entity(), engine, true);
        Entity second = PooledEngine.copyEntity(template, new Entity(), engine, true);
        assertEquals(IGRelativeMovementComponent.rotAlignVelocityFlag, second.getComponent(IGRelativeMovementComponent.class).m_transExtraOptionFlags);
        assertEquals(1, second.getComponent(SpriteRendererComponent.class).m_flags);

        // Disposing the first copy must leave the polygon of both the second copy and the template
        // at three points.
        first.dispose();
        assertEquals("the other copy keeps its polygon", 3, second.getComponent(PhysicComponent.class).m_localCollisionBox.size);
        assertEquals(3, box.m_localCollisionBox.size);
    }

    @Test
    public void aBoundEntityTakesOnlyTheSignOfItsActorsScale() {
        Entity actor = spawn(10);
        actor.scaleX = 2f;
        actor.scaleY = 2f;
        Entity bound = spawn(11, new IGBindingComponent());
        // bindingEvent is one static event shared by every binding component, so its entity and
        // bound flag are set right before each dispatch.
        IGBindingComponent.bindingEvent.setEntity(actor);
        IGBindingComponent.bindingEvent.bound = true;
        bound.dispatchEvent(IGBindingComponent.bindingEvent);
        // With the actor at scale (2, 2) the bound entity is expected at 1; after flipping to -2
        // it is expected at -1, while scaleY stays 1, so only the sign carries over.
        frames(3);
        assertEquals(1f, bound.scaleX, 0f);
        actor.scaleX = -2f;
        frames(3);
        assertEquals(-1f, bound.scaleX, 0f);
        assertEquals(1f, bound.scaleY, 0f);
    }

    @Test
    public void disposingOneInstanceLeavesTheSharedEventsToTheOthers() {
        Entity target = spawn(21, new Received());
        LinkedEntityComponent links = new LinkedEntityComponent();
        // Links the trigger to id 21, so activating entity 22 should reach the Received component
        // on entity 21.
        links.m_linkedEntityIds.add(21);
        Entity trigger = spawn(22, new PhysicComponent(), links, new IGActivationComponent());
        Entity bound = spawn(23, new IGBindingComponent());
        spawn(24, new PhysicComponent(), new IGCoinComponent());
        // Entity 25 carries coin, activation and binding components and is disposed at once; the
        // checks below must still work for the remaining instances that share the same static
        // events.
        spawn(25, new PhysicComponent(), new IGCoinComponent(), new IGActivationComponent(), new IGBindingComponent()).dispose();

        // The player's body starting to collide with the trigger's body is expected to fire
        // exactly one activation at the linked target.
        trigger.getComponent(PhysicComponent.class).startCollide(player.entity.getComponent(PhysicComponent.class));
        assertEquals(1, target.getComponent(Received.class).events);
        // as the player binds what it stands on
        IGBindingComponent.bindingEvent.setEntity(target);
        IGBindingComponent.bindingEvent.bound = true;
        bound.dispatchEvent(IGBindingComponent.bindingEvent);
        // Binding to entity 21 is expected to make 21 the bound entity's parentId.
        assertEquals(21, bound.parentId);
        assertNotNull(IGCoinComponent.coinEvent);
    }

    @Test
    public void aMoverWaitsItsStartDelayOnEveryEntry() {
        IGHierarchicalMoverComponent mover = new IGHierarchicalMoverComponent();
        mover.m_startDelay = 0.5f;
        Entity entity = spawn(30, mover);
        // A 0.5 s delay is 30 steps, so 40 steps finish the timer.
        frames(40);
        assertTrue(mover.delayTimer.isDone());
        world.scheduleRemoval(entity);
        // The removal is scheduled and then flushed, so the next enter is a new entry into the
        // world.
        world.flushRemovals();
        mover.m_startDelay = 1f;
        assertSame(entity, enter(30));
        frames(40);
        // The delay was raised to 1 s, which is 60 steps, so 40 steps are not enough; another 30
        // make 70 and finish it, which shows the timer restarts with the current delay on every
        // entry.
        assertFalse("a second entry waits again", mover.delayTimer.isDone());
        frames(30);
        assertTrue(mover.delayTimer.isDone());
    }

    @Test
    public void leavingALowPlatformGivesThePlayerItsGroundOffsetBack() {
        IGPlatformComponent platform = new IGPlatformComponent();
        platform.m_normalGroundPos = 1f;
        PhysicComponent platformBody = spawn(41, new PhysicComponent(), platform).getComponent(PhysicComponent.class);
        PhysicComponent playerBody = player.entity.getComponent(PhysicComponent.class);

        platformBody.startCollide(playerBody);
        // While the player touches the platform, its ground offset follows m_normalGroundPos,
        // which is 1.
        assertEquals(1f, player.getGroundOffset(), 0f);
        platformBody.stopCollide(playerBody);
        assertEquals(1.7f, player.getGroundOffset(), 0f);
    }

    @Test
    public void aSwitchTouchedBeforeItsLinkExistsMovesTheLinkOnceItSpawns() {
        LinkedEntityComponent links = new LinkedEntityComponent();
        links.m_linkedEntityIds.add(51);
        // The switch links to id 51, which has not been spawned yet, and the player touches the
        // switch before the door exists.
        Entity switchEntity = spawn(50, new PhysicComponent(), links, new IGSwitchComponent());
        switchEntity.getComponent(PhysicComponent.class).startCollide(player.entity.getComponent(PhysicComponent.class));
        frames(2);

        // The door is spawned only after the touch and two frames; ten more frames must bring its
        // origin to (4.3, 0).
        Entity door = spawn(51);
        frames(10);
        assertEquals("pushed 4.3 along the switch's facing", 4.3f, door.originX, 0.001f);
        assertEquals(0f, door.originY, 0.001f);
    }

    @Test
    public void aTrailFirstUpdatedAtAnotherScaleStartsEmittingAtThePlayer() throws Exception {
        player.entity.scaleX = 0.5f;
        player.entity.scaleY = 0.5f;
        player.renderPosition.set(30f, 12f);
        TrailEffectRendererComponent trail = new TrailEffectRendererComponent();
        set(trail, "m_numTrailItems", 3);
        set(trail, "m_timeDuration", 1f);
        // setUp adds only the update and collision systems, so this test adds a RenderSystem
        // before spawning the trail.
        engine.addSystem(new RenderSystem());
        spawn(61, trail);

        frames(1);
        Array<TrailEffectRendererComponent.TrailItem> items = (Array<TrailEffectRendererComponent.TrailItem>) get(trail, "trailItems");
        // After one frame, the first item is expected at the player's render x of 30 even though
        // the player is at half scale; the second of the three items keeps alpha 0.
        assertEquals(30f, items.get(0).position.x, 0f);
        assertEquals("unused items stay expired", 0f, items.get(1).alpha, 0f);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the name must
        // be declared there; an unknown name throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Uses the same lookup as set and returns the field's value, boxed for primitive fields.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

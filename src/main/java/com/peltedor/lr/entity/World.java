package com.peltedor.lr.entity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.StreamUtils;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.component.CameraComponent;
import com.peltedor.lr.component.GroundSplineComponent;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.entity.spawning.WorldChunk;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.pool.PooledEngine;
import com.peltedor.lr.resource.ResourceLoader;
import com.peltedor.lr.serialization.SerializationHelper;

import java.io.InputStream;
import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;
import org.nustaq.serialization.FSTObjectInput;

/**
 * Represents the world and contains all entity and resource information that defines the level
 */
@Transient
public final class World implements Json.Serializable, ResourceLoader.LoadListener {
    /**
     * World size and chunk width are read from the map data; these values apply only when the data
     * leaves them unset.
     */
    @Serialize
    public float m_worldWidth = 10000f;
    @Serialize
    public float m_worldHeight = 90f;
    @Serialize
    public float m_worldChunkWidth = 500f;
    @Serialize
    public Array<WorldChunk> m_entitySpawningChunkArray;
    @Serialize
    public WorldChunk m_alwaysSpawnedEntityChunk;
    @Serialize
    public Vector2 m_worldStartPointPos;
    public Array<Entity> entityArray;
    @Serialize
    public Array<Entity> m_entityDefinitionArray;
    public PlayerComponent playerComponent;
    public CameraComponent cameraComponent;
    public GroundSplineComponent groundSplineComponent;
    public IntMap<Entity> entityPrefabs;
    @Serialize
    private String m_worldName;

    @Serialize
    private int m_id;

    // Keeps track of all spawned entities
    private Array<Entity> activeEntities;

    // Entities scheduled for removal, despawned on the next flush
    private Array<Entity> removedEntities;

    // Look up an entity from an ID
    private IntMap<Entity> entitiesById;

    @Serialize
    private ResourceLoader m_resourceLoader;

    // The pooled engine that manages our entity instances
    private PooledEngine engine;

    // The entity descriptor reused when spawning copies and prefabs
    private EntitySpawningDesc spawningDesc;

    private boolean unloaded;

    /**
     * Which containers exist depends on the launch mode. Only mode 0 builds the runtime lists, ID
     * lookup, spawning desc and resource loader. Modes 1 and 3 build only the editing arrays, and
     * any other mode builds none.
     */
    public World() {

        // Init the component type IDs
        ComponentType.init();

        unloaded = false;

        // ComponentType.init has already run, so component type IDs can be assigned while entities
        // are set up.
        if(MainGame.getLaunchMode() == 0){
            activeEntities = new Array<>(false, 16);
            removedEntities = new Array<>(false, 5);
            entitiesById = new IntMap<>();
            entityPrefabs = new IntMap<>();
            spawningDesc = new EntitySpawningDesc();
            m_entityDefinitionArray = new Array<>();
            m_resourceLoader = new ResourceLoader();
        }
        else if(MainGame.getLaunchMode() == 1 || MainGame.getLaunchMode() == 3){
            entityArray = new Array<>();
            m_entityDefinitionArray = new Array<>();
            entityPrefabs = new IntMap<>();
        }
    }

    /**
     * Spawn an entity with a definition and description
     */
    private Entity spawnEntity(Entity prefab, EntitySpawningDesc spawningDesc, boolean forceDynamic, int targetEntityId) {

        // A unique prefab is placed in the world as it is, with no copy. A generic one is replaced
        // by an instance from the engine pool. Any other prefab yields null, as does a null
        // prefab.
        Entity entity = prefab;
        if (entity != null) {
            // poolable (non unique), create a copy in the pooled engine
            if (!entity.hasFlag(Entity.UNIQUE_MASK)) {
                // Pool and make unique
                if (entity.hasFlag(Entity.GENERIC_MASK)) {
                    entity = engine.obtain(entity);
                    // Override unique ID
                    entity.m_entityId = spawningDesc.m_entityId;
                    entity.setDebugName(spawningDesc.m_debugName);

                    // Only spawnCopy and spawnPrefab pass true here; spawnFromDesc never does.
                    if (forceDynamic) {
                        // An entity instance replicated from a prefab is forced dynamic
                        entity.setFlag(true, Entity.DYNAMIC_MASK);
                    }
                } else {
                    // Trying to instantiate a pooled entity
                    entity = null;
                }
            }

            if (entity != null) {
                // prefabId receives the prefab ID, or 0 when no desc is given.
                entity.prefabId = (spawningDesc != null ? spawningDesc.m_prefabId : 0);
                // The parent's entity ID is stored here; spawnFromDesc passes 0.
                entity.parentId = targetEntityId;
                // Environment
                entity.setWorld(this);

                // Activate the entity in the engine
                engine.addEntity(entity, false);

                // Flags are set before the desc is applied, so the desc state is the last to touch
                // them.
                entity.setFlag(true, Entity.SPAWNED_MASK | Entity.VISIBLE_MASK);

                // Apply the state of the spawning desc
                if (spawningDesc != null) {
                    spawningDesc.applyTo(entity);
                    spawningDesc.dirty = true;
                }
                // spawnFrame receives the current frame count.
                entity.spawnFrame = MainGame.instance.frameCount;
                // Keep track
                activeEntities.add(entity);
                // The ID key is read after applyTo, so lookup uses whatever ID the desc left on
                // the entity.
                entitiesById.put(entity.m_entityId, entity);

                // Callback
                entity.enterWorld(this);

                // Immediately call onLoaded for new spawns if the resources are already loaded
                if(m_resourceLoader.isLoaded()) {
                    entity.onLoaded();
                }
            }
        }
        return entity;
    }

    /**
     * Load a world level
     * @return The loaded world
     */
    public static World load(String worldName, PooledEngine engine, boolean loadResources) {

        World world = null;

        // With resources, the binary .map is read through the game serializer. Without them, the
        // .map.json descriptor is read from the raw path.
        if(loadResources) {
            String worldPath = String.format("%s%s.map", getWorldRoot(worldName), worldName);
            InputStream in = Gdx.files.internal(worldPath).read();
            FSTObjectInput ser = new FSTObjectInput(in, MainGame.instance.getSerializer());
            try {
                world = (World) ser.readObject(World.class);
                ser.close();

            } catch (Exception e) {
                // A failed read leaves world null, so load returns null and the world is not
                // initialized.
                e.printStackTrace();
            } finally {
                StreamUtils.closeQuietly(in);
            }
        }
        else {
            // Load the level descriptor
            Json json = new Json();
            json.setIgnoreUnknownFields(true);
            String worldPath = String.format("%s%s.map.json", getWorldPath(worldName, true), worldName);
            world = json.fromJson(World.class, Gdx.files.absolute(worldPath));
        }

        if (world != null) {

            // The engine must be set before initialize, which copies the player entity through it.
            world.setEngine(engine);

            world.initialize(loadResources);
        }

        return world;
    }

    /**
     * World content path e.g. world/_testWorld//
     */
    public static String getWorldRoot(String worldName) {
        // For example, "abc" gives "world/abc//".
        return String.format("%s%s//", "world/", worldName);
    }

    public static String getWorldPath(String worldName, boolean loadResources) {
        // With loadResources false, "abc" gives ".\\world/abc//".
        return String.format("%s%s",  loadResources ? SerializationHelper.rawAssetsPath : ".\\", getWorldRoot(worldName));
    }

    public static String getMapPath(String worldName) {
        // For example, "abc" gives "world/abc//texpack".
        return String.format("%s%s",  getWorldRoot(worldName), getTexturePackName(worldName));
    }

    /**
     * De-spawns, removes and destroys the entity, releasing it back to the engine pool
     */
    private void despawnEntity(Entity entity) {

        // Call despawn
        entity.leaveWorld(this);

        entitiesById.remove(entity.m_entityId);
        activeEntities.removeValue(entity, true);

        // LOCK_UNSPAWN is cleared too, so a pooled instance taken again later starts without it.
        entity.setFlag(false, Entity.SPAWNED_MASK | Entity.DIRTY_MASK | Entity.VISIBLE_MASK | Entity.LOCK_UNSPAWN_MASK);
        // Environment
        entity.setWorld(null);

        // Release entity
        engine.removeEntity(entity);

        // Only unique entities release references. Pooled copies go back to the engine through
        // removeEntity.
        if (entity.hasFlag(Entity.UNIQUE_MASK)) {
            // Release retained references
            entity.releaseReferences();
        }
    }

    public static String getTexturePackName(String worldName) {
        return "texpack";
    }

    public Entity getEntityById(int entityId) {
        // ID 0 never reaches the lookup and always gives null.
        return entityId != 0 ? entitiesById.get(entityId) : null;
    }

    public Entity spawnCopy(int prefabId, Entity parentEntity) {

        Entity entity = null;
        if (entityPrefabs != null) {

            // Create a copy desc
            spawningDesc.m_posX = parentEntity.originX;
            spawningDesc.m_posY = parentEntity.originY;
            spawningDesc.m_width = parentEntity.sizeX;
            spawningDesc.m_height = parentEntity.sizeY;
            spawningDesc.m_rot = parentEntity.angle;
            spawningDesc.m_scaleX = parentEntity.scaleX;
            spawningDesc.m_scaleY = parentEntity.scaleY;

            spawningDesc.m_prefabId = prefabId;

            long timeStamp = System.currentTimeMillis();
            // The ID is the low 32 bits of the current time in milliseconds, moved past the IDs in
            // use, so two spawns in the same millisecond get different IDs.
            spawningDesc.m_entityId = (int) (timeStamp & 0xFFFFFFFF);
            while (entitiesById.containsKey(spawningDesc.m_entityId))
                spawningDesc.m_entityId++;

            // The prefab map is keyed by each definition's entity ID, as built in initialize.
            final Entity prefab = entityPrefabs.get(prefabId);

            entity = spawnEntity(prefab, spawningDesc, true, parentEntity.getEntityId());
        }

        return entity;
    }

    public Entity spawnFromDesc(EntitySpawningDesc entitySpawningDesc) {
        Entity entity = null;
        if (entityPrefabs != null) {
            final Entity prefab = entityPrefabs.get(entitySpawningDesc.resolveId());
            entity = spawnEntity(prefab, entitySpawningDesc, false, 0);
        }
        return entity;
    }

    @Override
    public void read(Json json, JsonValue jsonValue) {
        json.readFields(this, jsonValue);
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }

    /**
     * Schedules an entity for removal and then destroy later
     */
    public void scheduleRemoval(Entity entity) {

        // A dirty entity is already in the removal list
        if (entity.hasFlag(Entity.DIRTY_MASK))
            return;
        // Must be dirty to be removed (DO NOT UN-SPAWN!)
        entity.setFlag(true, Entity.DIRTY_MASK);
        // The entity is hidden at once but stays spawned and tracked until flushRemovals despawns
        // it.
        entity.setFlag(false, Entity.VISIBLE_MASK);
        removedEntities.add(entity);
    }

    public void setEngine(PooledEngine engine) {
        this.engine = engine;
    }

    public void initialize(boolean loadResources) {

        // Without resources, nothing is set up here: no listener, prefabs or chunk indices.
        if(loadResources) {

            if(m_resourceLoader != null) {
                m_resourceLoader.setListener(this);
                m_resourceLoader.setAtlasName(getMapPath(m_worldName));
            }

            // Create an entity from the player prefab
            CharacterDesc characterDesc = MainGame.instance.characterDesc;
            Entity player = characterDesc.getPlayerEntity();
            if (player != null) {
                // A new definition is built from the character's player entity, so that entity is
                // never registered itself.
                Entity entityDef = new Entity();
                entityDef.m_debugName = player.m_debugName;
                entityDef.m_entityId = player.m_entityId;
                // Copy all components
                PooledEngine.copyEntity(player, entityDef, engine, true);
                // Force add to entity definitions
                m_entityDefinitionArray.add(entityDef);

                EntitySpawningDesc playerDesc = characterDesc.getPlayerSpawningDesc();
                // The player desc is inserted at index 0, ahead of every other always-spawned
                // desc.
                m_alwaysSpawnedEntityChunk.getEntitySpawningDescs().insert(0, playerDesc);
            }

            if (m_entityDefinitionArray != null) {

                if (entityPrefabs != null) {
                    // The map is cleared first so a repeated initialize keeps no prefabs from the
                    // previous run.
                    entityPrefabs.clear();
                }

                // Create the prefab entity definitions (not instances. for this go to the engine directly)
                Iterator iterator = m_entityDefinitionArray.iterator();
                while (iterator.hasNext()) {
                    Entity entity = (Entity) iterator.next();
                    entity.initialize(this);
                    entityPrefabs.put(entity.getEntityId(), entity);
                }
            }

            if (m_entitySpawningChunkArray != null) {
                // Register each chunk
                for (int i = 0; i < m_entitySpawningChunkArray.size; i++) {
                    // Set chunk index
                    m_entitySpawningChunkArray.get(i).setChunkIndex(i);
                }
            }
        }
    }

    public boolean isLoaded(){
        return m_resourceLoader.isLoaded();
    }

    /**
     * Returns a list of active entities in the scene
     */
    public Array<Entity> getActiveEntities() {
        return activeEntities;
    }

    public Entity spawnPrefab(int prefabId, Entity parentEntity) {

        Entity entity = null;
        if (entityPrefabs != null) {

            spawningDesc.m_prefabId = prefabId;

            long timeStamp = System.currentTimeMillis();
            spawningDesc.m_entityId = (int) (timeStamp & 0xFFFFFFFF);
            while (entitiesById.containsKey(spawningDesc.m_entityId))
                spawningDesc.m_entityId++;

            final Entity prefab = entityPrefabs.get(prefabId);

            entity = spawnEntity(prefab, spawningDesc, true, parentEntity.getEntityId());
        }
        return entity;
    }

    public Array<WorldChunk> getSpawningChunks() {
        return m_entitySpawningChunkArray;
    }

    public Array<EntitySpawningDesc> getAlwaysSpawnedDescs() {
        return m_alwaysSpawnedEntityChunk.getEntitySpawningDescs();
    }

    public Array<Entity> getEntityDefinitions() {
        return m_entityDefinitionArray;
    }

    public EntitySpawningDesc getSpawningDesc() {
        return spawningDesc;
    }

    public PooledEngine getEngine() {
        return engine;
    }

    /**
     * Invoked when the resource loader is up and running
     */
    @Override
    public void onLoaded() {

        Iterator iterator = activeEntities.iterator();
        while (iterator.hasNext()) {
            ((Entity) iterator.next()).onLoaded();
        }
    }

    /**
     * Pending removals are flushed first, so entities about to leave are not given their desc
     * state again.
     */
    public void activate() {

        // Remove any pending removals
        flushRemovals();
        // Always spawned entities
        Array<EntitySpawningDesc> entitySpawningDescs = m_alwaysSpawnedEntityChunk.getEntitySpawningDescs();
        Iterator iterator = activeEntities.iterator();
        while (iterator.hasNext()) {
            Entity entity = (Entity) iterator.next();
            if (entity.hasFlag(Entity.ALWAYS_SPAWNED_MASK)) {
                // Search for the spawning desc using the entity ID
                Iterator descIterator = entitySpawningDescs.iterator();
                while (descIterator.hasNext()) {
                    EntitySpawningDesc entitySpawningDesc = (EntitySpawningDesc) descIterator.next();
                    // Only the first desc with a matching entity ID is applied.
                    if (entitySpawningDesc.m_entityId == entity.m_entityId) {
                        entitySpawningDesc.applyTo(entity);
                        break;
                    }
                }
            }

            entity.lateUpdate();
        }

        // Clear the dirty flags for chunk content
        Iterator chunkIterator = m_entitySpawningChunkArray.iterator();
        while (chunkIterator.hasNext()) {
            ((WorldChunk) chunkIterator.next()).clearAllDirty();
        }
    }

    public void dispose() {

        // Skipped when deactivate has already run, so despawning and the engine reset are not
        // repeated, and in launch modes 1 and 3, which build no runtime lists.
        if(!unloaded && activeEntities != null) {
            deactivate();
        }

        if (activeEntities != null) {
            Iterator iterator = activeEntities.iterator();
            while (iterator.hasNext()) {
                ((Entity) iterator.next()).dispose();
            }
            activeEntities.clear();
        }

        if (m_entitySpawningChunkArray != null) {
            for (int i = 0; i < m_entitySpawningChunkArray.size; i++) {
                m_entitySpawningChunkArray.get(i).dispose();
            }
            m_entitySpawningChunkArray.clear();
        }

        if (m_alwaysSpawnedEntityChunk != null) {
            m_alwaysSpawnedEntityChunk.dispose();
        }

        if (m_entityDefinitionArray != null) {
            Iterator iterator = m_entityDefinitionArray.iterator();
            while (iterator.hasNext()) {
                ((Entity) iterator.next()).dispose();
            }
            m_entityDefinitionArray.clear();
        }

        if (entitiesById != null) {
            entitiesById.clear();
        }

        if (removedEntities != null) {
            removedEntities.clear();
        }

        if (entityPrefabs != null) {
            entityPrefabs.clear();
        }

        if (engine != null) {
            engine.clear();
        }

        if(m_resourceLoader != null) {
            m_resourceLoader.unload();
        }

        engine = null;
        m_resourceLoader = null;
        entitiesById = null;
        removedEntities = null;
        entityPrefabs = null;
        playerComponent = null;
        cameraComponent = null;
        groundSplineComponent = null;
        spawningDesc = null;
        m_entityDefinitionArray = null;
        activeEntities = null;
        m_entitySpawningChunkArray = null;
        m_alwaysSpawnedEntityChunk = null;
        m_worldStartPointPos = null;

        // Reset the component type IDs
        ComponentType.reset();
    }

    public void deactivate() {

        // Schedule every active entity for removal
        Iterator iterator = activeEntities.iterator();
        while (iterator.hasNext()) {
            scheduleRemoval((Entity) iterator.next());
        }

        flushRemovals();

        // Reset the pooled engine
        engine.reset();

        // Reset the dirty flags for chunk content
        Iterator chunkIterator = m_entitySpawningChunkArray.iterator();
        while (chunkIterator.hasNext()) {
            ((WorldChunk) chunkIterator.next()).resetAllDirty();
        }
        m_alwaysSpawnedEntityChunk.resetAllDirty();

        cameraComponent = null;
        groundSplineComponent = null;
        playerComponent = null;

        // Marks the world as unloaded so dispose does not deactivate it a second time.
        unloaded = true;
    }

    public void flushRemovals() {
        Iterator iterator = removedEntities.iterator();
        while (iterator.hasNext()) {
            despawnEntity((Entity) iterator.next());
        }
        // The list is cleared after the loop because despawnEntity does not remove entries from
        // it.
        removedEntities.clear();
    }

    public boolean startLoadingResources() {
        return m_resourceLoader.startLoading();
    }

    public boolean unloadResources() {
        return m_resourceLoader.unload();
    }
}

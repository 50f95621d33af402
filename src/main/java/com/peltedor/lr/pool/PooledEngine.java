/*
 * Recycles copies of template entities instead of building new ones each time. obtain hands a
 * template to EntityPoolManager, which finds or creates an EntityPool for the template's id and
 * takes a GenericEntity from it; obtainEntity then copies the template's flags and components into
 * that entity. removeEntity sends a GenericEntity back to the pool matching its owner id. clear
 * and reset drop every pool, so later calls rebuild them from the pool configuration.
 */
package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Pool;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEngine;
import com.peltedor.lr.entity.World;

/** A subclass of {@link EntityEngine} that uses pools for entities. */
public class PooledEngine extends EntityEngine {
	final private EntityPoolManager entityPoolManager;
	
	public PooledEngine () {
		this(10, 100, 10, 100);
	}
	
	public PooledEngine (int entityPoolInitialSize, int entityPoolMaxSize, int componentPoolInitialSize, int componentPoolMaxSize) {
		entityPoolManager = new EntityPoolManager();
	}
	
	private class EntityPoolManager 
	{
		/**
		 * Keyed by the template entity's id, giving one pool per template, created on the first
		 * request.
		 */
		private final IntMap<EntityPool> poolsById = new IntMap<EntityPool>();
		
    	/**
    	 * Passes no group, so the new pool's sizes come only from PoolConfig.
    	 */
    	public GenericEntity obtain(Entity newEntity) {
    		return getPool(newEntity, null).obtainEntity();
    	}
    	
		/**
		 * Lookup order: a pool already cached for the id, then groupPool's descriptor, then
		 * PoolConfig for the id, then PoolConfig for the fixed fallback id. If no descriptor turns
		 * up, null is returned and nothing is cached, so the next call searches again.
		 */
		EntityPool getPool (Entity toBeCopied, PoolGroupDesc groupPool) {
			int entityId = toBeCopied.m_entityId;
			EntityPool pool = poolsById.get(entityId);
			if (pool == null) {
				PoolDesc poolDesc = null;
				if (groupPool != null) {
					poolDesc = groupPool.findPoolDesc(entityId);
				}
				if (poolDesc == null) {
					PoolConfig poolConfig = MainGame.instance.getPoolConfig();
					poolDesc = poolConfig.getPool(toBeCopied.m_entityId);
					if (poolDesc == null) {
						poolDesc = poolConfig.getPool(833544191); // Default
					}
				}
				if (poolDesc != null) {
					int initialSize = poolDesc.m_initialSize;
					int maxSize = poolDesc.m_maxSize;
					

					pool = new EntityPool (toBeCopied,  initialSize, maxSize);
					poolsById.put(toBeCopied.getEntityId(), pool);
				}
			}		
			return pool;
		}
		/**
		 * Each pool drops its free entities before the map forgets it, so the next obtain for any
		 * template builds a fresh pool.
		 */
		public void clearPools() {
			for (EntityPool entityPool : poolsById.values()) {
				entityPool.reset();
			}
			poolsById.clear();
		}  	
    	
    	/**
    	 * Only pools that getPool has already created are filled.
    	 */
    	public void prefill (World world) {
    		for (EntityPool entityPool : poolsById.values()) {
    			entityPool.prefill(world);
			}
    	}
    	

    	/**
    	 * Keyed by getOwnerId, the id fixed at construction, because GenericEntity.reset zeroes
    	 * m_entityId. Entities with no matching pool are dropped without error.
    	 */
    	public void release (Entity object) {
    		GenericEntity go = (GenericEntity)object;
    		// Casting null succeeds in Java, so this check still catches a null argument; a
    		// non-GenericEntity fails one line earlier with ClassCastException.
    		if (go == null) throw new IllegalArgumentException("object cannot be null.");
    		
    		int entityId = go.getOwnerId();
    		EntityPool entityPool = poolsById.get(entityId);
    		if (entityPool == null) {
    			return;
    		}
    		entityPool.free(go);
    	}
	}
	
    /** Pool of {@link GenericEntity} copies of an owner entity. */
   public class EntityPool extends Pool<GenericEntity> {
     	final Entity owner;
     	final int initialSize;

      	public EntityPool(Entity owner, int initialSize, int max) {
    		super (initialSize, max);
    		this.owner = owner;
    		this.initialSize = initialSize;
    	}

    	/**
    	 * Each new copy stores the owner's id, which getOwnerId returns later so release can find
    	 * this pool.
    	 */
    	protected GenericEntity newEntity() {
    		return new GenericEntity(owner.m_entityId);
    	}
    	
        public GenericEntity obtainEntity() {
        	// Read before super.obtain() so it reflects the state before this take. When getFree() is 0,
        	// copyEntity builds new components and the entity is entered flagged with a null
        	// world. Otherwise the existing components are refreshed in place.
        	boolean isPoolEmpty = getFree() == 0;
        	GenericEntity entity = super.obtain();
        	copyEntity(owner, entity, PooledEngine.this, isPoolEmpty);
        	if (isPoolEmpty) {
        		entity.enterWorld(null, false);
        	}
        	return entity;
        }        
             	
    	@Override
    	protected GenericEntity newObject() {
    		return newEntity();
    	}

    	/**
    	 * Sends the base Pool API through the copying step as well; obtainEntity calls
    	 * super.obtain(), so this override does not recurse.
    	 */
    	@Override
    	public GenericEntity obtain() {
    		return obtainEntity();
    	}
    	
    	/**
    	 * All initialSize entities are taken and entered into the world before the batch is handed
    	 * back through freeAll(...).
    	 */
    	void prefill (World world) {
    		Array<GenericEntity> initialItems = new Array<GenericEntity> (false, initialSize);
    		for (int ii=0; ii < initialSize; ii++) {
    			GenericEntity entity = obtainEntity();
    			entity.enterWorld(world, false);
    			initialItems.add(entity);
    		}
    		freeAll(initialItems);
    	}

    	public void reset() {
    		clear();
    	}
   }

    @Override
    public void removeEntity(Entity entity) {
    	// An entity whose id is 0 is skipped entirely: it is neither removed from the engine nor
    	// released. GenericEntity.reset sets m_entityId to 0.
    	if (entity.getEntityId() == 0)
    		return;
    	
    	super.removeEntity(entity);
    	
    	// Only GenericEntity instances are handed back to a pool; other entities are just removed.
    	if (entity instanceof GenericEntity) {
    		entityPoolManager.release(entity);
    	}
    }    
    
    public Entity obtain(Entity entity) {
    	return entityPoolManager.obtain(entity);
    }
    
    public EntityPool getPool(Entity entity, PoolGroupDesc groupDesc) {
    	return entityPoolManager.getPool(entity, groupDesc);
    }
    
    @Override
	public void clear() {
    	super.clear();
    	// May run from the super constructor, before the manager is assigned
    	if (entityPoolManager != null) {
    		entityPoolManager.clearPools();
    	}
	}

    
    public void prefill(World world) {
    	entityPoolManager.prefill(world);
    }

    @Override
    public void reset() {
        super.reset();
        entityPoolManager.clearPools();
    }    
    
    
    /** A proxy object. Used solely for pooling. */
    public static class GenericEntity extends Entity {
    	/**
    	 * Set once from the owner's id and kept through reset, unlike m_entityId.
    	 */
    	final private int entityId;
    	
    	public GenericEntity () {
    		entityId = 0;
    	}
    	
    	public GenericEntity (int ownerId) {
    		entityId = ownerId;
    	}
    	
    	@Override
    	public void reset() {
    		super.reset();
    		m_entityId = 0;
    	}
    	
    	public int getOwnerId() {
    		return entityId;
    	}
    }
    
    /**
     * When newComponents is true, a fresh component of the same class is created and added for
     * each source component. When it is false, the target must already hold a matching component
     * at every index ii, and each one is refreshed in place. For a template with three components,
     * the first entity built from an empty pool gains three, and later reuses update those same
     * three.
     */
    static public Entity copyEntity(Entity sourceModel, Entity targetModel, EntityEngine engine, boolean newComponents) {
    	targetModel.m_flags = sourceModel.m_flags;
    	for (int ii = 0; ii < sourceModel.m_componentsArray.size; ii++) {
    		Component sourceComponent = sourceModel.m_componentsArray.get(ii);
			if (newComponents) {
    			Component targetComponent = EntityEngine.createComponent(sourceComponent.getClass());
    
    			sourceComponent.onComponentAdded(targetComponent);
    			targetModel.addComponent(targetComponent);
    		} else {
    			sourceComponent.onComponentAdded(targetModel.m_componentsArray.get(ii));
    		}
    	}
    	return targetModel;
	}    
}

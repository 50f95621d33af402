/*
 * Keeps a linked entity at this entity's origin on every update while that entity carries
 * SPAWNED_MASK. When this entity leaves the world, it schedules that entity for removal if it is
 * spawned and not flagged dirty. Updates are registered on entering only when attachedEntity is
 * already set. onComponentAdded passes the smoke-trail prefab reference on to another rocket
 * component.
 */
package com.peltedor.lr.component.ingredient;

import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.EntityEditorPrefab;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient 
public class IGRocketComponent extends Component {
	
	@Serialize private GDBObjectRefTyped<EntityEditorPrefab> m_smokeTrailFXPrefabRef;
	private Entity attachedEntity;

	@Override
	public void update( float elapsedTime ) {
		if (attachedEntity != null && attachedEntity.hasFlag( Entity.SPAWNED_MASK ) ) {
		    // Only the origin follows; angle and scale of the linked entity are left alone.
		    attachedEntity.originX = entity.originX;
		    attachedEntity.originY = entity.originY;
		}
	}

	@Override
	public void onComponentAdded( Component other ) {
		IGRocketComponent rocketComponent = (IGRocketComponent)other;
		if( m_smokeTrailFXPrefabRef != null ) {
		    // A target with no reference gets copy(); one that already has a reference is filled
		    // through copyFrom.
		    if( rocketComponent.m_smokeTrailFXPrefabRef == null ) {
		    	rocketComponent.m_smokeTrailFXPrefabRef = m_smokeTrailFXPrefabRef.copy();
		    }
		    else {
		    	rocketComponent.m_smokeTrailFXPrefabRef.copyFrom(m_smokeTrailFXPrefabRef);
		    }
		}
	}

	@Override
	public void onEnterWorld( World world ) {
		
		super.onEnterWorld(world);
		if (attachedEntity != null) {
			registerSystem();
		}
	}

	@Override
	public void onLeaveWorld( World world ) {
		// Unregisters unconditionally, even if onEnterWorld skipped registering.
		unregisterSystem();
		if (attachedEntity != null && !attachedEntity.hasFlag( Entity.DIRTY_MASK ) ) {
		    if( attachedEntity.hasFlag( Entity.SPAWNED_MASK ) ) {
		        // Removal is scheduled on the world rather than done during this callback.
		        world.scheduleRemoval(attachedEntity);
		    }
		}
	}	

}

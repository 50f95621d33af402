package com.peltedor.lr.component;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.peltedor.lr.component.renderer.SpriteBaseRendererComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.system.CollisionSystem;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

/** Applies collision handling to an entity.
 * Attached listeners get called on collision start/stop events.
 * @see PhysicListener
 */
@Transient
public class PhysicComponent extends Component {
	/** Bit mask of CollideType values */
	public @Serialize int m_collideTypeFlags;
	/** Local collision polygon points; when empty, a box from the entity size and the offsets below is used */
	public @Serialize Array<Vector2> m_localCollisionBox;
	/** Additional scale for the collision box, multiplied with the entity scale */
	public @Serialize Vector2 m_scale;
	// offsets that grow the default collision box on each side
	public @Serialize float  m_sizeBoxOffsetXLeft, m_sizeBoxOffsetXRight, m_sizeBoxOffsetYBottom, m_sizeBoxOffsetYTop;

	/** Physics flags, see PhysFlags */
	public @Serialize int m_physFlags = 1;
	/** When true, the collision transform is updated every frame while enabled and near the player. */
	public @Serialize boolean m_isTransformDynamic = true;

	/**
	 * -1 is below any non-negative timestamp, so the next updateTransform is never skipped after a
	 * reset.
	 */
	public int cachedFrame = -1;
	public Polygon polygon;

	/** Bounding rectangle of the transformed polygon */
	public Rectangle boundingBox;

	private SnapshotArray<PhysicListener> listeners = new SnapshotArray<PhysicListener>();
	public Array<PhysicComponent> attachedComponents = new Array<PhysicComponent>(false,3);
	public Array<PhysicComponent> pendingComponents;

	/** Origin offset in local bounding box space */
	public Vector2 originOffset;

	// squared distance to the player, updated every frame
	public float distSquared;

	/**
	 * Copies this component's serialized settings into the given component. An existing scale
	 * vector there is reused; the local collision box array is copied, since onDispose clears it.
	 */
	@Override
	public void onComponentAdded(Component component) {
		PhysicComponent target = (PhysicComponent)component;

		target.m_scale = m_scale != null ? ( target.m_scale != null ? target.m_scale.set(m_scale): new Vector2(m_scale) ) : null;
		target.m_physFlags = m_physFlags;
		target.m_isTransformDynamic = m_isTransformDynamic;
		target.m_collideTypeFlags = m_collideTypeFlags;
		target.m_sizeBoxOffsetXRight = m_sizeBoxOffsetXRight;		
		target.m_sizeBoxOffsetXLeft = m_sizeBoxOffsetXLeft;
		target.m_sizeBoxOffsetYTop = m_sizeBoxOffsetYTop;
		target.m_sizeBoxOffsetYBottom = m_sizeBoxOffsetYBottom;
		if (m_localCollisionBox != null) {
			target.m_localCollisionBox = new Array<Vector2>(m_localCollisionBox);
		}
	}

	@Override
	public void onEnterWorldFlagged(World world, boolean loadedScene) {
		if (!loadedScene) {
			updateCollisionBox();
		}
	}

	/**
	 * The collision box must exist before the origin is set, because polygon may still be null
	 * here.
	 */
	@Override
	public void onEnterWorld(World world) {
		distSquared = Float.MAX_VALUE;
		cachedFrame = -1;
		updateCollisionBox();

		final SpriteBaseRendererComponent sbc = entity.getComponent(SpriteBaseRendererComponent.class);
		if (null != sbc) {
			if (sbc.m_originRotScl != null) {
				polygon.setOrigin(sbc.m_originRotScl.x, sbc.m_originRotScl.y);
			} else {
				polygon.setOrigin(entity.sizeX/2,entity.sizeY/2); 
			}
			originOffset = sbc.m_originPos;

		} else { // put it in the center
			polygon.setOrigin(entity.sizeX/2,entity.sizeY/2); 
		}
		updateTransform(true);

		// Only enabled components are registered; setPhysicsEnabled keeps registration in step
		// with the flag later.
		setPriority(15);
		if ((m_physFlags&ENABLED_FLAG) != 0) {
			final CollisionSystem cs = entity.world.getEngine().getSystem(CollisionSystem.class);
			cs.register(this);
		}
	}

	/**
	 * A custom polygon is built once and kept, so later edits to m_localCollisionBox have no
	 * effect. The default quad is rebuilt on every call from the entity size. Example: sizeX 10,
	 * left 1, right 2 spans x from -1 to 12.
	 */
	private void updateCollisionBox() {
		if ( m_localCollisionBox != null && m_localCollisionBox.size > 0 ) { // custom polygon
			if (polygon == null) {
				final int polySize = m_localCollisionBox.size;
				final float vertices[] = new float[polySize*2];
				int index = 0;
				for (final Vector2 point : m_localCollisionBox) {
					vertices[index++] = point.x;
					vertices[index++] = point.y;
				}
				polygon = new Polygon(vertices);
			}
		} else { // default
			if (polygon == null) {
				polygon = new Polygon(new float[8]); // quad
			}
			final float vertices[] = polygon.getVertices();
			// offset for left/bottom
			vertices[0] = -m_sizeBoxOffsetXLeft;
			vertices[1] = -m_sizeBoxOffsetYBottom;

			vertices[2] = entity.sizeX+m_sizeBoxOffsetXRight;
			vertices[3] = -m_sizeBoxOffsetYBottom;

			vertices[4] = entity.sizeX+m_sizeBoxOffsetXRight;
			vertices[5] = entity.sizeY+m_sizeBoxOffsetYTop;

			vertices[6] = -m_sizeBoxOffsetXLeft;
			vertices[7] = entity.sizeY+m_sizeBoxOffsetYTop;
		}
	}

	@Override
	public void update (final float deltaTime) {
		final Entity playerE = entity.world.playerComponent.entity;
		// The x difference is shifted by 6 before squaring. The threshold 1225 below is 35
		// squared.
		final float x = playerE.originX-entity.originX + 6.0f, y = playerE.originY-entity.originY;
		final float distSq = x*x + y*y;

		distSquared = distSq;
		// only refresh the transform of enabled components near the player
		if ( 0 != (m_physFlags&ENABLED_FLAG) && m_isTransformDynamic && (distSq < 1225.0f) )
			updateTransform(false);
	}

	// updates the polygon transform at most once per entity timestamp
	private void updateTransform(boolean initOnly) {
		// Runs at most once per entity timestamp, however often it is called.
		if (cachedFrame < entity.timestamp) {
			polygon.setScale(m_scale == null ? entity.scaleX:entity.scaleX*m_scale.x, m_scale == null ? entity.scaleY:entity.scaleY*m_scale.y);

			// When rotation is skipped, the polygon keeps whatever rotation it last had.
			if ( (m_physFlags&IGNORE_TRANSFORM_ROT_FLAG) == 0 || (initOnly && (m_physFlags&INIT_ONLY_TRANSFORM_ROT_FLAG) != 0) ) {
				// apply rotation
				polygon.setRotation(entity.angle);
			}
			// centered rot point:
			if (originOffset != null) {
				polygon.setPosition(entity.originX-originOffset.x, entity.originY-originOffset.y);
			} else {
				polygon.setPosition(entity.originX-entity.sizeX/2, entity.originY-entity.sizeY/2); 
			}

			boundingBox = polygon.getBoundingRectangle();
			cachedFrame = entity.timestamp;
		}
	}

	/** Called when another component starts colliding with this one */
	public void startCollide(final PhysicComponent other) {
		// The snapshot begin/end lets listeners add or remove listeners while being notified.
		// isEmpty reports whether this component has no attached components.
		if (listeners.size != 0) {
			final boolean isEmpty = attachedComponents.size == 0;
			final Object[] itemsC = listeners.begin();
			final int size = listeners.size;
			for (int i = 0;i<size;++i) {
				((PhysicListener) itemsC[i]).onBodyAdded(other, isEmpty);
			}
			listeners.end();
		}

		// Runs after all listeners, so they still see the component enabled.
		if ( 0 != (m_physFlags&DISABLE_AFTER_START_COLLIDE_FLAG) ) {
			setPhysicsEnabled(false);
		}
	}

	/** Called when another component stops colliding with this one */
	public void stopCollide(final PhysicComponent other) {
		if (listeners.size != 0) {
			final boolean isEmpty = attachedComponents.size == 0;
			final Object[] itemsC = listeners.begin();
			final int size = listeners.size;
			for (int i = 0;i<size;++i) {
				((PhysicListener) itemsC[i]).onBodyRemoved(other, isEmpty);
			}
			listeners.end();
		}
	}

	public void addListener(final PhysicListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final PhysicListener listener) {
		listeners.removeValue(listener, true);
	}

	@Override
	public void onLeaveWorld(World world) {
		unregisterSystem();
		if ((m_physFlags&ENABLED_FLAG) != 0) {
			entity.world.getEngine().getSystem(CollisionSystem.class).unregister(this);
		}

		// the entity was removed, unlink attachments
		for (final Iterator<PhysicComponent> iterator = attachedComponents.iterator(); iterator.hasNext();) {
			final PhysicComponent item = iterator.next(); 
			iterator.remove();
			item.attachedComponents.removeValue(this, true);
			// if skip stop collide is OFF
			if (0 == (m_physFlags&SKIP_STOP_COLLIDE_FLAG)) {
				stopCollide(item);
			}
		}

		listeners.clear();
		cachedFrame = -1;
		originOffset = null;
	}

	public enum PhysFlags {
		/** Enable collision calls */
		PHYSFLAGS_ENABLED,
		/** Skips calling into the collision listener on collision END */
		PHYSFLAGS_SKIP_STOPCOLLIDEEVENT,
		/** Skips calling into the collision listener on collision START */
		PHYSFLAGS_SKIP_STARTCOLLIDEEVENT,
		/** Ignores the entity rotation in the transformation */
		PHYSFLAGS_IGNORE_TRANSFORM_ROT,
		/** Disables collision after a collision start */
		PHYSFLAGS_DISABLE_AFTER_STARTCOLLIDE,
		/** Applies the entity rotation on the initial transform even when it is otherwise ignored */
		PHYSFLAGS_INIT_ONLY_TRANSFORM_ROT
	}

	public static final int COLLIDE_LETHAL_MASK = 1 << CollideType.COLLIDETYPE_LETHAL.ordinal();
	public static final int COLLIDE_COLLECTABLE_MASK = 1 << CollideType.COLLIDETYPE_COLLECTABLE.ordinal();
	public static final int COLLIDE_TRIGGER_MASK = 1 << CollideType.COLLIDETYPE_TRIGGER.ordinal();
	public static final int COLLIDE_MODIFIER_MASK = 1 << CollideType.COLLIDETYPE_MODIFIER.ordinal();
	public enum CollideType {
		COLLIDETYPE_LETHAL,
		COLLIDETYPE_COLLECTABLE,
		COLLIDETYPE_TRIGGER,
		COLLIDETYPE_MODIFIER
	}

	/**
	 * Flags are bits by enum ordinal: ENABLED 1, SKIP_STOP 2, SKIP_START 4, IGNORE_ROT 8,
	 * DISABLE_AFTER 16, INIT_ONLY 32. Reordering PhysFlags changes the meaning of stored
	 * m_physFlags values.
	 */
	public static final int ENABLED_FLAG = (1 << PhysFlags.PHYSFLAGS_ENABLED.ordinal());
	public static final int SKIP_STOP_COLLIDE_FLAG = (1 << PhysFlags.PHYSFLAGS_SKIP_STOPCOLLIDEEVENT.ordinal());
	public static final int SKIP_START_COLLIDE_FLAG = (1 << PhysFlags.PHYSFLAGS_SKIP_STARTCOLLIDEEVENT.ordinal());
	public static final int IGNORE_TRANSFORM_ROT_FLAG = (1 << PhysFlags.PHYSFLAGS_IGNORE_TRANSFORM_ROT.ordinal());
	public static final int DISABLE_AFTER_START_COLLIDE_FLAG = (1 << PhysFlags.PHYSFLAGS_DISABLE_AFTER_STARTCOLLIDE.ordinal());	
	public static final int INIT_ONLY_TRANSFORM_ROT_FLAG = (1 << PhysFlags.PHYSFLAGS_INIT_ONLY_TRANSFORM_ROT.ordinal());

	public void setPhysicsEnabled(boolean enabled) {
		// Acts only on a real change, so the component is never registered or unregistered twice.
		if (((m_physFlags&PhysicComponent.ENABLED_FLAG)!=0) != enabled) {
			if (enabled) {
				m_physFlags |= PhysicComponent.ENABLED_FLAG;
				entity.getWorld().getEngine().getSystem(CollisionSystem.class).register(this);
			} else {
				m_physFlags = (m_physFlags&~PhysicComponent.ENABLED_FLAG);
				entity.getWorld().getEngine().getSystem(CollisionSystem.class).unregister(this);
			}
		}
	}

	public boolean isPhysicsEnabled() {
		return ((m_physFlags&PhysicComponent.ENABLED_FLAG)!=0);
	}

	public void setTransformDynamic(boolean isTransformDynamic) {
		if (isTransformDynamic != m_isTransformDynamic) {
			m_isTransformDynamic = isTransformDynamic;
		}
	}

	/**
	 * Leaves the component with null collections and polygon; it cannot be entered into a world
	 * again.
	 */
	@Override
	public void onDispose() {
		super.onDispose();
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}

		if (attachedComponents != null) {
			attachedComponents.clear();
			attachedComponents = null;
		}
		if (pendingComponents != null) {
			pendingComponents.clear();
			pendingComponents = null;
		}
		polygon = null;
		boundingBox = null;

		if (m_localCollisionBox != null) {
			m_localCollisionBox.clear();
			m_localCollisionBox = null;
		}
	}
}

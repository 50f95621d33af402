/*
 * Holds one game object's components, bit flags and transform values. A component is indexed by
 * its class and by every superclass up to Component, so getComponent can find it through a base
 * type. It is also kept in a list that update, late update, world entry and exit and event
 * dispatch walk in order. Components attach directly until the engine sets componentHandler; after
 * that, additions go through the handler. Call initialize before lookups are relied on, and make
 * no calls after dispose, which nulls the arrays.
 */
package com.peltedor.lr.entity;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Pool;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.utils.Signal;
import com.peltedor.lr.utils.container.GrowArray;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class Entity implements Pool.Poolable, Json.Serializable {

	/**
	 * Each mask is one bit at its EntityFlag ordinal: DYNAMIC is 1, STATIC is 2, UNIQUE is 4, and
	 * so on. m_flags is serialized, so reordering the enum changes what saved flag values mean.
	 */
	public static final int DYNAMIC_MASK = 1 << EntityFlag.FLAG_ISDYNAMIC.ordinal();
	public static final int STATIC_MASK = 1 << EntityFlag.FLAG_ISSTATIC.ordinal();
	public static final int UNIQUE_MASK = 1 << EntityFlag.FLAG_ISUNIQUE.ordinal();
	public static final int GENERIC_MASK = 1 << EntityFlag.FLAG_ISGENERIC.ordinal();
	public static final int LOADED_MASK = 1 << EntityFlag.FLAG_ISLOADED.ordinal();
	public static final int DIRTY_MASK = 1 << EntityFlag.FLAG_ISDIRTY.ordinal();
	public static final int DELETED_MASK = 1 << EntityFlag.FLAG_ISDELETED.ordinal();
	public static final int VISIBLE_MASK = 1 << EntityFlag.FLAG_ISVISIBLE.ordinal();
	public static final int SPAWNED_MASK = 1 << EntityFlag.FLAG_ISSPAWNED.ordinal();
	public static final int ALWAYS_SPAWNED_MASK = 1 << EntityFlag.FLAG_ISALWAYSSPAWNED.ordinal();
	public static final int LOCK_UNSPAWN_MASK = 1 << EntityFlag.FLAG_LOCKUNSPAWN.ordinal();
	public static final int FLIP_BOUND_Y_MASK = 1 << EntityFlag.FLAG_FLIPBOUNDY.ordinal();
	public static final int INHERIT_PREFAB_ID_MASK = 1 << EntityFlag.FLAG_INHERITPREFABID.ordinal();
	public static final int EDITOR_ONLY_MASK = 1 << EntityFlag.FLAG_ISEDITORONLY.ordinal();

	/**
	 * A single event object is reused for every parent change, so handlers must not hold on to it
	 * after dispatch.
	 */
	private static EntityLayerChange parentChange = new EntityLayerChange();

	public World world;

	public int spawnFrame;
	public int timestamp;
	public int parentId;
	public int prefabId;
	public float originX;
	public float originY;
	public float sizeX;
	public float sizeY;
	public float angle;
	public int tagId;
	@Serialize public String m_debugName;
	@Serialize public int m_entityId;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;

	@Serialize
	public Array<Component> m_componentsArray;
	@Serialize
	public int m_flags;
	/**
	 * Slot index is the ComponentType id. One component can fill several slots, one for each class
	 * in its hierarchy.
	 */
	private GrowArray<Component> componentsByType;

	public Signal<Entity> onAdded = new Signal<Entity>();
	public Signal<Entity> onRemoved = new Signal<Entity>();

	/**
	 * Null until the engine assigns one. addComponent uses it to choose between attaching directly
	 * and going through the engine.
	 */
	EntityEngine.ComponentHandler componentHandler;


	public static final class EntityLayerChange extends ComponentEvent {
		public int previousParentId;
		public int newParentId;

		EntityLayerChange() {}
	}

	public enum EntityFlag {
		FLAG_ISDYNAMIC,
		FLAG_ISSTATIC,
		FLAG_ISUNIQUE,
		FLAG_ISGENERIC,
		FLAG_ISLOADED,
		FLAG_ISDIRTY,
		FLAG_ISDELETED,
		FLAG_ISVISIBLE,
		FLAG_ISSPAWNED,
		FLAG_ISALWAYSSPAWNED,
		FLAG_LOCKUNSPAWN,
		FLAG_FLIPBOUNDY,
		FLAG_INHERITPREFABID,
		FLAG_ISEDITORONLY
	}

	/**
	 * The loop stops before Component itself, so Component's own type index is never filled. For a
	 * class B extending A extending Component, slots for B and A both point to comp.
	 */
	private void registerComponent(Component comp, Class<? extends Component> type) {
		comp.setEntity(this);
		// register the same component with all class in the hierarchy

		Class superClass = type;
		while (superClass != Component.class) {
			int typeIndex = ComponentType.getIndexOf(superClass);
			componentsByType.set(typeIndex, comp);
			superClass = superClass.getSuperclass();
		}
		onAdded.fire(this);
	}

	<T extends Component> T getComponent(ComponentType type) {
		// An id at or beyond the grown capacity means no component of that type was ever set, so
		// the method returns null.
		if (type.getId() < componentsByType.capacity()) {
			return (T) componentsByType.get(type.getId());
		}
		return null;
	}

	public <T extends Component> T getComponent(Class<T> componentClass) {
		return getComponent(ComponentType.getFor(componentClass));
	}



	/**
	 * Returns this so calls can be chained.
	 */
	public Entity addComponent(Component component) {
		if (this.componentHandler == null) {
			attachComponent(component);
		}else{
			this.componentHandler.addComponent(this, component);
		}
		return this;
	}

	/**
	 * Clears only the frame, timestamp and tag. Components, flags and ids stay on a pooled entity.
	 */
	@Override
	public void reset() {
		spawnFrame = 0;
		timestamp = 0;
		tagId = 0;
	}

	public Entity() {
		super();
		componentsByType = new GrowArray<>();
		// An unordered Array, so removeValue can move the last component into the freed position.
		// Component order is not stable across removals.
		m_componentsArray = new Array<>(false, 16);
		m_flags = 0;
	}


	public void setFlag(boolean enable, int flag) {
		// For example, with m_flags at 5 (0b101), setFlag(true, STATIC_MASK) gives 7 and
		// setFlag(false, 1) gives 4.
		m_flags = enable ? m_flags | flag : m_flags & ~flag;
	}

	/**
	 * True if any bit of a combined mask is set, not only if all of them are.
	 */
	public boolean hasFlag(int flag) {
		return (flag & m_flags) != 0;
	}



	public void setDebugName(String name) {
		m_debugName = name;
	}

	public int getEntityId() {
		return this.m_entityId;
	}



	/**
	 * Looks up the exact class's slot. If it is empty, nothing changes and the method returns
	 * null.
	 */
	Component removeComponent(Class<? extends Component> type) {
		final int componentIndex = ComponentType.getFor(type).getId();
		Component component = componentsByType.get(componentIndex);
		if (component != null){
			componentsByType.set(componentIndex, null);
			m_componentsArray.removeValue(component, true);
			onRemoved.fire(this);
		}
		return component;
	}

	/**
	 * getComponent matches by any registered type, so existing may be a subclass instance stored
	 * under this class's slot.
	 */
	Entity attachComponent (Component component) {
		Class<? extends Component> type = component.getClass();
		Component existing = getComponent(type);

		if (component == existing) { return this; }
		// Only a component of exactly the same class is removed first. The new one then overwrites
		// the hierarchy slots.
		if (existing != null && existing.getClass() == type) { removeComponent(type); }
		m_componentsArray.add(component);
		registerComponent(component, type);
		return this;
	}

	/**
	 * The field is updated before dispatch, so handlers already see the new parent id on the entity.
	 */
	public void setParentId(int parentId) {
		// Skips dispatch when the parent does not change.
		if (parentId == this.parentId) return;
		parentChange.setEntity(this);
		parentChange.newParentId = parentId;
		parentChange.previousParentId = this.parentId;
		this.parentId = parentId;
		dispatchEvent(parentChange);
	}


	public void enterWorld(World world) {
		for (Component component : m_componentsArray) {
			component.onEnterWorld(world);
		}
	}

	public void enterWorld(World world, boolean loadedScene) {
		for (Component component : m_componentsArray) {
			component.onEnterWorldFlagged(world, loadedScene);
		}
	}

	public void leaveWorld(World world) {
		for (Component component : m_componentsArray) {
			component.onLeaveWorld(world);
		}
	}

	/**
	 * A linear scan with exact class matching, unlike getComponent, which also matches supertypes.
	 */
	public <T extends Component> T findComponent(Class<T> type) {
		for (Component comp : m_componentsArray) {
			if (comp.getClass() == type) {
				return (T)comp;
			}
		}
		return null;
	}

	public void markUpdated() {
		this.timestamp = MainGame.instance.frameCount;
	}

	/**
	 * Every component is registered before any onInitialize runs, so each component can look up
	 * its siblings during initialization.
	 */
	public void initialize(World world) {
		for (Component comp : m_componentsArray) {
			registerComponent(comp, comp.getClass());
		}
		for (Component component : m_componentsArray) {
			component.onInitialize(world);
		}
	}

	/**
	 * Null checks let dispose run on a partly torn-down entity. Afterwards the arrays are null, so
	 * loops such as update would throw.
	 */
	public void dispose() {
		if (m_componentsArray != null) {
			for (Component component : m_componentsArray) {
				component.onDispose();
			}
			m_componentsArray.clear();
		}
		if (componentsByType != null)componentsByType.clear();
		componentsByType = null;
		m_componentsArray = null;

		onAdded = null;
		onRemoved = null;
		componentHandler = null;
		world = null;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	/**
	 * Drops the world and engine a unique entity still points at once it is despawned. Its
	 * components stay, since the same instance is placed again on its next spawn.
	 */
	public void releaseReferences() {
		world = null;
		componentHandler = null;
	}

	public void lateUpdate() {
		for (Component component : m_componentsArray) {
			component.onLateUpdate();
		}
	}

	public void update(float deltaTime) {
		for (Component component : m_componentsArray) {
			component.update(deltaTime);
		}
	}

	public void dispatchEvent(ComponentEvent event) {
		// Size is read once, so components added by a handler during dispatch are not reached in
		// this pass.
		int sz = this.m_componentsArray.size;
		for (int i = 0; i < sz; i++) {
			this.m_componentsArray.get(i).onEvent(event);
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		json.readFields(this, jsonData);
	}

	@Override
	public void write(Json json) {
		json.writeFields(this);
	}

	/**
	 * Sets the loaded bit before the onSpawned callbacks run, so they already see the entity as
	 * loaded.
	 */
	public void onLoaded() {
		this.m_flags |= LOADED_MASK;
		for (Component comp : m_componentsArray) {
			comp.onSpawned();
		}
	}

	public World getWorld() {
		return this.world;
	}


	/**
	 * Identity is the entity id alone, so two instances with the same id are equal and hash alike
	 * in collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Entity)) return false;

		Entity entity = (Entity) o;

		return this.m_entityId == entity.m_entityId;
	}

	@Override
	public int hashCode() {
		return m_entityId;
	}

	@Override
	public String toString() {
		return m_debugName;
	}
}

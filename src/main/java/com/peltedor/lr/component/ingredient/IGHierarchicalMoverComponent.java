/*
 * Places the entities listed in this entity's LinkedEntityComponent around it in its local frame
 * and moves them each frame. Each linked entity gets a slot that holds its own radius and
 * rotation. onEnterWorldFlagged allocates the slots, and onEnterWorld resets the counters and the
 * delay timer, then makes a first linking attempt. update waits for the delay to finish, retries
 * linkEntities until every linked id has been attached, then turns each slot's polar offset into a
 * world position using the parent's cosine and sine axes. Behaviors 1 and 2 advance every slot's
 * rotation, while behavior 3 spins the parent and sets each child's angle. The axes and offsets
 * are computed in the shared scratch vectors Globals.tempVec1 to tempVec3.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.content.action.DelayAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class IGHierarchicalMoverComponent extends Component {

    /**
     * A 360 degree range spreads the ingredients over a full circle, because linkEntities divides
     * the range by the ingredient count: four ingredients land 90 degrees apart.
     */
    private static final float DEFAULT_TRAIL_RANGE = 360f;
    /**
     * How many trail ingredients can be attached to single trail chain
     */
    private static final int MAX_SLOTS = 10;
    /**
     * When set, update returns immediately. Nothing in this component sets it.
     */
    public boolean stopped;
    /**
     * Becomes true only once linkEntities has attached all linked ids (up to MAX_SLOTS). Until
     * then, update keeps retrying the linking.
     */
    public boolean started;
    /**
     * Fixed array of MAX_SLOTS, allocated in onEnterWorldFlagged. Slot i belongs to the i-th id in
     * the linked list.
     */
    private MoverSlot[] slots;
    /**
     * Number of slots filled from the front of the array. linkEntities resumes from this index, so
     * already attached entities are not placed again.
     */
    private int attachedCount;

    /** Movement behavior of the mover */
    @Serialize
    public int m_moveBehavior = 0;
    /** Trail ingredients rotation lenght */
    @Serialize
    public float m_rotationLenght;
    /** Trail ingredients movement speed */
    @Serialize
    public float m_rotationSpeed;
    /** How much in seconds will take the event to start the ingredients to move */
    @Serialize
    public float m_startDelay;
    /** Minimum linear distance between ingredient and trail ingredients */
    @Serialize
    public float m_startDistance;
    /** Starting trail ingredient rotation degree angle */
    @Serialize
    public float m_startRotation;
    /** within what range will rotate trail ingredients */
    @Serialize
    public float m_rotationRange = DEFAULT_TRAIL_RANGE;
    /** Number of lines the trail ingredients are split into */
    @Serialize
    public int m_numOfLines = 1;

    /**
     * Line currently being filled while behavior 2 lays out several lines. It persists across
     * linking retries and is reset in onEnterWorld.
     */
    public int lineIndex;
    /**
     * Created lazily in onEnterWorld. Its reset re-reads m_startDelay, so the configured delay
     * applies again on every world entry.
     */
    public DelayAction delayTimer;

    @Override
    public void update(float deltaTime) {

        if (stopped) {
            return;
        }

        // No linking and no movement happen until the start delay has elapsed.
        if (!delayTimer.isDone()) {
            delayTimer.act(deltaTime);
            return;
        }
        // Retry for linked entities that could not be resolved earlier. linkEntities positions
        // whatever it attaches, so this frame does no extra movement.
        if (!started) {
            started = linkEntities();
            return;
        }
        // behavior 3 rotates the parent entity itself
        if (m_moveBehavior == 3) {
            this.entity.angle += m_rotationSpeed * deltaTime;
            this.entity.markUpdated();
        }
        // Read after behavior 3 has turned the parent, so the children follow the new angle in the
        // same frame.
        float angle = entity.angle;
        float entityX = entity.originX;
        float entityY = entity.originY;
        // local axes of the parent entity
        Vector2 dirX = Globals.tempVec1.set(MathUtils.cosDeg(angle), MathUtils.sinDeg(angle)), dirY = Globals.tempVec2
                .set(-Globals.tempVec1.y, Globals.tempVec1.x);
        // linkEntities tags each attached entity with this entity's id as its parent id. A different
        // parent id means something else has taken the entity, so the unspawn lock is released and the
        // slot stays empty from then on.
        int parentId = entity.m_entityId;
        for (int i = 0; i < attachedCount; i++) {
            MoverSlot slot = slots[i];
            Entity slotEntity = slot.entity;
            if (slotEntity == null) {
                continue;
            }
            if (slotEntity.parentId != parentId) {
                slotEntity.setFlag(false, Entity.LOCK_UNSPAWN_MASK);
                slot.entity = null;
                continue;
            }
            // Behaviors 1 and 2 orbit the children at m_rotationSpeed degrees per second. Behavior
            // 3 keeps their local offsets fixed and turns the parent instead.
            if (m_moveBehavior == 1
                    || m_moveBehavior == 2) {
                slot.rotation += m_rotationSpeed * deltaTime;
            }
            // Local polar offset. With rotation 90 and radius 2, the offset is (0, 2).
            Vector2 pos = Globals.tempVec3
                    .set(MathUtils.cosDeg(slot.rotation), MathUtils.sinDeg(slot.rotation))
                    .scl(slot.radius);
            // transform the local offset into the parent's space
            slotEntity.originX = pos.x * dirX.x + pos.y * dirY.x + entityX;
            slotEntity.originY = pos.x * dirX.y + pos.y * dirY.y + entityY;
            if (m_moveBehavior == 3) {
                // baseRotation is the child's own angle captured at link time. The child therefore
                // keeps its original facing on top of its orbit angle and the parent angle.
                slotEntity.angle = slot.rotation + angle + slot.baseRotation;
            }
            slotEntity.markUpdated();
        }

    }

    @Override
    public void onComponentAdded(Component component) {
        // Copies the serialized settings onto the newly added component. The cast requires that
        // component to be of this same type.
        IGHierarchicalMoverComponent moverComponent = (IGHierarchicalMoverComponent) component;
        moverComponent.m_moveBehavior = m_moveBehavior;
        moverComponent.m_rotationLenght = m_rotationLenght;
        moverComponent.m_startDistance = m_startDistance;
        moverComponent.m_startRotation = m_startRotation;
        moverComponent.m_rotationSpeed = m_rotationSpeed;
        moverComponent.m_numOfLines = m_numOfLines;
        moverComponent.m_rotationRange = m_rotationRange;
        moverComponent.m_startDelay = m_startDelay;
    }

    @Override
    public void onEnterWorld(World world) {
        started = false;
        attachedCount = 0;
        lineIndex = 0;
        if (delayTimer == null) {
            // Overriding reset makes the duration follow the current m_startDelay instead of the
            // value captured when the timer was constructed.
            delayTimer = new DelayAction(m_startDelay, 0, false) {
                @Override
                public void reset() {
                    this.duration = m_startDelay;
                    super.reset();
                }
            };
        }
        delayTimer.reset();

        // Behavior 3 starts the parent at m_startRotation. Its children are then laid out relative
        // to that angle.
        if (m_moveBehavior == 3) {
            entity.angle = m_startRotation;
            entity.markUpdated();
        }
        // Linked ids that cannot be resolved yet leave started false, and update retries once the
        // delay is done.
        started = linkEntities();
        // A negative delay skips registration here, and registration then waits for an
        // ActivationEvent in onEvent.
        if (m_startDelay >= 0) {
            registerSystem();
        }
    }

    @Override
    public void onEnterWorldFlagged(World world, boolean loadedScene) {
        super.onEnterWorldFlagged(world, loadedScene);
        // Fresh slots on each flagged entry, so references from an earlier stay in the world are
        // dropped.
        slots = new MoverSlot[MAX_SLOTS];
        for (int i = 0; i < MAX_SLOTS; i++) {
            slots[i] = new MoverSlot();
        }
        attachedCount = 0;
    }

    @Override
    public void onEvent(ComponentEvent event) {
        if (event != null && event instanceof IGActivationComponent.ActivationEvent)
            registerSystem();
    }

    @Override
    public void onDispose() {
        super.onDispose();
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                slots[i].entity = null;
            }
            slots = null;
        }
    }

    @Override
    public void onLeaveWorld(World world) {
        // Removes the unspawn lock that linkEntities placed on each attached entity, so those
        // entities can be unspawned once the mover is gone.
        for (int i = 0; i < attachedCount; i++) {
            Entity slotEntity = slots[i].entity;
            if (slotEntity != null) {
                slotEntity.setFlag(false, Entity.LOCK_UNSPAWN_MASK);
            }
        }
        unregisterSystem();
    }

    public boolean linkEntities() {
        LinkedEntityComponent linkedEntities = entity.getComponent(LinkedEntityComponent.class);
        if (linkedEntities == null) {
            return false;
        }
        float angle = entity.angle;
        float entityX = entity.originX;
        float entityY = entity.originY;

        // local axes of the parent entity
        Vector2 dirX = Globals.tempVec1.set(MathUtils.cosDeg(angle), MathUtils.sinDeg(angle)), dirY = Globals.tempVec2
                .set(-Globals.tempVec1.y, Globals.tempVec1.x);
        // Ids beyond MAX_SLOTS are ignored. An empty list counts as a failed link.
        int count = Math.min(linkedEntities.m_linkedEntityIds.size, MAX_SLOTS);
        if (count <= 0) {
            return false;
        }
        // Example: a range of 360 and a rotation length of 8 with 4 ingredients give an angleStep
        // of 90 and a radiusStep of 2.
        float angleStep = m_rotationRange / count;
        float radiusStep = m_rotationLenght / count;

        boolean isMultiLine = m_numOfLines > 1;
        int ingsPerLine = 1;
        // With several lines in behavior 2, the ingredients are split into lines spaced by range
        // over lines. For example, 5 ingredients on 2 lines give ingsPerLine = ceil(2.5) = 3 and
        // an angleStep of 180.
        if (isMultiLine && m_moveBehavior == 2) {
            ingsPerLine = (int) Math.ceil(count / (float) m_numOfLines);
            angleStep = m_rotationRange / m_numOfLines;
        }
        int parentId = entity.m_entityId;
        // Stops at the first id that the world cannot resolve (the break below). This keeps the
        // attached slots contiguous, and the next call resumes from there.
        for (int i = attachedCount; i < count; i++) {
            Integer entityId = linkedEntities.m_linkedEntityIds.get(i);
            Entity slotEntity = entity.getWorld().getEntityById(entityId);
            if (slotEntity == null) {
                break;
            }
            MoverSlot slot = slots[i];
            slot.reset();
            slot.entity = slotEntity;
            // update compares this parent id every frame. A different id means the entity has been
            // detached from this mover.
            slotEntity.setParentId(parentId);
            PhysicComponent physicComponent = slotEntity.getComponent(PhysicComponent.class);
            if (physicComponent != null) {
                // Switches the physics body to dynamic transform handling, since the mover sets
                // the entity's origin directly.
                physicComponent.setTransformDynamic(true);
            }
            // Keeps the entity from being unspawned while it is attached. onLeaveWorld and update
            // remove this lock again.
            slotEntity.setFlag(true, Entity.LOCK_UNSPAWN_MASK);
            float radius = m_rotationLenght;
            float rot = m_startRotation;
            // Behavior 3 ignores m_startRotation for the children's offsets, because onEnterWorld
            // already applied it to the parent.
            if (m_moveBehavior == 3) {
                rot = angleStep * i;
            } else if (m_moveBehavior == 1) {
                rot = m_startRotation + i * angleStep;
            } else if (m_moveBehavior == 2) {
                rot = m_startRotation + lineIndex * angleStep;
                radius = m_startDistance + (i - lineIndex * ingsPerLine) * radiusStep;
                if (isMultiLine && (i + 1) % ingsPerLine == 0) {
                    lineIndex++;
                }
            }
            slot.rotation = rot;
            slot.radius = radius;
            slot.baseRotation = slotEntity.angle;
            Vector2 pos = Globals.tempVec3.set(MathUtils.cosDeg(rot), MathUtils.sinDeg(rot)).scl(radius);
            // transform the local offset into the parent's space
            slotEntity.originX = pos.x * dirX.x + pos.y * dirY.x + entityX;
            slotEntity.originY = pos.x * dirX.y + pos.y * dirY.y + entityY;
            if (m_moveBehavior == 3) {
                slotEntity.angle = slot.rotation + angle + slot.baseRotation;
            }
            slotEntity.markUpdated();
            attachedCount++;
        }
        // Fewer attached than requested means some ids are still unresolved, so the caller keeps
        // started false.
        if (attachedCount + 1 <= count) {
            return false;
        }
        attachedCount = count;
        return true;
    }

    /**
     * Per-child placement state: the polar offset in the parent frame and the child's own angle at
     * link time.
     */
    private static class MoverSlot {
        Entity entity;
        float radius;
        float rotation;
        float baseRotation;

        void reset() {
            entity = null;
            rotation = 0;
            radius = 0;
            baseRotation = 0;
        }
    }
}

/*
 * Draws a fading, shrinking trail of sprite copies that follows the player. Each update moves this
 * entity to the player's render position, pushed along the move direction by a lag distance. While
 * emitting, it stamps the next free item of a fixed ring of TrailItem records with the entity's
 * current position, rotation and tint. Every item then ages toward a duration scaled by the
 * entity's x scale, and draw renders each item with one shared sprite. The ring is built in
 * onEnterWorldFlagged and the sprite is fetched on spawn, so both must happen before update or
 * draw run.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.utils.Globals;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class TrailEffectRendererComponent extends SpriteBaseRendererComponent {

    /**
     * One trail stamp holds a snapshot of the owner's transform and tint, plus its age and its
     * progress, which is the age divided by the scaled duration, from 0 to 1.
     */
    public static final class TrailItem {

        private final TrailEffectRendererComponent owner;
        public Vector2 position = new Vector2(), scale = new Vector2();
        public float rotation, alpha;
        public Color tint = new Color(Color.WHITE);
        public float age;
        public float progress;

        public TrailItem(TrailEffectRendererComponent owner) {
            this.owner = owner;
            // Age MAX_VALUE with progress 1 marks an unused item, which update treats as free to
            // reuse.
            this.age = Float.MAX_VALUE;
            this.progress = 1.0f;
        }

        public void reset() {
            position.setZero();
            scale.setZero();
            rotation = 0.0f;
            alpha = 0.0f;
            tint.set(Color.WHITE);
            age = Float.MAX_VALUE;
            progress = 1.0f;
        }

        /**
         * Negative ages are clamped to 0, and progress uses the same scaled duration as advance,
         * so activate(0) starts the item at progress 0.
         */
        public void activate(float age) {
            position.x = owner.entity.originX;
            position.y = owner.entity.originY;
            scale.x = owner.entity.scaleX;
            scale.y = owner.entity.scaleY;
            rotation = owner.entity.angle;
            tint.set(owner.m_tint);
            alpha = owner.m_tint.a;
            this.age = Math.max(0.0f, age);
            float tweakedDuration = owner.m_timeDuration * owner.entity.scaleX;
            progress = this.age / tweakedDuration;
        }

        /**
         * Only items younger than the scaled duration change, and age is clamped to stop exactly
         * at it, giving progress 1, alpha 1 - pow2Out(1) = 0 and scale 1 - sineOut(1) = 0. At
         * progress 0.5, alpha is 1 - 0.75 = 0.25 and scale is about 1 - 0.707 = 0.29. This
         * replaces the scale copied by activate.
         */
        public void advance(float dt) {
            float tweakedDuration = owner.m_timeDuration * owner.entity.scaleX;
            if (age < tweakedDuration) {
                age = MathUtils.clamp(age + dt, 0.0f, tweakedDuration);
                progress = age / tweakedDuration;
                alpha = 1.0f - alphaInterpolation.apply(progress);
                tint.a = alpha;
                scale.x = 1.0f - scaleInterpolation.apply(progress);
                scale.y = scale.x;
            }
        }

    }


    /**
     * Fixed ring of m_numTrailItems items reused in place, and trailIndex is the slot the next
     * stamp goes into.
     */
    private Array<TrailItem> trailItems;
    @Serialize
    private float m_timeDuration;
    @Serialize
    private int m_numTrailItems;
    @Serialize
    private GDBObjectRefTyped<AtlasSpriteResource> m_spriteResource;
    @Serialize
    private float m_minDistanceToStart;
    @Serialize
    private float m_trailStartLagDistance;
    private int trailIndex;
    private boolean emitting = true;
    private final static Interpolation alphaInterpolation = Interpolation.pow2Out;
    private final static Interpolation scaleInterpolation = Interpolation.sineOut;
    private Sprite sprite;
    /**
     * Scaled duration seen on the previous emitting update, kept to detect a change of entity
     * scale.
     */
    private float lastDuration;

    @Override
    public void update(float delta) {
        // Globals.tempVec1 is shared scratch: here it holds the lag offset (moveDirection times
        // m_trailStartLagDistance), and below it holds the entity origin.
        PlayerComponent player = entity.world.playerComponent;
        Vector2 renderingOffset = Globals.tempVec1.setZero();
        renderingOffset.set(player.moveDirection).scl(m_trailStartLagDistance);
        entity.originX = player.renderPosition.x + renderingOffset.x;
        entity.originY = player.renderPosition.y + renderingOffset.y;
        // in player state 7 the trail uses a neutral scale
        if (player.state != 7) {
            entity.scaleX = player.entity.scaleX;
            entity.scaleY = player.entity.scaleY;
        } else {
            entity.scaleX = 1.0f;
            entity.scaleY = 1.0f;
        }

        if (emitting) {
            // Index of the most recently stamped slot: with 5 items, trailIndex 0 gives 4 and
            // trailIndex 3 gives 2.
            int previousIdx = trailIndex > 0 ? (trailIndex - 1) % m_numTrailItems : m_numTrailItems - 1;
            TrailItem previousTrailItem = trailItems.get(previousIdx);

            renderingOffset.set(entity.originX, entity.originY);
            float distanceFromEntity = previousTrailItem.position.dst(renderingOffset);
            TrailItem trailItem = trailItems.get(trailIndex);
            // Item lifetime grows with the entity's x scale, so a scale of 2 makes items live
            // twice as long.
            float tweakedDuration = m_timeDuration * entity.scaleX;

            // When the scaled duration changes, each age is rebuilt from its progress so every
            // item keeps its place in its fade. Unused items have progress 1, so they land exactly
            // on the duration and stay free.
            if (!MathUtils.isEqual(lastDuration, tweakedDuration, 0.001f)) {
                TrailItem item;
                Iterator<TrailItem> iterator = trailItems.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    item.age = item.progress * tweakedDuration;
                }
            }

            float minDistance = m_minDistanceToStart * entity.scaleX;
            float age = trailItem.age;

            // A stamp is placed only once the entity is at least the scaled minimum distance from
            // the last stamp and the slot about to be overwritten has finished its fade; otherwise
            // nothing is stamped this frame.
            if (distanceFromEntity >= minDistance && age >= tweakedDuration) {
                trailItem.activate(0.0f);
                trailIndex = (trailIndex + 1) % m_numTrailItems;
            }
            lastDuration = tweakedDuration;
        }

        // Items keep aging while emission is stopped, so an existing trail still fades out.
        Iterator<TrailItem> iterator = trailItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().advance(delta);
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        // The base sprite is drawn first, then every item, including finished and reset ones,
        // which carry zero scale.
        super.draw(batch);
        TrailItem item;
        Iterator<TrailItem> iterator = trailItems.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            renderItem(item, batch);
        }
    }

    @Override
    public void onComponentAdded(Component copy) {
        super.onComponentAdded(copy);
        TrailEffectRendererComponent c = (TrailEffectRendererComponent) copy;
        if (m_spriteResource != null) {
            if (c.m_spriteResource == null) {
                c.m_spriteResource = m_spriteResource.copy();
            } else {
                c.m_spriteResource.setObjectId(m_spriteResource.getObjectId());
            }
        }
        c.m_numTrailItems = m_numTrailItems;
        c.m_timeDuration = m_timeDuration;
        c.m_minDistanceToStart = m_minDistanceToStart;
        c.m_trailStartLagDistance = m_trailStartLagDistance;
    }

    @Override
    public void onEnterWorld(World world) {
        super.onEnterWorld(world);
        // Seeding lastDuration with the unscaled duration keeps the first update at scale 1 from
        // triggering the age rescale.
        lastDuration = m_timeDuration;
        registerSystem();
    }

    @Override
    public void onEnterWorldFlagged(World world, boolean loadedScene) {
        super.onEnterWorldFlagged(world, loadedScene);
        // Items are built once, so re-entering the world keeps the existing ring.
        if (trailItems == null) {
            trailItems = new Array<TrailItem>(true, m_numTrailItems);
            for (int i = 0; i < m_numTrailItems; i++) {
                trailItems.add(new TrailItem(this));
            }
        }
    }

    @Override
    public void onSpawned() {
        super.onSpawned();
        updateSprite();
    }


    @Override
    public void onDispose() {
        super.onDispose();
        trailItems.clear();
        trailItems = null;
        sprite = null;
    }


    @Override
    public void onLeaveWorld(World world) {
        super.onLeaveWorld(world);
        unregisterSystem();
    }

    @Override
    public void onLateUpdate() {
        super.onLateUpdate();
        emitting = true;
        lastDuration = m_timeDuration;
        clearItems();
    }

    private void renderItem(TrailItem item, SpriteBatch batch) {
        // All items share one sprite, so each property used is set again for every item before
        // drawing.
        sprite.setColor(item.tint);
        if (m_originRotScl == null) {
            sprite.setOriginCenter();
        } else {
            sprite.setOrigin(m_originRotScl.x, m_originRotScl.y);
        }
        sprite.setRotation(item.rotation);
        sprite.setScale(item.scale.x * entity.scaleX, item.scale.y * entity.scaleY);
        // Without m_originPos the item position is the sprite centre; with it, the position minus
        // that offset becomes the lower-left corner.
        if (m_originPos == null) {
            sprite.setCenterX(item.position.x);
            sprite.setCenterY(item.position.y);
        } else {
            sprite.setX(item.position.x - m_originPos.x);
            sprite.setY(item.position.y - m_originPos.y);
        }
        sprite.draw(batch);
    }

    public void startEmitting() {
        emitting = true;
    }

    public void clearItems() {
        Iterator<TrailItem> iterator = trailItems.iterator();
        while (iterator.hasNext()) {
            TrailItem item = iterator.next();
            item.reset();
        }
    }

    public void stopEmitting() {
        emitting = false;
    }


    /**
     * The sprite is taken from the atlas resource once and cached, while its bounds are reset to
     * the entity size on every call.
     */
    public void updateSprite() {
        if (sprite == null) {
            sprite = m_spriteResource.getTypedObject().sprite;
        }
        if (sprite != null) {
            sprite.setBounds(0.0f, 0.0f, entity.sizeX, entity.sizeY);
            // Gives the rotation and scale origin's y the sign of sizeY, so a negative height
            // mirrors it too; a zero height leaves it unchanged.
            if (m_originRotScl != null && Math.abs(entity.sizeY) > 0) {
                m_originRotScl.y = Math.signum(entity.sizeY) * Math.abs(m_originRotScl.y);
            }
        }
    }

}

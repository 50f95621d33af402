/*
 * Scrolls one parallax background layer built from a list of scene entity ids. On the first update
 * the ids are resolved into two groups: mosaic tiles laid side by side, and randomly placed items.
 * Every update reads the world camera's x position and x velocity. All mosaic tiles shift by
 * velocity times the layer's speed modifier, and a tile that leaves the left side is moved to the
 * right end. Each random item moves at its own speed and, once off screen, is re-placed right of
 * the current rightmost item with a new speed, size, opacity and height.
 */
package com.peltedor.lr.content;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.component.BackgroundItemComponent;
import com.peltedor.lr.component.CameraComponent;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.utils.Globals;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class BackgroundLayer implements Json.Serializable {

    @Serialize
    private String m_debugName;

    @Serialize
    private Array<Integer> m_bgMosaicEntityIdArray;

    /**
     * Resolved mosaic tiles in id order; mosaicIndex is the index of the tile currently furthest
     * right.
     */
    private Array<Entity> entities;
    private int mosaicIndex;

    @Serialize
    private Array<Integer> m_bgRandomEntityIdArray;
    private Array<BackgroundItemComponent> randomItems;

    @Serialize
    public int m_drawOrder;

    @Serialize
    public float m_minSpeedModifier;

    @Serialize
    public float m_maxSpeedModifier;

    @Serialize
    public float m_minRandY;

    @Serialize
    public float m_maxRandY;

    //when reused
    @Serialize
    public boolean m_flipScaleXWhenReused;

    private boolean initialized;
    @Serialize
    public boolean m_isEnabled = true;

    @Serialize
    private float m_speedModifier;

    /**
     * Index in randomItems of the item most recently placed furthest right, used as the anchor for
     * the next recycled item.
     */
    private int randomIndex;
    private CameraComponent camera;

    private void scrollMosaic(float dt, float cameraX, float velocityX) {
        if (entities != null) {

            // Every tile moves by the same amount: velocity -10 with modifier 0.5 over 0.1 s moves
            // each by -0.5.
            float trans = velocityX * m_speedModifier * dt;
            Entity first = null;
            Iterator<Entity> it = entities.iterator();
            int i = 0;
            while (it.hasNext()) {
                Entity next = it.next();
                next.originX += trans;
                if (first == null) {
                    // originX is treated as the tile centre, so this tests the right edge against
                    // 80 units left of the camera; i ends as the index of the first tile that
                    // passed it.
                    if (next.originX + next.sizeX / 2 <= cameraX - 80f) {
                        first = next;
                    } else {
                        i++;
                    }
                }
                next.markUpdated();
            }

            // Only one tile is recycled per update. It is placed one width minus 0.3 past the
            // rightmost tile, so a rightmost tile at 20 with width 10 gives 29.7, and it then
            // becomes the new rightmost.
            if (first != null) {
                first.originX = entities.get(mosaicIndex).originX + first.sizeX - 0.3f;
                if (m_flipScaleXWhenReused) {
                    first.scaleX *= -1;
                }
                mosaicIndex = i;
            }
        }
    }

    private void initEntities(World world) {
        if (m_bgMosaicEntityIdArray != null && m_bgMosaicEntityIdArray.size > 0) {
            entities = new Array<Entity>(m_bgMosaicEntityIdArray.size);
            Iterator<Integer> it = m_bgMosaicEntityIdArray.iterator();
            Entity root = null;
            int i = 0;
            while (it.hasNext()) {
                Integer next = it.next();
                Entity entity = world.getEntityById(next);
                entities.add(entity);
                if (i > 0) {
                    // Tiles after the first copy its size and height and are spaced one width
                    // minus 0.3 apart: with the first at 0 and width 10, they sit at 9.7, 19.4 and
                    // so on.
                    entity.originX = root.originX + i * (root.sizeX - 0.3f);
                    entity.originY = root.originY;
                    entity.sizeY = root.sizeY;
                    entity.sizeX = root.sizeX;
                } else {
                    root = entity;
                }
                SpriteRendererComponent renderer = entity.getComponent(SpriteRendererComponent.class);
                renderer.setOrderInLayer(m_drawOrder);
                renderer.loadSprite();
                // A disabled layer still resolves and scrolls its entities but hides them.
                if (!m_isEnabled) {
                    entity.setFlag(false, Entity.VISIBLE_MASK);
                }
                i++;
            }
            mosaicIndex = entities.size - 1;
        }

        if (m_bgRandomEntityIdArray != null && m_bgRandomEntityIdArray.size > 0) {
            randomItems = new Array<BackgroundItemComponent>(m_bgRandomEntityIdArray.size);
            Iterator<Integer> it = m_bgRandomEntityIdArray.iterator();
            while (it.hasNext()) {
                Integer next = it.next();
                Entity entity = world.getEntityById(next);
                BackgroundItemComponent comp = entity.getComponent(BackgroundItemComponent.class);
                randomItems.add(comp);
                comp.speed = m_speedModifier;
                SpriteRendererComponent renderer = entity.getComponent(SpriteRendererComponent.class);
                renderer.setOrderInLayer(m_drawOrder);
                renderer.loadSprite();
                if (!m_isEnabled) {
                    entity.setFlag(false, Entity.VISIBLE_MASK);
                }
            }
            randomIndex = m_bgRandomEntityIdArray.size - 1;
        }
        // This is set even when both id arrays are empty, so resolving runs once until
        // resetInitialized.
        initialized = true;
    }

    private void updateRandomItems(float dt, float cameraX, float velocityX) {
        if (randomItems != null) {
            // Right edge of the active band: items whose left edge lies beyond it plus 2 stay
            // still until the camera catches up.
            float xOffset = cameraX + 80f;
            int i = 0;
            float speedRange = m_maxSpeedModifier - m_minSpeedModifier;
            float yRange = m_maxRandY - m_minRandY;

            Iterator<BackgroundItemComponent> it = randomItems.iterator();
            while (it.hasNext()) {

                BackgroundItemComponent comp = it.next();
                Entity next = comp.getEntity();

                // Despite its name, this is the item's left edge; it uses the absolute x scale
                // because scaleX may be negative.
                float prevRight = next.originX - next.sizeX * Math.abs(next.scaleX)
                        / 2f;
                if (prevRight < xOffset + 2f) {
                    next.originX += comp.speed * velocityX * dt;
                    next.markUpdated();
                }

                //check and recycle
                if (next.originX + next.sizeX * Math.abs(next.scaleX) / 2f < cameraX - 80f - 2f) {

                    // The new placement is derived from the speed and position of the rightmost
                    // item.
                    BackgroundItemComponent randComp = randomItems.get(randomIndex);
                    Entity randEntity = randComp.getEntity();
                    //reuse on right most, recycle
                    float speedOffset = Globals.randomFloat(speedRange / 2f)
                            + speedRange / 10f;

                    // Steps forward from the rightmost speed by the random offset and wraps within
                    // the range: with bounds 0.5 and 1.5, rightmost speed 1.3 and offset 0.4, (0.8
                    // + 0.4) % 1 = 0.2 gives 0.7.
                    comp.speed = m_minSpeedModifier
                            + (randComp.speed - m_minSpeedModifier + speedOffset) % speedRange;
                    // Faster items are more transparent: speed 0.7 gives alpha 0.8, and any speed
                    // of 1.5 or more gives 0.
                    float alpha = 1.5f - comp.speed;
                    alpha = MathUtils.clamp(alpha, 0f, 1f);
                    next.getComponent(SpriteRendererComponent.class).m_tint.a = alpha;

                    // Normalized speed from 0 to 1. Slower items are drawn larger, from 1.3 down
                    // to 0.7, so 0.2 gives 0.7 + 0.6 * 0.8 = 1.18, and a random sign on x mirrors
                    // the item.
                    speedOffset = (comp.speed - m_minSpeedModifier) / (m_maxSpeedModifier - m_minSpeedModifier);
                    float scale = Interpolation.linear.apply(0.7f, 1.3f, 1f - speedOffset);
                    next.scaleX = Globals.randomSign() * (scale);
                    next.scaleY = scale;
                    // Right edge of the rightmost item, assuming the largest scale of 1.3.
                    float beginX = randEntity.originX + 1.3f * randEntity.sizeX / 2f;

                    // The left edge lands a random gap past that edge, with randomFloatBetween
                    // given 0.65 and 3.9 widths, but never left of the band's right edge. Half the
                    // new scaled width is then added to get the centre.
                    next.originX = beginX + Math.max(xOffset - beginX, Globals.randomFloatBetween(next.sizeX * 1.3f * 0.5f, next.sizeX * 1.3f * 3f)) + next.sizeX * scale / 2f;
                    float yOffset = Globals.randomFloatBetween(yRange / 4f, yRange / 2f);
                    // Height steps up from the rightmost item by a quarter to a half of the y
                    // range, then wraps back into the range starting at m_minRandY.
                    next.originY = m_minRandY + (yOffset + (randEntity.originY - m_minRandY)) % yRange;
                    // The recycled item becomes the anchor for the next one.
                    randomIndex = i;
                    next.markUpdated();
                }
                i++;
            }
        }
    }


    /**
     * Drops the id lists and resolved references; the initialized flag is left as it is.
     */
    public void clear() {
        m_debugName = null;
        m_bgMosaicEntityIdArray = null;
        m_bgRandomEntityIdArray = null;
        if (entities != null) {
            //clear
            entities.clear();
            entities = null;
        }
        if (randomItems != null) {
            //clear
            randomItems.clear();
            randomItems = null;
        }
        camera = null;
    }

    /**
     * The Json round trip reads and writes the fields by reflection.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        json.readFields(this, jsonData);
    }

    @Override
    public void write(Json json) {
        json.writeFields(this);
    }

    /**
     * Both passes use the same camera snapshot taken from the global game's world.
     */
    public void update(float dt) {
        final World world = MainGame.instance.world;

        if (!initialized) {
            initEntities(world);
        }
        float cameraX = world.cameraComponent.entity.originX;
        float velocityX = world.cameraComponent.velocityX;

        scrollMosaic(dt, cameraX, velocityX);
        updateRandomItems(dt, cameraX, velocityX);
    }

    public void resetInitialized() {
        initialized = false;
    }

}

/*
 * Draws every visible renderer component registered with it. update rebuilds two per-frame lists
 * from the registered set, sprite renderers sorted by m_orderInLayer and all other renderers, so
 * draw must follow update to reflect current visibility. draw renders sprites with negative order,
 * then the other renderers, then the remaining sprites, using the world camera's projection. When
 * a frame buffer is present the whole pass goes into it and is then drawn back to the screen.
 */
package com.peltedor.lr.system;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.component.renderer.RendererComponent;
import com.peltedor.lr.component.renderer.SpriteBaseRendererComponent;
import com.peltedor.lr.entity.Entity;

import java.util.Comparator;
import java.util.Iterator;

public class RenderSystem extends EntitySystem {
    private Array<SpriteBaseRendererComponent> spriteRenderers;
    private Array<RendererComponent> otherRenderers;
    /**
     * Master list of registrations; unordered because draw order comes from the per-frame lists.
     */
    private Array<RendererComponent> renderers;
    private com.badlogic.gdx.graphics.glutils.FrameBuffer frameBuffer;
    private final Color clearColor = new Color();
    private Comparator<SpriteBaseRendererComponent> spriteComparator;

    public RenderSystem() {
        this.spriteComparator = new Comparator() {
            // Ascending by m_orderInLayer, so lower values draw first and equal values compare as
            // 0.
            public int compareOrder(SpriteBaseRendererComponent comp1, SpriteBaseRendererComponent comp2) {
                int val1 = comp1.m_orderInLayer;
                int val2 = comp2.m_orderInLayer;
                if (val1 == val2) {
                    return 0;
                }

                return val1 > val2 ? 1 : -1;
            }

            @Override
            public int compare(Object first, Object second) {
                return this.compareOrder((SpriteBaseRendererComponent) first, (SpriteBaseRendererComponent) second);
            }
        };
        this.spriteRenderers = new Array<SpriteBaseRendererComponent>(true, 40);
        this.otherRenderers = new Array<RendererComponent>(true, 1);
        this.renderers = new Array<RendererComponent>(false, 40);
    }

    public void dispose() {
        super.dispose();
        if (this.frameBuffer != null) {
            this.frameBuffer.dispose();
            this.frameBuffer = null;
        }

        this.spriteComparator = null;
        this.spriteRenderers.clear();
        this.spriteRenderers = null;
        this.otherRenderers.clear();
        this.otherRenderers = null;
        this.renderers.clear();
        this.renderers = null;
    }

    public void update(float deltaTime) {
        super.update(deltaTime);
        // Both lists are rebuilt from scratch each frame, so a renderer whose entity loses
        // VISIBLE_MASK drops out at once.
        this.otherRenderers.clear();
        this.spriteRenderers.clear();
        Iterator iterator = this.renderers.iterator();

        while (iterator.hasNext()) {
            RendererComponent rendererComponent = (RendererComponent) iterator.next();
            if (rendererComponent.getEntity().hasFlag(Entity.VISIBLE_MASK)) {
                Array arrayToAdd;
                if (rendererComponent instanceof SpriteBaseRendererComponent) {
                    arrayToAdd = this.spriteRenderers;
                } else {
                    arrayToAdd = this.otherRenderers;
                }

                arrayToAdd.add(rendererComponent);
            }
        }

        // Sorting is skipped for zero or one sprite, where the order cannot change.
        if (this.spriteRenderers.size > 1) {
            this.spriteRenderers.sort(this.spriteComparator);
        }

    }

    public boolean register(RendererComponent component) {
        // Identity check; registering the same component twice returns false and keeps one entry.
        if (!this.renderers.contains(component, true)) {
            this.renderers.add(component);
            return true;
        } else {
            return false;
        }
    }

    public boolean unregister(RendererComponent component) {
        return this.renderers.removeValue(component, true);
    }

    public void draw() {
        boolean needToRender = false;
        if (this.frameBuffer != null) {
            this.frameBuffer.begin();
            needToRender = true;
        }

        SpriteBatch batch = MainGame.instance.getSpriteBatch();

        batch.setProjectionMatrix(MainGame.instance.getWorld().cameraComponent.camera.combined);
        batch.begin();
        // index is shared by both sprite loops: the first stops at the first order of 0 or more
        // and the second resumes there. Example: orders -2, -1, 0, 3 draw -2 and -1, then the
        // other renderers, then 0 and 3.
        int index;
        SpriteBaseRendererComponent renderer;
        // Sprites with a negative order are drawn behind the other renderers.
        for (index = 0; index < this.spriteRenderers.size; ++index) {
            renderer = spriteRenderers.get(index);
            if (renderer.m_orderInLayer >= 0) {
                break;
            }

            renderer.draw(batch);
        }

        batch.end();

        // The other renderers run outside the begin()/end() pairs that wrap each sprite pass.
        Iterator iterator = this.otherRenderers.iterator();
        while (iterator.hasNext()) {
            ((RendererComponent) iterator.next()).draw(batch);
        }

        batch.begin();

        for (; index < this.spriteRenderers.size; ++index) {
            renderer = spriteRenderers.get(index);
            renderer.draw(batch);
        }

        batch.end();

        if (needToRender) {
            this.frameBuffer.end();
            batch.begin();
            // Frame buffer textures are stored bottom-up in OpenGL, so the region is flipped
            // vertically before drawing.
            TextureRegion buffer = new TextureRegion(this.frameBuffer.getColorBufferTexture());
            buffer.flip(false, true);
            float width = MainGame.instance.activeScreen.getViewport().getWorldWidth();
            float height = MainGame.instance.activeScreen.getViewport().getWorldHeight();

            // Drawn at world viewport size with its left edge half a width left of the camera x,
            // so it is centred on the camera horizontally and starts at y 0.
            batch.draw(buffer, MainGame.instance.getWorld().cameraComponent.camera.position.x - width / 2, 0, width, height);
            batch.end();
        }
    }
}

/*
 * Draws an entity as a frame-by-frame animation chosen from a list of atlas animation resources.
 * play picks a resource by index and resets the elapsed time; setAnimation calls play with time 0
 * and no play mode override. update advances that time each frame, and draw asks the current
 * animation for the key frame at that time. onSpawned selects entry 0 if nothing was chosen,
 * onComponentAdded copies the resource references into another instance, and onDispose drops them.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasAnimationResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class AnimationRendererComponent extends SpriteBaseRendererComponent
{
    public Animation animation;

    private float stateTime;
    
    /**
     * Index of the entry now playing; -1 means none yet, so the first play call with any index
     * always goes ahead.
     */
    private int animationIndex = -1;

    @Serialize
    private Array<GDBObjectRefTyped<AtlasAnimationResource>> m_animationResourceArray;

    public AtlasAnimationResource getAnimationResource(int index)
    {
        return m_animationResourceArray.get(index).getTypedObject();
    }

    @Override
    public void update(float deltaTime)
    {
        super.update(deltaTime);
        // Elapsed time since the last play call; draw uses it for the frame lookup, and play
        // overwrites it with its state argument.
        stateTime += deltaTime;
    }

    public void play(int index, float state, int playMode)
    {
        // Playing the current index again does nothing: stateTime, play mode and animation stay
        // unchanged, even if different state or playMode arguments are passed.
        if (animationIndex == index)
            return;
        AtlasAnimationResource resource = m_animationResourceArray.get(index).getTypedObject();
        stateTime = state;
        animationIndex = index;
        animation = resource.animation;
        // A non-negative playMode is an ordinal into Animation.PlayMode. A negative one falls back
        // to the resource's own m_playMode, and if that is also negative the animation keeps the
        // mode it had. Example: play(2, 0f, -1) with a resource mode of 1 applies
        // PlayMode.values()[1].
        if (playMode >= 0)
            animation.setPlayMode(Animation.PlayMode.values()[playMode]);
        else if (resource.m_playMode >= 0)
            animation.setPlayMode(Animation.PlayMode.values()[resource.m_playMode]);
    }

    @Override
    public void draw(SpriteBatch batch)
    {
        super.draw(batch);
        if (animation != null)
        {
            float previousColor = batch.getPackedColor();
            // Bit 1 of m_flags, or a missing m_originPos, places the frame by its center; bit 2,
            // or a missing m_originRotScl, rotates and scales it about its center. Example: with
            // the center rule and sizeX 4, the frame is drawn from originX - 2.
            boolean isCenter = m_originPos == null || (m_flags & 1) != 0;
            boolean isRotScl = m_originRotScl == null || (m_flags & 2) != 0;
            batch.setColor(m_tint);
            TextureRegion currentFrame = (TextureRegion) animation.getKeyFrame(stateTime);

            batch.draw(currentFrame,
                    entity.originX - ((isCenter) ? entity.sizeX * 0.5f : m_originPos.x), (entity.originY - ((isCenter) ? entity.sizeY * 0.5f : m_originPos.y)), (isRotScl) ? entity.sizeX * 0.5f
                            : m_originRotScl.x, (isRotScl) ? entity.sizeY * 0.5f : m_originRotScl.y, entity.sizeX, entity.sizeY, entity.scaleX, entity.scaleY, entity.angle);
            // Restores the batch color that the tint replaced, so later draws are not tinted.
            batch.setPackedColor(previousColor);
        }
    }

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        AnimationRendererComponent arc = (AnimationRendererComponent) arg;

        if (m_animationResourceArray != null)
        {
            if (arc.m_animationResourceArray == null)
            {
                // With no target array, builds one of the same size from copies of each reference,
                // so the two components do not share reference objects.
                arc.m_animationResourceArray = new Array<>(true, m_animationResourceArray.size);
                for (int i = 0; i < m_animationResourceArray.size; ++i)
                {
                    arc.m_animationResourceArray.add(m_animationResourceArray.get(i).copy());
                }
            } else
            {
                final int l = m_animationResourceArray.size;
                arc.m_animationResourceArray.ensureCapacity(l);
                for (int i = 0; i < l; ++i)
                {
                    GDBObjectRefTyped<AtlasAnimationResource> origin = m_animationResourceArray.get(i);
                    GDBObjectRefTyped<AtlasAnimationResource> destination = arc.m_animationResourceArray.get(i);
                    // Entries are paired by index. A null source entry leaves the target's entry
                    // as it was, and an existing target reference is updated in place.
                    if (origin != null)
                    {
                        if (destination == null)
                            arc.m_animationResourceArray.set(i, origin.copy());
                        else
                            destination.copyFrom(origin);
                    }
                }
            }
        }
    }

    @Override
    public void onSpawned()
    {
        super.onSpawned();
        if (animation == null)
            setAnimation(0);
    }

    @Override
    public void onDispose()
    {
        super.onDispose();
        m_animationResourceArray.clear();
        m_animationResourceArray = null;
        animation = null;
    }

    public void setAnimation(int index)
    {
        play(index, 0.0f, -1);
    }

}

/*
 * Plays a particle effect at the entity's origin and restarts it each time it completes, until an
 * optional loop limit is reached. loadEffect fetches the effect from the resource when the
 * component enters the world or spawns. onSpawned resets, starts and scales the effect and
 * registers the system; update keeps the effect positioned and handles looping.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.ParticleEffectResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class ParticuleEffectRendererComponent extends SpriteBaseRendererComponent
{

    @Serialize
    private float m_effectScale;

    @Serialize
    private float m_maxNumEffectLoop;

    @Serialize
    private GDBObjectRefTyped<ParticleEffectResource> m_particleEffectResource;

    private ParticleEffect effect;
    private int loopCount;

    @Override
    public void update(float deltaTime)
    {
        super.update(deltaTime);
        if (effect != null)
        {
            effect.setPosition(entity.originX, entity.originY);
            effect.update(deltaTime);
            if (effect.isComplete())
            {
                loopCount++;
                // An m_maxNumEffectLoop of 0 means unlimited loops. Example: with a limit of 3,
                // the first two completions restart the effect and the third leaves it complete.
                if (m_maxNumEffectLoop == 0.0f || loopCount < m_maxNumEffectLoop)
                {
                    effect.reset();
                    effect.start();
                    // The scale is applied again after every restart, as in onSpawned.
                    effect.scaleEffect(m_effectScale);
                }
            }
        }
    }

    @Override
    public void draw(SpriteBatch batch)
    {
        super.draw(batch);
        if (effect != null)
        {
            // Draws with the game's shared sprite batch instead of the batch argument.
            effect.draw(MainGame.instance.getSpriteBatch());
        }
    }

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        ParticuleEffectRendererComponent perc = (ParticuleEffectRendererComponent) arg;
        if (m_particleEffectResource != null)
        {
            if (perc.m_particleEffectResource == null)
                perc.m_particleEffectResource = m_particleEffectResource.copy();
            else
                perc.m_particleEffectResource.copyFrom(m_particleEffectResource);
        }

        // The scale and loop limit are always copied, even when there is no resource reference.
        perc.m_effectScale = m_effectScale;
        perc.m_maxNumEffectLoop = m_maxNumEffectLoop;
    }

    @Override
    public void onEnterWorldFlagged(World world, boolean loadedScene)
    {
        loadEffect();
    }

    @Override
    public void onSpawned()
    {
        super.onSpawned();
        loadEffect();
        loopCount = 0;
        if (effect != null)
        {
            effect.setPosition(entity.originX, entity.originY);
            effect.reset();
            effect.start();
            effect.scaleEffect(m_effectScale);
            registerSystem();
        }
    }

    @Override
    public void onDispose()
    {
        super.onDispose();
        m_particleEffectResource = null;
        effect = null;

    }

    @Override
    public void onLeaveWorld(World world)
    {
        super.onLeaveWorld(world);
        this.unregisterSystem();
    }

    public void loadEffect()
    {
        // The effect is fetched only once; later calls keep it until onDispose clears it.
        if (effect == null)
        {
            effect = m_particleEffectResource.getTypedObject().getEffect();
        }
    }

}

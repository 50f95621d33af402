/*
 * Draws a pulse effect that follows the player: a ring of five particles, each drawing the same
 * sprite with a growing scale and a fading alpha. trigger resets the ring and starts particle 0.
 * While the effect is active, update starts the next particle once the current one is a fifth of
 * the way through its 1.5-second life, and it advances every started particle. draw places the
 * sprite at the entity and draws it once per particle. The particles are created in
 * onEnterWorldFlagged, so update, trigger and deactivate need that call to have run; onLateUpdate
 * deactivates and resets them.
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

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class MagnetEffectRendererComponent extends SpriteBaseRendererComponent
{

    private static final Interpolation fadeInterpolation = Interpolation.fade;
    private static final Interpolation scaleInterpolation = Interpolation.exp5Out;

    @Serialize
    private GDBObjectRefTyped<AtlasSpriteResource> m_spriteResource;

    /**
     * Sprite fetched from the resource on spawn and then reused; draw changes its color, scale and
     * transform every frame.
     */
    private Sprite sprite;
    private boolean active;
    private Array<Particle> particles;
    private final Color tint = new Color(Color.WHITE);
    /**
     * Ring slot of the most recently started particle, from 0 to 4.
     */
    private int particleIndex;

    public static final class Particle
    {

        private final MagnetEffectRendererComponent owner;

        public Particle(MagnetEffectRendererComponent owner)
        {
            this.owner = owner;
        }

        /**
         * Not a location: update stores the current scale in both components, and draw uses them
         * as the sprite's x and y scale.
         */
        public Vector2 position = new Vector2();
        public float alpha;
        /**
         * Seconds since spawn, capped at 1.5. A value of 0 marks a particle that is not running,
         * because only particles with age above 0 are updated.
         */
        public float age;

        public void reset()
        {
            position.setZero();
            alpha = 0.0f;
            age = 0.0f;
        }

        public void spawn(float dt)
        {
            position.x = 0.0f;
            position.y = 0.0f;
            alpha = 0.75f;
            // Callers pass a tiny positive dt so that age becomes non-zero and the particle counts
            // as running.
            age = Math.max(0.0f, dt);
        }

        public void update(float deltaTime)
        {
            // Once age reaches 1.5, the particle stops changing and keeps alpha 0 and its final
            // scale.
            if (age < 1.5f)
            {
                age = MathUtils.clamp(age + deltaTime, 0.0f, 1.5f);

                // Example: age 0.75 gives lifeNormalized 0.5, so alpha is the fade curve halfway
                // from 0.75 to 0, and the scale is an exponential ease-out halfway toward 1.5.
                float lifeNormalized = age / 1.5f;
                alpha = fadeInterpolation.apply(0.75f, 0.0f, lifeNormalized);
                float size = scaleInterpolation.apply(0.0f, 1.5f, lifeNormalized);
                position.x = size;
                position.y = size;
            }
        }
    }

    @Override
    public void update(float deltaTime)
    {
        PlayerComponent player = entity.world.playerComponent;

        entity.originX = player.renderPosition.x;
        entity.originY = player.renderPosition.y;
        // In player state 7 the effect uses scale 1 instead of copying the player's scale.
        if (player.state != 7)
        {
            entity.scaleX = player.entity.scaleX;
            entity.scaleY = player.entity.scaleY;
        } else
        {
            entity.scaleX = 1.0f;
            entity.scaleY = 1.0f;
        }

        if (active)
        {
            Particle particle = particles.get(particleIndex);
            // Once a particle's age passes 0.3 seconds (0.2 of 1.5), the next one starts. With
            // five particles, each slot comes round again roughly as its previous particle ends.
            if ((particle.age / 1.5f) > 0.2f)
            {
                int newIndex = (particleIndex + 1) % 5;
                particles.get(newIndex).spawn(0.000001f);
                particleIndex = newIndex;
            }
        }

        Iterator<Particle> iterator = particles.iterator();

        while (iterator.hasNext())
        {
            Particle particle = iterator.next();
            if (particle.age > 0.0f)
                particle.update(deltaTime);
        }
    }

    @Override
    public void draw(SpriteBatch batch)
    {
        super.draw(batch);
        
        // Rotation and scale pivot on the sprite's center unless m_originRotScl is set; m_flags is
        // not read here.
        if (m_originRotScl == null)
            this.sprite.setOriginCenter();
        else
            this.sprite.setOrigin(m_originRotScl.x, m_originRotScl.y);

        this.sprite.setRotation(entity.angle);
        if (m_originPos == null)
        {
            this.sprite.setCenterX(entity.originX);
            this.sprite.setCenterY(entity.originY);
        } else
        {
            this.sprite.setX(entity.originX - m_originPos.x);
            this.sprite.setY(entity.originY - m_originPos.y);
        }

        for (Iterator<Particle> iterator = particles.iterator(); iterator.hasNext();)
        {
            Particle particle = iterator.next();
            // Every particle is drawn, including reset ones, which have alpha 0 and scale 0.
            tint.a = particle.alpha;
            sprite.setColor(tint);
            sprite.setScale(particle.position.x * entity.scaleX, particle.position.y * entity.scaleY);
            this.sprite.draw(batch);
        }
    }

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        MagnetEffectRendererComponent mrc = (MagnetEffectRendererComponent) arg;
        if (m_spriteResource != null)
        {
            if (mrc.m_spriteResource == null)
                mrc.m_spriteResource = m_spriteResource.copy();
            else
                mrc.m_spriteResource.copyFrom(m_spriteResource);
        }
    }

    @Override
    public void onEnterWorld(World world)
    {
        super.onEnterWorld(world);
        // The working tint is a copy of m_tint, so setting its alpha per particle leaves the
        // serialized tint untouched.
        this.tint.set(m_tint);
        registerSystem();
    }

    @Override
    public void onEnterWorldFlagged(World world, boolean loadedScene)
    {
        super.onEnterWorldFlagged(world, loadedScene);
        // Particles are created once and kept when the world is entered again; onDispose clears
        // them.
        if (particles == null)
        {
            particles = new Array<Particle>(true, 5);
            for (int i = 0; i < 5; ++i)
            {
                particles.add(new Particle(this));
            }
        }
    }

    public void deactivate(boolean setParticleDefault)
    {
        active = false;
        if (setParticleDefault)
        {
            Iterator<Particle> iterator = particles.iterator();
            while (iterator.hasNext())
                iterator.next().reset();
        }
    }

    @Override
    public void onSpawned()
    {
        super.onSpawned();
        updateSprite();
    }

    @Override
    public void onDispose()
    {
        super.onDispose();
        particles.clear();
        particles = null;

        sprite = null;

        m_spriteResource = null;

    }

    @Override
    public void onLeaveWorld(World world)
    {
        super.onLeaveWorld(world);
        this.unregisterSystem();
    }

    @Override
    public void onLateUpdate()
    {
        super.onLateUpdate();
        // Each late update stops the effect and returns all particles to their reset state.
        deactivate(true);
    }

    public void updateSprite()
    {
        if (sprite == null)
            sprite = m_spriteResource.getTypedObject().sprite;

        if (sprite != null)
        {
            sprite.setBounds(0.0f, 0.0f, entity.sizeX, entity.sizeY);
            if (m_originRotScl != null)
            {
                // Gives the pivot's y the same sign as sizeY, so a mirrored sprite pivots on the
                // mirrored side. Example: sizeY -2 with y 3 gives -3; sizeY 0 leaves y unchanged.
                if (Math.abs(entity.sizeY) > 0.0f)
                    m_originRotScl.y = (Math.signum(entity.sizeY) * Math.abs(m_originRotScl.y));
            }
        }
    }

    public void trigger()
    {
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext())
        {
            iterator.next().reset();
        }

        particleIndex = 0;
        // Because every particle is reset and the ring restarts at slot 0, a repeated trigger
        // starts the pulse over instead of adding to it.
        particles.get(0).spawn(0.000001f);
        active = true;
    }

}

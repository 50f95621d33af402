/*
 * Draws one atlas sprite at the entity's origin, using the entity's size, rotation, scale and the
 * tint. The sprite reference is cleared on entering the world, and loadSprite fetches it again on
 * spawn, but only once the resource reference is resolved. draw rebuilds the sprite's bounds,
 * origin and transform every frame and skips drawing while no sprite is loaded.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasSpriteResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class SpriteRendererComponent extends SpriteBaseRendererComponent
{

    @Serialize
    private GDBObjectRefTyped<AtlasSpriteResource> m_spriteResource;
    private Sprite sprite;

    @Override
    public void draw(SpriteBatch batch)
    {
        super.draw(batch);
        if (this.sprite != null)
        {
            this.sprite.setBounds(0.0f, 0.0f, entity.sizeX, entity.sizeY);
            this.sprite.setColor(m_tint);
            // Flag 2: rotate and scale around the center
            if (m_originRotScl == null || (m_flags & 2) != 0)
                this.sprite.setOriginCenter();
            else
                this.sprite.setOrigin(m_originRotScl.x, m_originRotScl.y);

            this.sprite.setRotation(entity.angle);
            this.sprite.setScale(entity.scaleX, entity.scaleY);
            // Flag 1: position by the center
            if (m_originPos == null || (m_flags & 1) != 0)
            {
                this.sprite.setCenterX(entity.originX);
                this.sprite.setCenterY(entity.originY);
            } else
            {
                // Without the center rule, m_originPos is the offset from the sprite's lower left
                // corner to the entity origin.
                this.sprite.setX(entity.originX - m_originPos.x);
                this.sprite.setY(entity.originY - m_originPos.y);
            }
            
            this.sprite.draw(batch);
        }
    }

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        SpriteRendererComponent target = (SpriteRendererComponent) arg;
        if (m_spriteResource != null)
        {
            if (target.m_spriteResource == null)
                target.m_spriteResource = m_spriteResource.copy();
            else
                target.m_spriteResource.copyFrom(m_spriteResource);
        } else
        {
            // Unlike the shared settings, a null source reference is copied too, which clears the
            // target's reference.
            target.m_spriteResource = null;
        }
    }

    @Override
    public void onEnterWorld(World world)
    {
        super.onEnterWorld(world);
        // Makes the next loadSprite fetch from the resource again instead of keeping the previous
        // sprite.
        sprite = null;
    }

    public void setSpriteResource(GDBObjectRefTyped<AtlasSpriteResource> spriteResource)
    {
        // Stores a copy or updates the existing reference in place, instead of keeping the
        // argument object.
        if (m_spriteResource == null)
            m_spriteResource = spriteResource.copy();
        else
            m_spriteResource.copyFrom(spriteResource);
    }

    @Override
    public void onSpawned()
    {
        super.onSpawned();
        loadSprite();
    }

    @Override
    public void onDispose()
    {
        super.onDispose();

        sprite = null;
        m_spriteResource = null;
    }

    public void loadSprite()
    {
        if (sprite == null)
        {
            // An unresolved reference leaves sprite null, so draw skips this component until a
            // later loadSprite succeeds.
            if (m_spriteResource != null && m_spriteResource.isResolved())
                sprite = m_spriteResource.getTypedObject().sprite;
        }

        if (sprite != null)
        {
            sprite.setBounds(0.0f, 0.0f, entity.sizeX, entity.sizeY);
            if (m_originRotScl != null)
            {
                // Gives the pivot's y the same sign as sizeY. Example: sizeY -1 with y 2 gives -2.
                if (Math.abs(entity.sizeY) > 0.0f)
                    m_originRotScl.y = (Math.signum(entity.sizeY) * Math.abs(m_originRotScl.y));
            }
        }
    }
}

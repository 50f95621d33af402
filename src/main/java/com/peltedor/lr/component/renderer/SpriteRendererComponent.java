package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.l;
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
    public void draw(l batch)
    {
        super.draw(batch);
        if (this.sprite != null)
        {
            // Size is reapplied from the entity on every draw, so size changes show without
            // reloading.
            this.sprite.a(0.0f, 0.0f, entity.width, entity.height);
            this.sprite.a(m_tint);
            // Flag 2: rotate and scale around the center
            if (m_originRotScl == null || (m_flags & 2) != 0)
                this.sprite.a();
            else
                this.sprite.c(m_originRotScl.x, m_originRotScl.y);

            this.sprite.f(entity.rotation);
            this.sprite.d(entity.scaleX, entity.scaleY);
            // Flag 1: position by the center
            if (m_originPos == null || (m_flags & 1) != 0)
            {
                this.sprite.c(entity.positionX);
                this.sprite.d(entity.positionY);
            } else
            {
                this.sprite.a(entity.positionX - m_originPos.x);
                this.sprite.b(entity.positionY - m_originPos.y);
            }
            
            this.sprite.a(batch);
        }
    }

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        SpriteRendererComponent src = (SpriteRendererComponent) arg;
        if (m_spriteResource != null)
        {
            if (src.m_spriteResource == null)
                src.m_spriteResource = m_spriteResource.copy();
            else
                src.m_spriteResource.copyFrom(m_spriteResource);
        } else
        {
            // Unlike the base fields, a missing source resource clears the target's.
            src.m_spriteResource = null;
        }
    }

    @Override
    public void onEnterWorld(World world)
    {
        super.onEnterWorld(world);
        // Dropped so that loadSprite resolves it again on the next spawn.
        sprite = null;
    }

    /**
     * When no reference is held yet, the argument must be non-null. Otherwise it is copied into
     * the existing reference rather than stored.
     */
    public void setSpriteResource(GDBObjectRefTyped<AtlasSpriteResource> spriteResource)
    {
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
            // An unresolved reference leaves sprite null, and draw then skips this component.
            if (m_spriteResource != null && m_spriteResource.isResolved())
                sprite = m_spriteResource.resolve().sprite;
        }

        if (sprite != null)
        {
            sprite.a(0.0f, 0.0f, entity.width, entity.height);
            if (m_originRotScl != null)
            {
                // The pivot's y takes the sign of the height, so height -2 turns 0.5 into -0.5.
                // Zero height leaves it unchanged.
                if (Math.abs(entity.height) > 0.0f)
                    m_originRotScl.y = (Math.signum(entity.height) * Math.abs(m_originRotScl.y));
            }
        }
    }
}

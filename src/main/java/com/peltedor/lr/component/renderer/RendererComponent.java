/*
 * Base for components drawn by the RenderSystem: entering a world registers the component with
 * that system and leaving unregisters it. Subclasses override draw, which does nothing here.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.peltedor.lr.system.RenderSystem;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;

import org.nustaq.serialization.annotations.Transient;

@Transient
public abstract class RendererComponent extends Component
{
    public void draw(SpriteBatch batch)
    {
    }

    @Override
    public void onEnterWorld(World world)
    {
        register();
    }

    @Override
    public void onLeaveWorld(World world)
    {
        unregister();
    }

    protected void register()
    {
        entity.getWorld().getEngine().getSystem(RenderSystem.class).register(this);
    }

    protected void unregister()
    {
        entity.getWorld().getEngine().getSystem(RenderSystem.class).unregister(this);
    }
}

/*
 * Holds the drawing settings shared by sprite-style renderers (flags, layer order, origin offsets
 * and tint), and onComponentAdded copies them into another instance.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.entity.Component;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public abstract class SpriteBaseRendererComponent extends RendererComponent
{

    @Serialize
    public int m_flags;

    @Serialize
    public int m_orderInLayer;

    @Serialize
    public Vector2 m_originPos;

    @Serialize
    public Vector2 m_originRotScl;

    @Serialize
    public Color m_tint = new Color(Color.WHITE);

    @Override
    public void onComponentAdded(Component arg)
    {
        super.onComponentAdded(arg);
        // The vectors and the color go into the target's own objects instead of being shared. A
        // null source value leaves the target's value as it was, while the layer order and flags
        // are always overwritten.
        SpriteBaseRendererComponent sbrc = (SpriteBaseRendererComponent) arg;

        // Tint
        if (m_tint != null)
        {
            if (sbrc.m_tint == null)
                sbrc.m_tint = new Color(m_tint);
            else
                sbrc.m_tint.set(m_tint);
        }

        // Order In Layer
        sbrc.m_orderInLayer = m_orderInLayer;
        sbrc.m_flags = m_flags;

        // Origin Position
        if (m_originPos != null)
        {
            if (sbrc.m_originPos == null)
                sbrc.m_originPos = new Vector2(m_originPos);
            else
                sbrc.m_originPos.set(m_originPos);
        }

        // Origin Rotation & Scale
        if (m_originRotScl != null)
        {
            if (sbrc.m_originRotScl == null)
                sbrc.m_originRotScl = new Vector2(m_originRotScl);
            else
                sbrc.m_originRotScl.set(m_originRotScl);
        }
    }

    public void setOrderInLayer(int sortingOrder)
    {
        m_orderInLayer = sortingOrder;
    }
}

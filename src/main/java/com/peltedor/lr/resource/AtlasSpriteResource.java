/*
 * Creates a sprite from the atlas region named by the asset path minus its last extension; data of
 * any other type leaves the sprite unchanged.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class AtlasSpriteResource extends Resource
{
    public Sprite sprite;
    
    public void reset()
    {
    	super.reset();
        sprite = null;
    }

    public void setAsset(Object data)
    {
        if (data instanceof TextureAtlas)
        {
            TextureAtlas atlas = (TextureAtlas) data;
            int index = m_assetFilePath.lastIndexOf('.');
            // createSprite returns null when the atlas has no region with that name.
            sprite = atlas.createSprite(m_assetFilePath.substring(0, index));
        }
    }
    
    public void clearAsset()
    {
        sprite = null;
    }
    
}

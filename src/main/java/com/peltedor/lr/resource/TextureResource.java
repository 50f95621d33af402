/*
 * Holds a Texture from the asset manager and applies the serialized min and mag filters to it when
 * settings are present; without settings, the texture keeps the filters it was loaded with.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.Texture;

import org.nustaq.serialization.annotations.Serialize;

public class TextureResource extends Resource
{
    public Texture texture;
    
    @Serialize public TextureSettings m_textureSettings;
    
    public void reset()
    {
    	super.reset();
        texture = null;
        // reset also drops the settings, unlike clearAsset, which keeps them for the next
        // setAsset.
        m_textureSettings = null;
    }

	@Override public Class getAssetClass() 
	{
		return Texture.class;
	}
	
    public void setAsset(Object data)
    {
        if (data instanceof Texture)
        {
            texture = (Texture) data;
            
            if (m_textureSettings != null)
            {
                texture.setFilter(m_textureSettings.getMinFilter(), m_textureSettings.getMagFilter());
            }
        }
    }
    
    public void clearAsset()
    {
        texture = null;
    }
    
}

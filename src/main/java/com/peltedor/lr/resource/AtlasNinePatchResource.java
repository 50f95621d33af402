/*
 * Creates a nine-patch from the atlas region named by the asset path and holds it until reset or
 * clearAsset.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class AtlasNinePatchResource extends Resource
{
    public NinePatch ninePatch;
    
    public void reset()
    {
    	super.reset();
        ninePatch = null;
    }

    public void setAsset(Object data)
    {
        if (data instanceof TextureAtlas)
        {
            TextureAtlas atlas = (TextureAtlas) data;
            // indexOf cuts at the first dot, so "ui/panel.9.png" looks up "ui/panel".
            int index = m_assetFilePath.indexOf('.');
            ninePatch = atlas.createPatch(m_assetFilePath.substring(0, index));
        }
    }
    
    public void clearAsset()
    {
        ninePatch = null;
    }
    
}

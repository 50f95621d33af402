/*
 * Builds a frame animation from every atlas region whose name matches the asset path without its
 * extension, using the serialized frame duration and play mode; setAsset creates it when the atlas
 * arrives, and reset or clearAsset drop it.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import org.nustaq.serialization.annotations.Serialize;

public class AtlasAnimationResource extends AtlasMultipleTextureRegionResource
{
    public Animation<TextureRegion> animation;
    
    /**
     * When non-negative, used as an ordinal into Animation.PlayMode; a negative value keeps the
     * library's default play mode.
     */
    @Serialize public int m_playMode;
    @Serialize public float m_frameDuration;
    
    public AtlasAnimationResource() { m_frameDuration = 1/30f;  } // initialize the frame Duration of the file with a default value of one thirtieth of a second.
    
    public void reset()
    {
    	super.reset();
        animation = null;
    }
	
    public void setAsset(Object data)
    {
        if (data instanceof TextureAtlas)
        {
            TextureAtlas atlas = (TextureAtlas) data;
            // lastIndexOf strips only the final extension, so "fx/hit.png" looks up regions named
            // "fx/hit"; a path with no dot gives -1 and substring throws.
            int index = m_assetFilePath.lastIndexOf('.');
            Array textureRegions = atlas.findRegions(m_assetFilePath.substring(0, index));
            animation = new Animation(m_frameDuration, textureRegions);
            
            if (m_playMode >= 0)
            {
            	animation.setPlayMode(Animation.PlayMode.values()[m_playMode]);
            }
        }
    }
    
    public void clearAsset()
    {
        animation = null;
    }
    
}

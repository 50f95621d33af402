/*
 * Combines a ParticleEffect and a TextureAtlas that can reach setAsset in either order. Whichever
 * arrives first is held. When the other arrives, the emitter images are loaded from the atlas and
 * the atlas reference is dropped.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class ParticleEffectResource extends Resource
{
    private ParticleEffect effect;
    private TextureAtlas atlas;
    private boolean applied;
    
    public void reset()
    {
    	super.reset();
        effect = null;
        atlas = null;
    }

	@Override public Class getAssetClass() 
	{
		return ParticleEffect.class;
	}
	
    public void setAsset(Object data)
    {
        // An atlas is taken only while none is held; a second atlas that arrives before the effect
        // falls through to the final return and is ignored.
        if (atlas == null && data instanceof TextureAtlas)
        {
            atlas = (TextureAtlas) data;
            
            if (effect == null)
            {
                return;
            }
            
            effect.loadEmitterImages(atlas);
        }
        else if (data instanceof ParticleEffect)
        {
            effect = (ParticleEffect) data;
            
            if (atlas == null)
            {
                return;
            }
            
            effect.loadEmitterImages(atlas);
        }
        else
        {
            return;
        }
        
        // Reached only after loadEmitterImages ran; because atlas is cleared, a later atlas is
        // applied again to the held effect.
        applied = true;
        atlas = null;
    }
    
    public void clearAsset()
    {
        effect = null;
        atlas = null;
    }
    
    public ParticleEffect getEffect()
    {
        return effect;
    }
    
}

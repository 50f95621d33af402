/*
 * Holds a Music stream requested as Music.class; setAsset keeps it only if the data is a Music,
 * and reset or clearAsset drop the reference without disposing it.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.audio.Music;

public class MusicResource extends AudioResource
{
    public Music music;
    
    public void reset()
    {
    	super.reset();
        music = null;
    }

	@Override public Class getAssetClass() 
	{
		return Music.class;
	}
	
    public void setAsset(Object data)
    {
        if (data instanceof Music)
        {
            music = (Music) data;
        }
    }
    
    public void clearAsset()
    {
        music = null;
    }
    
}

/*
 * Holds an I18NBundle delivered by the asset manager; getAssetClass names the type to request, and
 * setAsset ignores data of any other type.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.utils.I18NBundle;

public class LocalizationResource extends Resource
{
    public I18NBundle bundle;
    
    public void reset()
    {
    	super.reset();
        bundle = null;
    }

	@Override public Class getAssetClass() 
	{
		return I18NBundle.class;
	}
	
    public void setAsset(Object data)
    {
        if (data instanceof I18NBundle)
        {
            bundle = (I18NBundle) data;
        }
    }
    
    public void clearAsset()
    {
        bundle = null;
    }
    
}

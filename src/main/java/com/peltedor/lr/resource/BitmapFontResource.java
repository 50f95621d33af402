/*
 * Requests a BitmapFont from the asset manager with linear filtering and no mipmaps. When the font
 * arrives, it is switched to fractional glyph positions; getAssetClass and getLoaderParameters
 * describe the request, and setAsset receives the result.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class BitmapFontResource extends Resource
{
    /**
     * One parameter object is shared by every font resource, so all fonts are requested with the
     * same settings.
     */
    private static BitmapFontLoader.BitmapFontParameter fontParameter = new BitmapFontLoader.BitmapFontParameter();
    
    public BitmapFont font;
    
    public void reset()
    {
    	super.reset();
        font = null;
    }

	@Override public Class getAssetClass() 
	{
		return BitmapFont.class;
	}
	
	/**
	 * A non-null result makes ResourceLoader.startLoading() pass these parameters for fonts; the fields
	 * are rewritten on every call.
	 */
	@Override public AssetLoaderParameters getLoaderParameters()
    {
        fontParameter.genMipMaps = false;
        fontParameter.magFilter = Texture.TextureFilter.Linear;
        fontParameter.minFilter = Texture.TextureFilter.Linear;
        return fontParameter;
    }
	
    public void setAsset(Object data)
    {
        if (data instanceof BitmapFont)
        {
            font = (BitmapFont) data;
            // With this off, glyphs are drawn at fractional coordinates instead of being snapped
            // to whole pixels.
            font.setUseIntegerPositions(false);
        }
    }
    
    public void clearAsset()
    {
        font = null;
    }
    
}

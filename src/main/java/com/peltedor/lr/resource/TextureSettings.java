/*
 * Stores the min and mag filters as ordinals and turns them back into Texture.TextureFilter values
 * for TextureResource.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import org.nustaq.serialization.annotations.Serialize;

public class TextureSettings implements Json.Serializable
{
    @Serialize private int m_textureMinFilter;
    @Serialize private int m_textureMagFilter;
    
    public Texture.TextureFilter getMinFilter()
    {
        // Ordinal in the enum's declaration order, so 0 is Nearest; a value outside the enum
        // throws ArrayIndexOutOfBoundsException.
        return Texture.TextureFilter.values()[m_textureMinFilter];
    }
    
    public Texture.TextureFilter getMagFilter()
    {
        return Texture.TextureFilter.values()[m_textureMagFilter];
    }
    
    public void read(Json json, JsonValue jsonData)
    {
        json.readFields(this, jsonData);
    }
    
    public void write(Json json)
    {
        json.writeFields(this);
    }
    
}

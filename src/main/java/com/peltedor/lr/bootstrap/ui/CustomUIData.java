/*
 * Serialized data for the custom page: a list of character definitions, two sprite references and
 * a ResourceLoader, which this class, as load listener, points at the custom atlas once loading
 * finishes.
 */
package com.peltedor.lr.bootstrap.ui;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.resource.ResourceLoader;

import org.nustaq.serialization.annotations.Serialize;

public class CustomUIData extends GDBObject implements ResourceLoader.LoadListener {

    @Serialize
    public Array<CharacterDefUIData> m_characterDefUIArray;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteBtnSelect;

    @Serialize
    public GDBObjectRefTyped<AtlasSpriteResource> m_spriteImgTrailRes;

    @Serialize
    private ResourceLoader m_resourceLoader;

    /**
     * isUiScreen is ignored; with a loader present the atlas name becomes "custom/texpack", and
     * with none nothing happens.
     */
    @Override
    public void onFinishLoad(boolean isUiScreen) {
        if ( m_resourceLoader != null ) {
            m_resourceLoader.setAtlasName(String.format("%stexpack", "custom/"));
        }
    }

    public ResourceLoader getResourceLoader(){
        return m_resourceLoader;
    }

    @Override
    public void onLoaded() {
        // do nothing
    }
}

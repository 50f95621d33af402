/*
 * Loads and unloads a tree of asset groups through the game's AssetManager. startLoading queues
 * one atlas for the atlas-packed resource IDs and the file of each independent resource, then
 * recurses into the children; the root node registers itself with MainGame. load() hands the atlas
 * to each atlas-packed resource and each fetched asset to its independent resource, marks the node
 * loaded, notifies the listener, and then loads the children. unload() releases the children
 * first, then this node's assets. The loading and loaded flags enforce the order startLoading,
 * load, unload.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBLibrary;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class ResourceLoader implements Json.Serializable, Loadable {
    /**
     * IDs looked up in GDBLibrary whose assets are loaded as separate files, using each resource's
     * path, class and optional loader parameters.
     */
    @Serialize public Array<Integer> m_independantResourceArray = new Array();
    /**
     * IDs of resources cut from the single atlas named atlasName + ".atlas"; for example,
     * atlasName "level1" requests "level1.atlas".
     */
    @Serialize public Array<Integer> m_atlasPackedResourceArray = new Array();

    private Array<ResourceLoader> children;
    private boolean loading;
    private boolean loaded;
    /**
     * Set by addChild; only a node without a parent registers itself as MainGame's resource loader
     * in startLoading.
     */
    private ResourceLoader parent;
    /**
     * Must be set before startLoading whenever the atlas array is non-empty, because it forms the
     * asset name.
     */
    private String atlasName;
    private TextureAtlas atlas;
    private LoadListener listener;
    /**
     * Defaults to 0, so in unload() a resource with ID 0 keeps its asset unless another id is
     * set.
     */
    private int excludedResourceId;
    
    public interface LoadListener
    {
        void onLoaded();
    }
    
    public void load()
    {
        if (m_atlasPackedResourceArray.size > 0)
        {
            // get() requires the atlas to have finished loading in the asset manager; startLoading
            // queued it under this same name.
            atlas = MainGame.instance.getAssetManager().get(atlasName + ".atlas", TextureAtlas.class);
            
            for (Integer resourceID : m_atlasPackedResourceArray)
            {
                Resource resource = (Resource) GDBLibrary.instance.getObjectById(resourceID);
                resource.setAsset(atlas);
            }
        }
        
        if (m_independantResourceArray.size > 0)
        {
            for (Integer resourceID : m_independantResourceArray)
            {
                Resource resource = (Resource) GDBLibrary.instance.getObjectById(resourceID);
                // Fetches the asset by the same path and class pair that startLoading queued.
                resource.setAsset(MainGame.instance.getAssetManager().get(resource.getAssetFilePath(), resource.getAssetClass()));
            }
        }
        
        // This moves the loader from the loading state to loaded, which unload() requires
        // before it does anything.
        loading = false;
        loaded = true;
        
        if (listener != null)
        {
            // The listener runs before the children load, so it sees this node loaded but not its
            // children.
            listener.onLoaded();
        }
        
        if (children != null)
        {
            for (ResourceLoader child : children)
            {
                // Each child hands out its own assets and notifies its own listener in turn, depth
                // first.
                child.load();
            }
        }
    }
    
    /**
     * Only unload() reads this value.
     */
    public void setExcludedResourceId(int excludedResourceId)
    {
    	this.excludedResourceId = excludedResourceId;
    }
    
    /**
     * Uses libGDX's reflective field reading and writing in both directions.
     */
    public void read(Json json, JsonValue jsonData)
    {
        json.readFields(this, jsonData);
    }
    
    public void write(Json json)
    {
        json.writeFields(this);
    }
    
    /**
     * The listener is kept across passes until clearListener or clear removes it.
     */
    public void setListener(LoadListener listener)
    {
        this.listener = listener;
    }
    
    public void setAtlasName(String atlasName)
    {
        this.atlasName = atlasName;
    }
    
    /**
     * Appends the loader once, comparing by identity, and sets its parent; returns false if it is
     * already a child. A loader added under two parents keeps the last one as parent.
     */
    public boolean addChild(ResourceLoader resourceLoader)
    {
        boolean firstChild = children == null;
        
        if (firstChild)
        {
            // Ordered array with an initial capacity of 1.
            children = new Array(true, 1);
        }
        
        if (firstChild || !children.contains(resourceLoader, true))
        {
            children.add(resourceLoader);
            resourceLoader.parent = this;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Recursively detaches children and nulls both ID arrays, so load(), startLoading() and unload()
     * must not be called on this loader afterwards.
     */
    public void clear()
    {
        parent = null;
        
        if (children != null)
        {
            for (ResourceLoader resourceLoader : children)
            {
                resourceLoader.clear();
            }
            
            children.clear();
            children = null;
        }
        
        if (m_atlasPackedResourceArray != null)
        {
            m_atlasPackedResourceArray.clear();
            m_atlasPackedResourceArray = null;
        }
        
        if (m_independantResourceArray != null)
        {
            m_independantResourceArray.clear();
            m_independantResourceArray = null;
        }
        
        listener = null;
        atlas = null;
    }
    
    /**
     * True from the end of load() until the next successful unload().
     */
    public boolean isLoaded()
    {
        return loaded;
    }
    
    public void clearListener()
    {
        listener = null;
    }
    
    /**
     * Starts the pass that ends in load(); returns false while a pass is pending or after load()
     * has run until unload() resets loaded.
     */
    public boolean startLoading()
    {
        if (loading || loaded)
        {
        	return false;
        }
        
        loading = true;
        
        if (parent == null)
        {
            MainGame.instance.setResourceLoader(this);
        }
        
        // Drops any atlas reference from an earlier pass; load() fetches it again.
        atlas = null;
        
        if (m_atlasPackedResourceArray.size > 0)
        {
            // Queued without parameters, so the atlas uses the manager's default loader settings.
            MainGame.instance.getAssetManager().load(atlasName + ".atlas", TextureAtlas.class);
        }
        
        if (m_independantResourceArray.size > 0)
        {
            for (Integer resourceID : m_independantResourceArray)
            {
                Resource resource = (Resource) GDBLibrary.instance.getObjectById(resourceID);
                AssetLoaderParameters param = resource.getLoaderParameters();
                
                // A resource that returns null parameters uses the manager's default loader for
                // its class.
                if (param != null)
                {
                    MainGame.instance.getAssetManager().load(resource.getAssetFilePath(), resource.getAssetClass(), param);
                }
                else
                {
                    MainGame.instance.getAssetManager().load(resource.getAssetFilePath(), resource.getAssetClass());
                }
            }
        }
        
        if (children != null)
        {
            for (ResourceLoader resourceLoader : children)
            {
                // Children start in the same pass; a child that is already loading or loaded
                // returns false and is skipped.
                resourceLoader.startLoading();
            }
        }
        
        return true;
    }
    
    /**
     * Returns false unless load() completed and no startLoading() pass is pending; children are disposed
     * before this node's assets.
     */
    public boolean unload()
    {
        if (loading || !loaded)
        {
        	return false;
        }
        
        if (children != null)
        {
            for (ResourceLoader resourceLoader : children)
            {
                // Return values are ignored, so a child that is not loaded stays as it is while
                // this node still unloads.
                resourceLoader.unload();
            }
        }
        
        atlas = null;
        
        if (m_atlasPackedResourceArray.size > 0)
        {
            for (Integer resourceID : m_atlasPackedResourceArray)
            {
                Resource resource = (Resource) GDBLibrary.instance.getObjectById(resourceID);
                resource.clearAsset();
            }
            
            // Each atlas-packed resource drops its reference before the shared atlas is unloaded
            // once.
            MainGame.instance.getAssetManager().unload(atlasName + ".atlas");
        }
        
        if (m_independantResourceArray.size > 0)
        {
            for (Integer resourceID : m_independantResourceArray)
            {
                Resource resource = (Resource) GDBLibrary.instance.getObjectById(resourceID);
                
                // The Integer is unboxed and compared by value; the excluded resource keeps both
                // its asset and its manager entry. For example, with excludedResourceId 12 and IDs
                // [12, 15], only 15 is cleared and unloaded.
                if (resourceID != excludedResourceId)
                {
	                resource.clearAsset();
	                MainGame.instance.getAssetManager().unload(resource.getAssetFilePath());
                }
            }
        }
        
        // Clearing the flag lets startLoading() start a new pass.
        loaded = false;
        
        return true;
    }
    
}

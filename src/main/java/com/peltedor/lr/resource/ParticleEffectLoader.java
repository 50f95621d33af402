/*
 * Asset-manager loader that builds a ParticleEffect from an effect file in one of three ways,
 * chosen by its parameter: images from an already loaded atlas, images from a directory, or
 * emitters only. getDependencies asks the manager to load the atlas first, so load() can fetch it
 * with get().
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class ParticleEffectLoader extends SynchronousAssetLoader<ParticleEffect, ParticleEffectLoader.ParticleEffectParameter>
{
    public ParticleEffectLoader(FileHandleResolver resolver)
    {
        super(resolver);
    }
    
    public ParticleEffect load(AssetManager manager, String fileName, FileHandle relativePath, ParticleEffectParameter param)
    {
        ParticleEffect effect = new ParticleEffect();
        
        // The atlas branch takes precedence when both atlasPath and imagesDirectory are set.
        if (param != null && param.atlasPath != null)
        {
            effect.load(relativePath, manager.get(param.atlasPath, TextureAtlas.class), param.atlasPrefix);
        }
        else if (param != null && param.imagesDirectory != null)
        {
            effect.load(relativePath, param.imagesDirectory);
        }
        else
        {
            // With no usable parameter, only emitter definitions are read; images must be supplied
            // later, as ParticleEffectResource does with loadEmitterImages.
            effect.loadEmitters(relativePath);
        }
        
        return effect;
    }
    
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle relativePath, ParticleEffectParameter param)
    {
        // Stays null when no atlas is named, which the manager treats as having no dependencies.
        Array<AssetDescriptor> dependencies = null;
        
        if (param != null && param.atlasPath != null)
        {
            dependencies = new Array();
            dependencies.add(new AssetDescriptor(param.atlasPath, TextureAtlas.class));
        }
        
        return dependencies;
    }
    
    public static class ParticleEffectParameter extends AssetLoaderParameters<ParticleEffect>
    {
        public String atlasPath;
        public String atlasPrefix;
        public FileHandle imagesDirectory;
    }
    
}

/*
 * Loads a Bootstrap from the serialized file bootstrap/bootstrap.bin, using FST with the game's
 * serializer, then points its resource loader at the bootstrap atlas and nests the custom UI
 * loader under it. A small state machine (idle, loading, loaded) governs the calls: startLoading
 * moves from idle to loading, the loader's onLoaded callback moves to loaded and tells MainGame,
 * and unload returns to idle. The data accessors reach BootstrapData through a typed reference
 * keyed by the hash of "BootstrapData".
 */
package com.peltedor.lr.bootstrap;

import com.badlogic.gdx.Gdx;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.ui.CustomUIData;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.ResourceLoader;
import com.peltedor.lr.utils.Globals;

import java.io.InputStream;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;
import org.nustaq.serialization.FSTObjectInput;

@Transient
public class Bootstrap implements ResourceLoader.LoadListener
{
	/**
	 * The static bootstrapDataId is set when the class initializes, before any instance exists, so
	 * this forward reference sees the hashed id and not zero.
	 */
	public GDBObjectRefTyped<BootstrapData> dataRef =		new GDBObjectRefTyped<BootstrapData>(bootstrapDataId);
	private int state = 0; // 0 default, 1 loading, 2 loaded
	private static final int bootstrapDataId = Globals.hashString("BootstrapData");

	/**
	 * startLoading, unload, setExcludedResourceId and onLoaded call this loader without a null
	 * check, so a deserialized Bootstrap must carry one.
	 */
	@Serialize ResourceLoader m_resourceLoader;

	/**
	 * Formats the atlas name as "bootstrap/texpack". When the custom UI data supplies its own
	 * loader, that loader is added as a child of this one so it becomes part of the same loader
	 * tree.
	 */
	private void loadResources(boolean defaultLocale)
	{
		if (m_resourceLoader != null)
		{
			m_resourceLoader.setAtlasName(String.format("%stexpack", "bootstrap/"));
		}

		ResourceLoader uiResourceLoader = getUiResourceLoader();
		if (uiResourceLoader != null)
		{
			m_resourceLoader.addChild(uiResourceLoader);
		}
	}

	/**
	 * Read exceptions are printed and not rethrown. MainGame.instance must already exist, because
	 * its serializer is needed to decode the file.
	 */
	public static Bootstrap load()
	{
		String filename = String.format("%sbootstrap.bin", "bootstrap/");
		InputStream is = Gdx.files.internal(filename).read();
		FSTObjectInput gd = new FSTObjectInput(is, MainGame.instance.getSerializer());
		Bootstrap bootstrap = null;
		try
		{
			bootstrap = (Bootstrap) gd.readObject(Bootstrap.class);
			gd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		bootstrap.loadResources(true);
		return bootstrap;
	}

	/**
	 * Returns null when BootstrapData has no custom UI reference.
	 */
	private ResourceLoader getUiResourceLoader()
	{
		ResourceLoader uiResourceLoader = null;
		CustomUIData customUIData = getCustomUIData();
		if (customUIData != null)
		{
				uiResourceLoader = customUIData.getResourceLoader();
		}
		return uiResourceLoader;
	}

	public BootstrapData getData()
	{
		return dataRef.getTypedObject();
	}

	public void setExcludedResourceId(int excludedResourceId)
	{
		m_resourceLoader.setExcludedResourceId(excludedResourceId);
	}

	public boolean isLoaded()
	{
		return (state == 2);
	}

	/**
	 * Only acts from the idle state and returns true in that case. While loading or loaded it
	 * returns false, so repeated calls never restart the loader. Completion arrives later through
	 * onLoaded.
	 */
	public boolean startLoading()
	{
		boolean started = false;
		if (state == 0)
		{
			state = 1;
			m_resourceLoader.setListener(this);
			m_resourceLoader.startLoading();
			started = true;
		}
		return started;
	}

	/**
	 * The resolved BootstrapData is dereferenced, so dataRef must resolve. Returns null when no
	 * main-menu audio reference is set.
	 */
	public MainMenuAudioData getMainMenuAudioData()
	{
		MainMenuAudioData mainMenuAudioData = null;
		BootstrapData bootstrapData = dataRef.getTypedObject();
		if (bootstrapData.m_mainMenuAudioData != null)
		{
			mainMenuAudioData = bootstrapData.m_mainMenuAudioData.getTypedObject();
		}
		return mainMenuAudioData;
	}

	/**
	 * Follows the same rule as getMainMenuAudioData, returning null when no custom UI reference is
	 * set.
	 */
	public CustomUIData getCustomUIData()
	{
		CustomUIData customUIData = null;
		BootstrapData bootstrapData = dataRef.getTypedObject();
		if (bootstrapData.m_customUIData != null)
		{
			customUIData = bootstrapData.m_customUIData.getTypedObject();
		}
		return customUIData;
	}

	/**
	 * Only acts from the loaded state: it releases the resources, drops the listener and returns
	 * to idle so startLoading can run again. While loading, it returns false and does nothing.
	 */
	public boolean unload()
	{
		boolean result = false;
		if (state == 2)
		{
			m_resourceLoader.unload();
			m_resourceLoader.clearListener();
			state = 0;
			result = true;
		}
		return result;
	}

	/**
	 * Clears the listener before setting the loaded state, so isLoaded() is already true when
	 * MainGame's handler runs.
	 */
	@Override
	public void onLoaded()
	{
		m_resourceLoader.clearListener();
		state = 2;
		MainGame.instance.onBootstrapLoaded();
	}
}

/*
 * Base class for database objects that each wrap one loaded asset, identified by a serialized file
 * path. Subclasses override getAssetClass and getLoaderParameters to describe the request, and
 * setAsset and clearAsset to accept or drop the result.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.peltedor.lr.gdb.GDBObject;

import org.nustaq.serialization.annotations.Serialize;

public abstract class Resource extends GDBObject
{
	@Serialize protected String m_assetFilePath;

	public void reset()
	{
		super.reset();
		m_assetFilePath = null;
		// reset ends by calling clearAsset, so each subclass override drops its asset too.
		clearAsset();
	}

	public void setAsset(Object data) {}
	public void clearAsset() {}

	public Class getAssetClass() { return null; }
	public AssetLoaderParameters getLoaderParameters() { return null; }
	
	public String getAssetFilePath() { return m_assetFilePath; }
}

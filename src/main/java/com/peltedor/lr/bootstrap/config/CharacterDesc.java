/*
 * A serialized description of a playable character: its index, meta item, entity definition,
 * spawning description, name and its own resource loader. After a reload, onFinishLoad points that
 * loader at an atlas under character/ that is built from the entity resource path.
 */
package com.peltedor.lr.bootstrap.config;

import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.resource.ResourceLoader;

import org.nustaq.serialization.annotations.Serialize;

public class CharacterDesc extends GDBObject
{
	@Serialize private int m_characterIndex;
	@Serialize public GDBObjectRefTyped<MetaItemDesc> m_metaItemDesc;
	@Serialize private String m_playerEntityResourcePath;
	@Serialize private Entity m_playerEntityDef;
	@Serialize private String m_characterName;
	@Serialize private ResourceLoader m_resourceLoader;
	@Serialize private EntitySpawningDesc m_playerEntitySpawningDesc;

	/**
	 * Runs only on reload and only when a loader exists. For example, a resource path of p gives
	 * the atlas name "character/p//texpack", with the double slash produced by the concatenation.
	 */
	@Override
	public void onFinishLoad(boolean reload)
	{
		super.onFinishLoad(reload);
		if (reload && m_resourceLoader != null)
		{
			m_resourceLoader.setAtlasName("character/"+m_playerEntityResourcePath+"//texpack");
		}
	}

	/**
	 * Returns false when no loader was serialized, so such a character never reports its resources
	 * as loaded.
	 */
	public boolean isResourcesLoaded()
	{
		return (m_resourceLoader != null && m_resourceLoader.isLoaded());
	}

	public ResourceLoader getResourceLoader()
	{
		return m_resourceLoader;
	}

	public Entity getPlayerEntity()
	{
		return m_playerEntityDef;
	}

	public EntitySpawningDesc getPlayerSpawningDesc()
	{
		return m_playerEntitySpawningDesc;
	}
}

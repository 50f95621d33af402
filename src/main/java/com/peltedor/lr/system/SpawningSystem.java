/*
 * Spawns entities from world chunks as the camera moves and schedules removal of active entities
 * that leave a view rectangle. Each update recentres the view on the camera, scans chunks forward
 * from a remembered index, spawns every non-dirty description overlapping the view, then culls
 * entities. The system starts disabled; onAddToWorld spawns the always-spawned descriptions and
 * onRemovedFromWorld resets the scan and removes every entity not marked always-spawned.
 */
package com.peltedor.lr.system;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.content.HorizontalBounds;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.entity.spawning.WorldChunk;

import java.util.Iterator;

public class SpawningSystem extends EntitySystem
{
	private HorizontalBounds view;
	/**
	 * Index of the first chunk found overlapping the view in the last update; later scans start
	 * here, so earlier chunks are never revisited.
	 */
	private int chunkIndex;
	
	/**
	 * Reused list of this update's overlapping chunks, at most two; getChunks exposes the live
	 * array.
	 */
	private Array<WorldChunk> chunks;
	
	public SpawningSystem()
	{
		super();
		this.setEnabled(false);
		this.chunks = new Array<WorldChunk>(2);
		this.view = new HorizontalBounds(-20, -20, 180, 110);
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		this.view = null;
		this.chunks.clear();
		this.chunks = null;
	}
	
	@Override
	public void update(float deltaTime)
	{
		World world = MainGame.instance.world;
		
		super.update(deltaTime);
		
		// Only the horizontal centre follows the camera; the vertical centre stays at 45.
		view.setCenter(world.cameraComponent.entity.originX, 45);
		
		chunks.clear();
		
		boolean insideView = false;
		
		Array<WorldChunk> worldChunks = world.getSpawningChunks();
		for (int i = chunkIndex ; i < worldChunks.size ; ++i)
		{
			WorldChunk worldChunk = worldChunks.get(i);
			
			// Strict comparisons: a chunk that only touches the view edge does not count as
			// overlapping.
			if (worldChunk.m_chunkXmin < (view.x + view.width) && worldChunk.m_chunkXmax > view.x)
			{
				chunks.add(worldChunk);
				
				for (Iterator<EntitySpawningDesc> it = worldChunk.getEntitySpawningDescs().iterator() ; it.hasNext() ;)
				{
					EntitySpawningDesc desc = it.next();
					
					if (desc.dirty)
						continue;
					
					// Descriptions hold a centred position, so the horizontal span is m_posX plus
					// or minus half of m_width.
					if ((desc.m_posX - desc.m_width * 0.5f) < (view.x + view.width) && (desc.m_posX + desc.m_width * 0.5f) > view.x)
					{
						world.spawnFromDesc(desc);
					}
				}
				
				// At most two overlapping chunks are handled per update.
				if (insideView)
					break;
				
				insideView = true;
				chunkIndex = i;
			}
			else if (insideView)
				break;
		}
		
		for (Iterator<Entity> it = world.getActiveEntities().iterator() ; it.hasNext() ;)
		{
			Entity entity = it.next();
			
			if (entity.hasFlag(Entity.ALWAYS_SPAWNED_MASK | Entity.LOCK_UNSPAWN_MASK))
				continue;
			
			// Only entities whose spawnFrame is behind the frame count are candidates. They are
			// removed when they lie left of, above or below the view, never to its right.
			if (entity.spawnFrame < MainGame.instance.frameCount)
			{
				if (entity.originX + entity.sizeX * 0.5f < view.x || entity.originY - entity.sizeY * 0.5f > (view.y + view.height) || entity.originY + entity.sizeY * 0.5f < view.y)
				{
					world.scheduleRemoval(entity);
				}
			}
		}
	}
	
	@Override
	public void onAddToWorld(World world)
	{
		for (Iterator<EntitySpawningDesc> it = world.getAlwaysSpawnedDescs().iterator() ; it.hasNext() ;)
		{
			world.spawnFromDesc(it.next());
		}
	}
	
	@Override
	public void onRemovedFromWorld(World world)
	{
		// Resetting chunkIndex lets the next attach scan from the first chunk again.
		chunkIndex = 0;
		view.setCenter(80, 45);
		
		for (Iterator<Entity> it = world.getActiveEntities().iterator() ; it.hasNext() ;)
		{
			Entity entity = it.next();
			
			// Unlike update, LOCK_UNSPAWN_MASK does not protect an entity here.
			if ((entity.hasFlag(Entity.ALWAYS_SPAWNED_MASK)))
				continue;
			
			world.scheduleRemoval(entity);
		}
	}
	
	public HorizontalBounds getView() { return view; }
	public Array<WorldChunk> getChunks() { return chunks; }
}

/*
 * Serialized world settings: references to world audio, UI and font, a default world, a world list
 * and a retry malus table. applyRetryMalus takes the malus from the last table entry whose retry
 * threshold has been reached. It stops at the first larger threshold, so the table must be sorted
 * by ascending threshold.
 */
package com.peltedor.lr.bootstrap.config;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.audio.WorldAudioData;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.BitmapFontResource;
import com.peltedor.lr.utils.container.Pair;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;

public class WorldConfig extends GDBObject
{
	@Serialize public GDBObjectRefTyped<WorldAudioData> m_worldAudioData;
	@Serialize public GDBObjectRefTyped<WorldUIData> m_worldUIData;
	@Serialize public GDBObjectRefTyped<BitmapFontResource> m_bitmapFontRes;
	@Serialize private Array<Pair<Integer, Float>> m_numRetryRewardMalusArray;
	@Serialize private GDBObjectRefTyped<WorldDesc> m_defaultWorldDesc;
	@Serialize private Array<GDBObjectRefTyped<WorldDesc>> m_worldList;

	/**
	 * Example with entries (1, 5) and (3, 10) and numRetry 2: the first entry passes (2 >= 1) and
	 * sets the malus to 5, then the second breaks (2 < 3). A currentVal of 20 becomes 15. The
	 * malus is subtracted only when it is strictly smaller, so 8 with a malus of 10 stays 8 and a
	 * value equal to the malus is left unchanged. A null table also leaves the value unchanged.
	 */
	public float applyRetryMalus(float currentVal, int numRetry)
	{
		float malus = 0f;
		if (m_numRetryRewardMalusArray != null)
		{
			for (Iterator<Pair<Integer, Float>> iterator = m_numRetryRewardMalusArray.iterator(); iterator.hasNext();)
			{
				Pair<Integer, Float> nextPair = iterator.next();
				if (numRetry < nextPair.getFirst())
				{
					break;
				}

				malus = nextPair.getSecond();
			}
		}

		if (malus < currentVal)
		{
			currentVal -= malus;
		}

		return currentVal;
	}

	/**
	 * Dereferences m_defaultWorldDesc without a check, so the data must set a default world.
	 */
	public WorldDesc getDefaultWorld()
	{
		return m_defaultWorldDesc.getTypedObject();
	}

	/**
	 * Returns null until the font reference is present and resolved.
	 */
	public BitmapFont getBitmapFont()
	{
		BitmapFont font = null;
		if (m_bitmapFontRes != null && m_bitmapFontRes.isResolved())
		{
			font = m_bitmapFontRes.getTypedObject().font;
		}
		return font;
	}
}

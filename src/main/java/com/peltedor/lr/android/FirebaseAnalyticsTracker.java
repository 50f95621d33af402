/*
 * Implements the game's analytics callbacks by building a Bundle of string parameters and logging
 * it to Firebase. Each callback that logs directly first checks for a null FirebaseAnalytics
 * instance and returns without logging. Level events enrich their bundle through addLevelStats,
 * which reads the current world name and per-level stat totals from MainGame.instance, and onPause
 * also adds the live player position. Numeric values are sent as strings, with float stats cut to
 * integers.
 */
package com.peltedor.lr.android;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.platform.AnalyticsListener;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.player.stat.StatIndexes;

/**
 * Maps game analytics callbacks to Firebase Analytics events. Callback names differ from event
 * names: onPlayerDied logs "player_die" and onInfo logs "error_event".
 */
public class FirebaseAnalyticsTracker extends AnalyticsListener
{
	private FirebaseAnalytics analytics;
	private Activity activity;
	
	public FirebaseAnalyticsTracker(Activity context)
	{
		super();
		activity = context;
		analytics = FirebaseAnalytics.getInstance(context);
	}
	
	/**
	 * Shared by the three-argument onEvent, onError and onWarning overloads; the third argument
	 * always goes under the key unlock_source whatever the event name.
	 */
	private void logItemEvent(String event, String item_id, String item_name, String content_type)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString("item_id", item_id);
		bundle.putString("item_name", item_name);
		bundle.putString("unlock_source", content_type);
		analytics.logEvent(event, bundle);
	}
	
	@Override
	public void onStart()
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		analytics.logEvent("app_open", bundle);
	}
	
	@Override
	public void onLevelCompleted(float completion, float scoreReward, float currencyReward, boolean newRecord)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		addLevelStats(bundle);
		// The int cast truncates toward zero, so a completion of 87.9 is sent as "87".
		bundle.putString("level_completion", Integer.toString((int)completion));
		bundle.putString("score_reward", Integer.toString((int)scoreReward));
		bundle.putString("currency_reward", Integer.toString((int)currencyReward));
		// Sent as the strings true or false rather than a typed value.
		bundle.putString("is_best_score", newRecord ? "true" : "false");
		analytics.logEvent("level_completed", bundle);
	}
	
	@Override
	public void onEvent(String item_id, String item_name)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		// Despite the item_id parameter name, this overload logs level_start with level and
		// level_name keys.
		bundle.putString("level", item_id);
		bundle.putString("level_name", item_name);
		analytics.logEvent("level_start", bundle);
	}
	
	@Override
	public void onEvent(String item_id, String item_name, String content_type)
	{
		logItemEvent("unlock_item", item_id, item_name, content_type);
	}
	
	@Override
	public void onEvent(String item_id, String item_name, String content_type, String currency)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString("item_id", item_id);
		bundle.putString("item_name", item_name);
		bundle.putString("content_type", content_type);
		// The fourth argument is sent under the key context.
		bundle.putString("context", currency);
		analytics.logEvent("select_content", bundle);
	}
	
	/**
	 * Needs MainGame.instance with a stat manager and worldDesc set; writes the world short name
	 * and seven stat totals truncated to int, and always returns true.
	 */
	public boolean addLevelStats(Bundle bundle)
	{
		MainGame game = MainGame.instance;
		StatGroupInfo levelInfo = game.getStatManager().getLocalStats();
		bundle.putString("level", game.worldDesc.m_worldShortName);
		// A stat total of 12.0 becomes the string "12".
		bundle.putString("num_coinsL1", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statCoinsL1Total)));
		bundle.putString("num_coinsL2", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statCoinsL2Total)));
		bundle.putString("num_coinsL3", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statCoinsL3Total)));
		bundle.putString("num_diamsL1", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statDiamsL1Total)));
		bundle.putString("num_diamsL2", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statDiamsL2Total)));
		bundle.putString("num_diamsL3", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statDiamsL3Total)));
		bundle.putString("num_retry", Integer.toString((int)levelInfo.getStatValue(StatIndexes.statRetryTotal)));
		return true;
	}
	
	@Override
	public void onPlayerDied()
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		// position is a field inherited from AnalyticsListener; unlike addPlayerPosition, it is
		// read without checking for a world.
		bundle.putString("player_posX", Float.toString(position.x));
		bundle.putString("player_posY", Float.toString(position.y));
		addLevelStats(bundle);
		analytics.logEvent("player_die", bundle);
	}
	
	@Override
	public void onError(String item_id, String item_name)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString("item_id", item_id);
		bundle.putString("item_name", item_name);
		// The two-argument onError logs a cancelled purchase event.
		analytics.logEvent("cancel_buy_item", bundle);
	}
	
	@Override
	public void onError(String item_id, String item_name, String content_type)
	{
		logItemEvent("unseal_item", item_id, item_name, content_type);
	}
	
	public boolean addPlayerPosition(Bundle bundle)
	{
		// With no world or no player component the bundle is left unchanged, yet the method still
		// returns true.
		PlayerComponent player = MainGame.instance.world != null ? MainGame.instance.world.playerComponent : null;
		
		if (player != null)
		{
			Entity entity = player.entity;
			// Coordinates come from the player entity's origin.
			bundle.putString("player_posX", Float.toString(entity.originX));
			bundle.putString("player_posY", Float.toString(entity.originY));
		}
		
		return true;
	}
	
	@Override
	public void onPause()
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		addLevelStats(bundle);
		// Stats go in first, then the position, so both sets of keys end up in one game_paused
		// event.
		addPlayerPosition(bundle);
		analytics.logEvent("game_paused", bundle);
	}
	
	@Override
	public void onWarning(String item_id, String item_name)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		// The two arguments are sent as the action and its context.
		bundle.putString("action", item_id);
		bundle.putString("context", item_name);
		analytics.logEvent("button_action", bundle);
	}
	
	@Override
	public void onWarning(String item_id, String item_name, String content_type)
	{
		logItemEvent("complete_item", item_id, item_name, content_type);
	}
	
	@Override
	public void onInfo(String item_id, String item_name)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		// First argument is sent as the context, second as the message text.
		bundle.putString("context", item_id);
		bundle.putString("message", item_name);
		analytics.logEvent("error_event", bundle);
	}
	
	@Override
	public void onInfo(String item_id, String item_name, String content_type)
	{
		if (analytics == null) return;
		
		Bundle bundle = new Bundle();
		bundle.putString("item_id", item_id);
		bundle.putString("item_name", item_name);
		bundle.putString("content_type", content_type);
		analytics.logEvent("equip_content", bundle);
	}
}

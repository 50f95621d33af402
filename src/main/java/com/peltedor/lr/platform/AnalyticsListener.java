package com.peltedor.lr.platform;

import com.badlogic.gdx.math.Vector2;

/**
 * Base for analytics sinks in which every callback does nothing, so subclasses override only what
 * they report. getPosition returns the stored vector itself, which starts at zero, so callers who
 * change it change the listener's own copy.
 */
public abstract class AnalyticsListener {
  protected Vector2 position = new Vector2();
  
  public Vector2 getPosition() {
    return this.position;
  }
  
  public void onError(String category, String message) {}
  
  public void onError(String category, String message, String detail) {}
  
  public void onEvent(String category, String name) {}
  
  public void onEvent(String category, String name, String value) {}
  
  public void onEvent(String category, String name, String value, String detail) {}
  
  public void onInfo(String category, String message) {}
  
  public void onInfo(String category, String message, String detail) {}
  
  public void onLevelCompleted(float completion, float scoreReward, float currencyReward, boolean newRecord) {}
  
  public void onPause() {}
  
  public void onStart() {}
  
  public void onPlayerDied() {}
  
  public void onWarning(String category, String message) {}
  
  public void onWarning(String category, String message, String detail) {}
}

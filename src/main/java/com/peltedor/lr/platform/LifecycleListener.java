package com.peltedor.lr.platform;

/**
 * Lifecycle hooks with empty defaults, so subclasses override only those they need.
 */
public abstract class LifecycleListener {
  public void onCreate() {}
  
  public void onDestroy() {}
  
  public void onMessage(String message) {}
  
  public void onResume() {}
  
  public void onTime(long time) {}
}

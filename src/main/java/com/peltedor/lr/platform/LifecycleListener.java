package com.peltedor.lr.platform;

/**
 * Game-service calls with empty defaults, so subclasses override only those they need.
 */
public abstract class LifecycleListener {
  public void saveToCloud() {}
  
  public void signIn() {}
  
  public void unlockAchievement(String achievementId) {}
  
  public void showAchievements() {}
  
  public void submitScore(long score) {}
}

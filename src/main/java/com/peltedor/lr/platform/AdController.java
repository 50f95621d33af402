/*
 * Decides when to show ads and keeps ad loading retried, leaving the platform ad calls to
 * subclasses. A show threshold grows by a random step between minCount and maxCount each time an
 * ad is shown or the counter is reset. tryShowAd compares that threshold with the retry stat plus
 * one and also requires a minimum number of milliseconds since the last show. pendingLoad records
 * that a load is still owed until tryLoad succeeds. As a meta listener it hides ads once the ads
 * meta item becomes owned.
 */
package com.peltedor.lr.platform;

import com.badlogic.gdx.Gdx;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.utils.Globals;

public abstract class AdController implements MetaManager.MetaListener {
  private long lastShowTime;
  protected boolean adsHidden;
  protected long minInterval = 20000L;
  protected int minCount = 2;
  protected int maxCount = 5;
  private boolean pendingLoad;
  /**
   * Holds the ads meta item id, or 0 when no item was found, and unregisterAdListener skips
   * removal in the 0 case.
   */
  private int placement;
  protected float rewardSpread = 0.5F;
  private int showCount;
  
  /**
   * The step is added rather than assigned, so the threshold keeps climbing between resets. A
   * showCount of 3 with a step of 4 becomes 7, so the next ad needs a retry total of at least 6.
   */
  private void advanceCounter() {
    this.showCount += Globals.randomInt(this.minCount, this.maxCount);
    this.lastShowTime = System.currentTimeMillis();
  }
  
  public abstract boolean canShow(int placementId);
  
  public abstract boolean isShowing(int placementId);
  
  public abstract void initAds();
  
  protected abstract boolean tryLoad(int placementId);
  
  protected abstract void pauseAds();
  
  protected abstract boolean show(int placementId);
  
  protected abstract void resumeAds();
  
  protected abstract void hide(int placementId);
  
  protected abstract void destroyAds();
  
  protected abstract void release(int placementId);
  
  public abstract void showRewardedVideo();
  
  /**
   * Catches a purchase made before registration. Later ownership changes arrive through
   * onItemUpdated.
   */
  public void registerAdListener() {
    this.placement = 0;
    this.adsHidden = false;
    MetaItemDesc metaItemDesc = MainGame.instance.bootstrap.getData().m_adsMetaItemDesc.getTypedObject();
    if (metaItemDesc != null) {
      if (metaItemDesc.info != null && metaItemDesc.info.isOwned())
        this.adsHidden = true; 
      this.placement = metaItemDesc.getId();
      MainGame.instance.getPlayerMeta().addListener(this.placement, this);
    } 
  }
  
  @Override
  public void onItemCompleted(int itemId) {}
  
  @Override
  public void onItemUpdated(int itemId, int oldState, int newState) {
    if (this.placement == itemId && newState == MetaItemInfo.STATE_OWNED)
      this.adsHidden = true; 
  }
  
  public void grantReward(final String rewardType, final int rewardAmount) {
    // The work is posted with Gdx.app.postRunnable, so the stat change and the sound run later on
    // the application thread rather than in the caller's thread.
    Gdx.app.postRunnable(new Runnable() {
          public void run() {
            // A zero or negative amount grants nothing, but the unlock sound still plays.
            if (rewardAmount > 0) {
              StatManager statManager = MainGame.instance.getStatManager();
              float f = rewardAmount * AdController.this.rewardSpread;
              // The reward is spread around rewardAmount and clamped at 0. With rewardAmount 4 and
              // rewardSpread 0.5, f is 2, so the result is 2 plus a random value from 0 to 4, giving
              // 2 to 6.
              f = Math.max(rewardAmount - f + Globals.randomFloatBetween(0.0F, f * 2.0F), 0.0F);
              statManager.applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, f);
            } 
            MainMenuAudioData mainMenuAudioData = MainGame.instance.bootstrap.getMainMenuAudioData();
            if (mainMenuAudioData.m_soundUnlock != null)
              mainMenuAudioData.m_soundUnlock.getTypedObject().play(); 
          }
        });
  }
  
  public void unregisterAdListener() {
    if (this.placement != 0)
      MainGame.instance.getPlayerMeta().removeListener(this.placement, this); 
  }
  
  public void requestReload(int placementId) {
    // pendingLoad stays set until a load succeeds, and update and retryPendingLoad retry it.
    this.pendingLoad = true;
    if (tryLoad(0))
      this.pendingLoad = false; 
  }
  
  /**
   * Restarts the threshold from zero plus one random step and records the time, so the next ad
   * also waits out minInterval.
   */
  public void resetCounter() {
    this.showCount = 0;
    this.pendingLoad = true;
    advanceCounter();
    if (tryLoad(0))
      this.pendingLoad = false; 
  }
  
  public void update() {
    if (this.pendingLoad && tryLoad(0))
      this.pendingLoad = false; 
  }
  
  public boolean areAdsEnabled() {
    return !this.adsHidden;
  }
  
  /** Shows an ad once the tracked stat has reached the next threshold and the minimum interval has passed. */
  public boolean tryShowAd() {
    // The stat is cast to int, which truncates it. With showCount 5 and a retry total of 4.0, 4 +
    // 1 >= 5 passes, and with the default interval more than 20000 ms must also have passed since
    // the last show.
    if (canShow(0) && !isShowing(0) && (int) MainGame.instance.getStatManager()
        .getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal) + 1 >= this.showCount
        && System.currentTimeMillis() - this.lastShowTime > this.minInterval) {
      show(0);
      // The current threshold is logged before advanceCounter raises it.
      MainGame.instance.getAnalytics().onInfo("showads", String.format("%d", Integer.valueOf(this.showCount)));
      advanceCounter();
      this.pendingLoad = true;
      return true;
    }
    return false;
  }
  
  public void retryPendingLoad() {
    if (this.pendingLoad && tryLoad(0))
      this.pendingLoad = false; 
  }
}

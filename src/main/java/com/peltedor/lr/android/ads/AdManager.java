/*
 * Loads and shows the two full-screen ad placements through the Mobile Ads SDK on behalf of the
 * AdController base. The constructor runs initAds, which creates both ad objects and starts their
 * first loads. tryLoad reads the placement's ad unit id from the remote config on every call and
 * posts the load to the UI thread. show checks canShow, sets the shared showing flag and posts the
 * show. The flag is cleared by the rewarded listener's close callback or by onAdClosed, which also
 * resumes ads through resumeAds.
 */
package com.peltedor.lr.android.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.peltedor.lr.android.AndroidLauncher;
import com.peltedor.lr.android.RemoteConfigMeta;
import com.peltedor.lr.platform.AdController;

/**
 * Placement 0 is the interstitial shown between games, placement 1 the rewarded video. The ad unit
 * ids come from the remote config; a placement without one never loads. SDK calls run on the UI
 * thread.
 */
public class AdManager extends AdController {
    /**
     * getAdUnitId, canShow, tryLoad and show all treat any id other than this one as the
     * interstitial.
     */
    private static final int PLACEMENT_REWARDED = 1;

    private Activity activity;
    private RemoteConfigMeta remoteConfig;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set by show and cleared when a full-screen ad closes; one flag serves both placements.
     */
    private boolean showing;

    public AdManager(AndroidLauncher launcher, RemoteConfigMeta remoteConfig) {
        this.activity = launcher;
        this.remoteConfig = remoteConfig;
        initAds();
    }

    /**
     * Looked up on every call, so a changed remote value applies to the next load; e.g. placement
     * 1 reads AD_UNIT_REWARDED, while 0 or any other id reads AD_UNIT_INTERSTITIAL.
     */
    private String getAdUnitId(int placementId) {
        return remoteConfig.findName(placementId == PLACEMENT_REWARDED ? "AD_UNIT_REWARDED" : "AD_UNIT_INTERSTITIAL");
    }

    @Override
    public boolean canShow(int placementId) {
        return placementId == PLACEMENT_REWARDED ? rewardedVideoAd.isLoaded() : interstitialAd.isLoaded();
    }

    @Override
    public boolean isShowing(int placementId) {
        // Reports the shared flag whatever placement is asked for.
        return showing;
    }

    @Override
    public void initAds() {
        // The SDK is initialised before either ad object is created.
        MobileAds.initialize(activity);
        interstitialAd = new InterstitialAd(activity);
        // The interstitial's unit id is fixed here, once, while the rewarded video passes its id
        // to every loadAd call.
        interstitialAd.setAdUnitId(getAdUnitId(0));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                // The reward's type and amount go on to the base class's grantReward.
                grantReward(reward.getType(), reward.getAmount());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closing the video clears the flag and at once asks for the next one, so
                // canShow(1) can become true again.
                showing = false;
                tryLoad(PLACEMENT_REWARDED);
            }
        });
        // The interstitial's first load goes through the base class's requestReload, the rewarded
        // video's straight through tryLoad.
        requestReload(0);
        tryLoad(PLACEMENT_REWARDED);
    }

    @Override
    protected boolean tryLoad(final int placementId) {
        final String adUnitId = getAdUnitId(placementId);
        // A null or empty id returns false without touching the SDK, so that placement never
        // loads.
        if (adUnitId == null || adUnitId.isEmpty()) {
            return false;
        }
        // True only means a load was posted; whether it succeeded shows later through isLoaded in
        // canShow.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placementId == PLACEMENT_REWARDED) {
                    rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
                } else {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });
        return true;
    }

    @Override
    protected void pauseAds() {
        rewardedVideoAd.pause(activity);
    }

    @Override
    protected boolean show(final int placementId) {
        if (!canShow(placementId)) {
            return false;
        }
        // Set before the show is posted, so isShowing already reports true when this method
        // returns.
        showing = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placementId == PLACEMENT_REWARDED) {
                    rewardedVideoAd.show();
                } else {
                    interstitialAd.show();
                }
            }
        });
        return true;
    }

    @Override
    protected void resumeAds() {
        rewardedVideoAd.resume(activity);
        // The base class's retryPendingLoad runs after the rewarded ad is resumed.
        retryPendingLoad();
    }

    /** Full-screen ads are closed by the user, not by the app. */
    @Override
    protected void hide(int placementId) {
    }

    @Override
    protected void destroyAds() {
        rewardedVideoAd.destroy(activity);
    }

    /** Nothing is held for a placement between loads. */
    @Override
    protected void release(int placementId) {
    }

    /** Shows the rewarded video if one is loaded, otherwise asks for one. */
    @Override
    public void showRewardedVideo() {
        // show returns false when nothing is loaded, and in that case a load is started instead of
        // a show.
        if (!show(PLACEMENT_REWARDED)) {
            tryLoad(PLACEMENT_REWARDED);
        }
    }

    /** The activity is back (onRestart): a full-screen ad that covered it has closed. */
    public void onAdClosed() {
        // Clears the flag for either placement; the interstitial has no close listener here, so
        // this is where its flag is cleared.
        showing = false;
        resumeAds();
    }

    /** The activity is stopped (onStop), e.g. while a full-screen ad covers it. */
    public void onActivityStopped() {
        pauseAds();
    }
}

// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener (Google Mobile Ads SDK),
// written for this project. The stand-in RewardedVideoAd calls both when a loaded video is shown.
package com.google.android.gms.ads.reward;

/**
 * Only two callbacks; the SDK interface has more, such as loaded and failed-to-load.
 */
public interface RewardedVideoAdListener {
    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();
}

// Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK), written for
// this project: the reward a watched video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}

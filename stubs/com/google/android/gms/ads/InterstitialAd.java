// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK), written for this
// project. There is no ad network: a load with an ad unit id set gets an ad at once, and show() uses
// that ad up. On a device the ad covers the activity, which stops and then restarts it; here the
// host plays that part.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores request; the SDK loads asynchronously and reports to an AdListener, absent here.
     */
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null && !adUnitId.isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}

/*
 * Android entry activity that builds the game, plugs Android services into it and starts the
 * libGDX backend. onCreate creates MainGame and gives it remote config as its input handler, a
 * billing session manager backed by Google Play billing, Firebase analytics, an AndroidDialogs
 * load tracker and cloud saves, then calls initialize last. Activity results fan out to the
 * sign-in and cloud-save managers, and stop and restart events go to the ad manager. The static
 * network helpers show a localized error dialog through the game's load tracker when no connection
 * is active.
 */
package com.peltedor.lr.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.android.ads.AdManager;
import com.peltedor.lr.android.games.ActivityResultListener;
import com.peltedor.lr.android.games.CloudSaveManager;
import com.peltedor.lr.android.games.PlayLicenseKeys;
import com.peltedor.lr.android.games.SignInManager;
import com.peltedor.lr.platform.AnalyticsListener;
import com.peltedor.lr.platform.PassThroughTransform;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.platform.PurchaseManager;

import java.util.Iterator;

public class AndroidLauncher extends AndroidApplication {
    private AdManager adsManager;
    /**
     * Ordered list, so activity results reach handlers in registration order: sign-in first, then
     * cloud save.
     */
    private Array<ActivityResultListener> activityResultHandlers = new Array<>(true, 2);

    public static boolean checkNetwork(Activity activity) {
        // Uses whatever load tracker the game holds, which onCreate sets to the AndroidDialogs
        // instance.
        return checkNetworkWithDialog(activity, MainGame.instance.getLoadTracker());
    }

    public static boolean checkNetworkWithDialog(Activity activity, PlatformBridge bridge) {
        // Only an AndroidLauncher can be checked; any other activity returns true without a
        // connectivity test.
        if (activity instanceof AndroidLauncher && !((AndroidLauncher) activity).isNetworkConnected()) {
            bridge.showMessage(null, MainGame.instance.localize("ID_ERRORINTERNET"), MainGame.instance.localize("ID_OK"));
            return false;
        } else {
            return true;
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Follows super so the base context is attached before MultiDex.install runs.
        MultiDex.install(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityResultListener listener;
        // The loop's update clause does the work: each handler, fetched in the body, is called
        // with the same request code, result code and intent.
        for (Iterator<ActivityResultListener> iterator = this.activityResultHandlers.iterator(); iterator.hasNext(); listener.onActivityResult(requestCode, resultCode, data)) {
            listener = iterator.next();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // Two samples per pixel for multisample anti-aliasing.
        config.numSamples = 2;
        config.useAccelerometer = false;
        config.useCompass = false;
        config.useImmersiveMode = true;

        MainGame app = new MainGame();

        // One RemoteConfigMeta instance is shared by the game as its input handler and by the
        // AdManager below.
        RemoteConfigMeta remoteConfig = new RemoteConfigMeta(this);
        app.setInputHandler(remoteConfig);
        app.setByteTransform(new PassThroughTransform());

        PurchaseManager billing = new PlayLicenseKeys();
        billing.setStoreListener(new com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling(this));
        app.setSessionManager(billing);

        AnalyticsListener analytics = new FirebaseAnalyticsTracker(this);
        app.setAnalytics(analytics);

        AndroidDialogs dialogs = new AndroidDialogs(this);
        // Device and advertising ids are loaded before the dialogs object is handed to the game.
        dialogs.loadDeviceId(this.getContentResolver(), this.getApplicationContext());
        dialogs.loadAdvertisingId(this.getApplicationContext());
        app.setLoadTracker(dialogs);

        SignInManager signInManager = new SignInManager(this);
        CloudSaveManager saveManager = new CloudSaveManager(this, signInManager);

        // Managers not added here never receive onActivityResult callbacks.
        this.activityResultHandlers.add(signInManager);
        this.activityResultHandlers.add(saveManager);

        app.setGameServices(saveManager);
        this.adsManager = new AdManager(this, remoteConfig);
        app.setClientSession(this.adsManager);

        // initialize comes after every setter so the game starts with all services in place.
        this.initialize(app, config);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars; it is set only with
        // immersive mode on and KitKat or later.
        if (config.useImmersiveMode && this.getVersion() >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onRestart() {
        super.onRestart();
        // adsManager is null until onCreate has run, hence the guard; coming back from the stopped
        // state is reported as an ad closing.
        if (this.adsManager != null) {
            this.adsManager.onAdClosed();
        }

    }

    public void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        // The ad manager is told before super.onStop runs.
        if (this.adsManager != null) {
            this.adsManager.onActivityStopped();
        }

        super.onStop();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}

// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config),
// written for this project. There is no server: the values are the defaults the app hands in
// (an XML resource of <entry><key/><value/></entry>, read through the application context), and a
// fetch completes at once without updating anything.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Kept but never read; the SDK applies these to its fetches.
        this.settings = settings;
        return new Task<Void>(null, null);
    }

    /**
     * Parses the resource on the calling thread and returns an already complete Task; the SDK's
     * method returns before its defaults are set.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Application context = ActivityThread.currentApplication();
        // The SDK takes its context from the FirebaseApp instead and does not fail this way.
        if (context == null) {
            return new Task<Void>(null, new IllegalStateException("no application context"));
        }
        Map<String, String> defaults = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return new Task<Void>(null, e);
        } finally {
            parser.close();
        }
        synchronized (values) {
            values.putAll(defaults);
        }
        return new Task<Void>(null, null);
    }

    /** Completes at once; nothing new is ever activated, so the result is false. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<Boolean>(Boolean.FALSE, null);
    }

    /** The value for key, or "" when there is none. */
    public String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value != null ? value : "";
        }
    }
}

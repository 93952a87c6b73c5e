/*
 * Stand-in for the analytics Tracker: it logs each hit it is sent, with the screen name set.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String TAG = "GAv4";
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        // This stub only logs the hit, where the real Tracker sends it to Google Analytics.
        Log.i(TAG, "hit " + hit);
    }
}

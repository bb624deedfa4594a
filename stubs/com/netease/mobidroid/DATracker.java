/* Stand-in for the DATracker analytics service (an outside service, not served by any registry): logs each tracked event under the tag "DATracker". */
package com.netease.mobidroid;

import android.content.Context;
import android.util.Log;

public class DATracker {

    private static final String TAG = "DATracker";
    private static final DATracker INSTANCE = new DATracker();

    public static DATracker enableTracker(Context context, String appKey, String appVersion, String appChannel,
                                          boolean autoTrack, boolean debug) {
        Log.i(TAG, "enabled for " + appKey);
        return INSTANCE;
    }

    public static DATracker getInstance() {
        return INSTANCE;
    }

    /**
     * This stub only logs the event, while the real tracker reports it to its analytics service.
     */
    public void trackEvent(String eventId) {
        Log.i(TAG, eventId);
    }
}

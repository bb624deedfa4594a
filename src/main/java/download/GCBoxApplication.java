/*
 * Keeps the process-wide Application instance, sets up the shared HTTP client and analytics
 * tracker at startup, and holds a comment string that BoxActivity reads.
 */
package download;

import android.app.Application;

import com.netease.mobidroid.DATracker;

import download.common.http.OkHttpClientUtils;

public class GCBoxApplication extends Application {

    /**
     * Set in onCreate, so it stays null until the framework creates the application.
     */
    private static GCBoxApplication instance;

    private String mComment;

    public static GCBoxApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        onCreateBuild();
    }

    private void onCreateBuild() {
        OkHttpClientUtils.init(instance);
        DATracker.enableTracker(instance, "YOUR_DATRACKER_APP_KEY", "1.0.0", "001", true, true);
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }
}

/*
 * Sends a named event to the DATracker analytics singleton.
 */
package download.common.hubble;

import com.netease.mobidroid.DATracker;

public class UserBehavior {

    /**
     * 上报事件到统计
     */
    public static void uploadEventTag(String tag) {
        DATracker.getInstance().trackEvent(tag);
    }
}

/*
 * Writes an info-level message to Android's log under a tag.
 */
package download.common.log;

import android.util.Log;

public class DebugLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

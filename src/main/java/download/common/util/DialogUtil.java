/*
 * Builds and shows the notice dialog from the gc_notice strings, passing its OK and Cancel taps to
 * a caller's DialogActionPerform.
 */
package download.common.util;

import android.app.Activity;
import android.app.AlertDialog;

import download.core.R;

public class DialogUtil {

    public interface DialogActionPerform {

        void doOkAction(Object data);

        void doCancelAction(Object data);
    }

    /**
     * 公告弹窗
     */
    public static AlertDialog createGCNotice(Activity activity, final DialogActionPerform perform) {
        // show() both displays and returns the dialog, and each button passes null as the data to
        // its matching method.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.gc_notice_title)
                .setMessage(R.string.gc_notice)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> perform.doOkAction(null))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> perform.doCancelAction(null))
                .show();
    }
}

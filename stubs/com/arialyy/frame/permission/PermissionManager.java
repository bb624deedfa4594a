/* Stand-in for the Aria frame library's permission helper (not served): tells whether a permission is granted. */
package com.arialyy.frame.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionManager {

    private static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

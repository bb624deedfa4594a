/* Stand-in for the Aria frame library's toast helper (not served). */
package com.arialyy.frame.util.show;

import android.content.Context;
import android.widget.Toast;

public class T {

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

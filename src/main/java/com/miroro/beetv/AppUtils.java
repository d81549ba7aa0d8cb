/*
 * Shared helpers: one preferences file for all settings, and the device kind that is decided at
 * start.
 */
package com.miroro.beetv;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppUtils {

    /** Null until PlayerActivity.onCreate decides it from the saved "isTV" or leanback. */
    public static Boolean isMobileDevice = null;

    public static SharedPreferences getPreferences(Context context) {
        // Every caller gets the same named private file, so all readers see a write from anywhere.
        return context.getSharedPreferences("beetv", Context.MODE_PRIVATE);
    }
}

/*
 * Logs internal ad clicks and dismissals under one tag and has no other effect.
 */
package com.cyreno.advertising;

import android.util.Log;

public class MWAdNetController {
    private static final String TAG = "MWAdNetController";

    public static void internalAdClicked() {
        Log.i(TAG, "internal ad clicked");
    }

    public static void internalDismissed() {
        Log.i(TAG, "internal ad dismissed");
    }
}

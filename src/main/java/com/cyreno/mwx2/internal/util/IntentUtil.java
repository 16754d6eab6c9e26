/*
 * Answers two routing questions: whether a URL uses a scheme other than http or https, and whether
 * some default activity can handle an intent.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class IntentUtil {
    public static boolean isDeepLinkUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        // A URL with no scheme, such as a relative path, gives a null scheme and so false.
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    public static boolean isIntentPresent(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}

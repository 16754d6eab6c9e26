/*
 * Forwards activity pause and resume to a WebView, blanking the page on pause when the activity is
 * finishing.
 */
package com.cyreno.mwx2.internal.util;

import android.webkit.WebView;

public class WebViewUtil {
    public static void onPause(WebView webView, boolean isFinishing) {
        // A finishing screen stops the page first, so nothing goes on loading or playing.
        if (isFinishing) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        webView.onPause();
    }

    public static void onResume(WebView webView) {
        webView.onResume();
    }
}

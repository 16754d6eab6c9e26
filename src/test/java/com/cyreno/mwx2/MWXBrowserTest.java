/*
 * Drives MWXBrowser under Robolectric, covering its static open, its WebView page loads, its
 * toolbar, its link routing through the WebViewClient and its lifecycle. intent: links carry a
 * browser_fallback_url. The tests check that an installed target app is started directly and that
 * otherwise the browser loads the fallback, including for a link that names an explicit component,
 * which never gets launched. After each open, collect walks the decor view tree to find the
 * WebView, the toolbar ImageButtons in tree order and the ProgressBar. install registers fake
 * handler activities so scheme resolution can change partway through a test.
 */
package com.cyreno.mwx2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MWXBrowserTest {
    private static final String APP_LINK = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
            + "S.browser_fallback_url=http%3A%2F%2Ffallback.test%2F;end";
    /**
     * Same fallback, but it names an explicit component, the internal ad activity.
     */
    private static final String PRIVATE_SCREEN_LINK = "intent://x/#Intent;scheme=zxing;"
            + "component=com.cyreno.TriPeaksFree/com.cyreno.advertising.MWInternalAdActivity;"
            + "S.browser_fallback_url=http%3A%2F%2Ffallback.test%2F;end";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MWXBrowser> controller;
    private WebView webView;
    /**
     * Never cleared, so the indices 0 back, 1 forward, 2 reload and 3 close hold only for the
     * first open in a test.
     */
    private final List<ImageButton> buttons = new ArrayList<>();
    private ProgressBar spinner;

    @After
    public void destroy() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private MWXBrowser open(String url) {
        // The static open must start exactly one MWXBrowser intent; that intent is then built into
        // a live activity.
        MWXBrowser.open(app, url);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MWXBrowser.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(MWXBrowser.class, started).setup();
        collect(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    private void collect(View view) {
        if (view instanceof WebView) webView = (WebView) view;
        if (view instanceof ImageButton) buttons.add((ImageButton) view);
        if (view instanceof ProgressBar) spinner = (ProgressBar) view;
        // A WebView is itself a ViewGroup, but its children are not searched.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Also adds BROWSABLE, so links opened from web content can resolve to the fake app.
     */
    private void install(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void openLoadsThePageOnceAtATime() {
        open("http://page.test/a");
        // Four toolbar buttons are expected, and mixed http and https content is allowed in
        // compatibility mode.
        assertEquals("http://page.test/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals(4, buttons.size());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        // While one browser is live, a second open starts nothing; after destroy, open works
        // again.
        MWXBrowser.open(app, "http://page.test/b");
        assertNull(shadowOf(app).getNextStartedActivity());
        destroy();
        open("http://page.test/c");
    }

    @Test
    public void openStartsTheAppOfAnIntentLinkOrElseItsFallback() throws Exception {
        for (String link : new String[] {APP_LINK, PRIVATE_SCREEN_LINK}) {
            // Neither link resolves yet, so each one opens the browser, which loads the decoded
            // fallback.
            open(link);
            assertEquals("http://fallback.test/", shadowOf(webView).getLastLoadedUrl());
            destroy();
        }
        controller = null;

        install("com.example.scanner", "zxing");
        MWXBrowser.open(app, APP_LINK);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.scanner", started.getPackage());
        assertEquals("zxing://scan/", started.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void toolbarFollowsHistoryAndPageLoads() {
        MWXBrowser browser = open("http://page.test/a");
        ImageButton back = buttons.get(0), forward = buttons.get(1);
        ShadowWebView shadow = shadowOf(webView);
        // With a single history entry there is nothing to go back or forward to, so both clicks do
        // nothing.
        shadow.pushEntryToHistory("http://page.test/a");

        back.performClick();
        forward.performClick();
        assertEquals(0, shadow.getGoBackInvocations());
        assertEquals(0, shadow.getGoForwardInvocations());

        // Starting a page disables forward and shows the spinner. Finishing with two history
        // entries enables back and hides the spinner.
        client().onPageStarted(webView, "http://page.test/b", null);
        assertFalse(forward.isEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadow.pushEntryToHistory("http://page.test/b");
        client().onPageFinished(webView, "http://page.test/b");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        assertEquals(View.GONE, spinner.getVisibility());

        back.performClick();
        forward.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        buttons.get(2).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        // Close finishes the browser, and the pause that follows leaves about:blank loaded, as
        // WebViewUtil.onPause does when finishing.
        buttons.get(3).performClick();
        assertTrue(browser.isFinishing());
        controller.pause();
        assertEquals("about:blank", shadow.getLastLoadedUrl());
    }

    @Test
    public void linksInThePageGoToAppsOrStay() throws Exception {
        MWXBrowser browser = open("http://page.test/a");
        // http and https links return false and stay in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://page.test/b"));

        // Unresolved intent links are consumed by loading their fallback; the explicit-component
        // link starts no activity.
        assertTrue(client().shouldOverrideUrlLoading(webView, APP_LINK));
        assertEquals("http://fallback.test/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, PRIVATE_SCREEN_LINK));
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.example.scanner", "zxing");
        // With the app installed, the intent link starts it and the browser stays open.
        assertTrue(client().shouldOverrideUrlLoading(webView, APP_LINK));
        assertEquals("com.example.scanner", shadowOf(app).getNextStartedActivity().getPackage());
        assertFalse(browser.isFinishing());

        // A custom scheme with no handler is left to the WebView. Once a handler exists it is
        // started and the browser finishes.
        assertFalse(client().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        install("com.example.market", "market");
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndEndsWithTheRenderer() {
        MWXBrowser browser = open("http://page.test/a");
        // A pause that isn't finishing calls WebView.onPause but keeps the current page.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertEquals("http://page.test/a", shadowOf(webView).getLastLoadedUrl());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Returning true tells WebView the app dealt with the lost renderer, and the browser then
        // finishes; a null detail is accepted.
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(browser.isFinishing());
    }
}

/*
 * Drives MWInternalAdActivity under Robolectric to check how it shows its creative, sends
 * impression and click-tracking requests, and runs the survey questions. A local HTTP server on a
 * free port records every request URI into a queue. Tests can then assert exactly which tracking
 * URL was hit, with placeholders filled in. They poll with a timeout because the server handles
 * requests on its own thread. Helpers build ad or survey intents, reach views by child index under
 * the content root, register a fake handler activity, and read the next started intent or a saved
 * preference.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MWInternalAdActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The server thread adds to this queue and the tests take from it; a blocking queue lets poll
     * wait across those threads.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;
    /**
     * Overwritten by each start, so startedUrl and answer always act on the most recently started
     * activity.
     */
    private ActivityController<MWInternalAdActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw URI keeps its percent-escapes, so tests can see that a%2Fb came through
            // unchanged.
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 with 204 sends no body, so the exchange can be closed straight away.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops without waiting for open exchanges.
        server.stop(0);
    }

    private MWInternalAdActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so views and any onCreate work
        // exist on return.
        controller = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * creative and lcreative name the images expected in portrait and landscape. The
     * click-tracking URL points at the local server, with device_id and {GAID} to be replaced by
     * the advertising id.
     */
    private Intent ad(String impurl, String advertisingid) {
        return new Intent(app, MWInternalAdActivity.class)
                .putExtra("creative", "AdMale.png").putExtra("lcreative", "AdTOS.png")
                .putExtra("clickurl", "http://click.test/ad").putExtra("altclickurl", "http://alt.test/ad")
                .putExtra("kochavaurl", base + "/click?device_id=device_id&g={GAID}&u=a%2Fb")
                .putExtra("impurl", impurl).putExtra("advertisingid", advertisingid);
    }

    /**
     * An intent holding only demoad yields a survey: 1 gives the gender question and 2 the age
     * question below.
     */
    private Intent demo(int question) {
        return new Intent(app, MWInternalAdActivity.class).putExtra("demoad", question);
    }

    private ViewGroup content(MWInternalAdActivity activity) {
        // Returns the activity's root layout, or null while no content has been set yet, as with
        // the survey before its delay passes.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private int shownWidth(MWInternalAdActivity activity) {
        // Expects child 0 of the root to be an ImageView holding a BitmapDrawable; the bitmap
        // width shows which creative was loaded.
        return ((BitmapDrawable) ((ImageView) content(activity).getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }

    private boolean logged(String event) {
        // ShadowLog keeps Log calls, and contains lets "clicked" match "internal ad clicked".
        return ShadowLog.getLogsForTag("MWAdNetController").stream().anyMatch(l -> l.msg.contains(event));
    }

    /**
     * Adds a fake activity with a VIEW and DEFAULT filter for the scheme, so a MATCH_DEFAULT_ONLY
     * query finds it. Without this, nothing handles http in the test environment.
     */
    private void resolve(String scheme) {
        ComponentName component = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private String startedUrl() {
        // Takes and removes the next intent started from the current activity and returns its data
        // URI.
        return shadowOf(controller.get()).getNextStartedActivity().getDataString();
    }

    /**
     * Taps one option and expects its value saved, exactly one new "Thank you. " dialog, and that
     * the dialog's positive button finishes the activity.
     */
    private void answer(int child, String key, String value) {
        ViewGroup survey = content(controller.get());
        // Dialogs from earlier rounds of the same test stay in the list, so only the increase is
        // checked.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        survey.getChildAt(child).performClick();
        // A second tap must not raise a second dialog; with 2 dialogs shown before, 3 are expected
        // after, not 4.
        survey.getChildAt(child).performClick();
        assertEquals(value, app.getSharedPreferences("MWAds", Context.MODE_PRIVATE).getString(key, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you. ", shadowOf(dialog).getMessage().toString());
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work the button posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showsTheCreativeForEachOrientation() {
        MWInternalAdActivity activity = start(ad("", "aid"));
        // In portrait the 120-pixel-wide creative is shown.
        assertEquals(120, shownWidth(activity));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // assertSame requires the orientation change to be applied in place rather than by
        // recreating the activity; the 160-wide landscape image then replaces the first.
        assertSame(activity, controller.get());
        assertEquals(160, shownWidth(activity));

        // An intent with no extras finishes the activity at once.
        assertTrue(start(new Intent(app, MWInternalAdActivity.class)).isFinishing());
    }

    @Test
    public void impressionIsSentWithTheIdsFilledIn() throws Exception {
        // %s and [GAID] take the advertising id, and [MWID] and {MWID} take the MWESController id.
        // With "aid" this gives /imp?id=aid&g=aid&m=<mwid>&n=<mwid>&u=a%2Fb.
        start(ad(base + "/imp?id=%s&g=[GAID]&m=[MWID]&n={MWID}&u=a%2Fb", "aid"));
        // getMWID keeps one value per process, so it equals the id the activity sent.
        String mwid = MWESController.getMWID();
        assertEquals("/imp?id=aid&g=aid&m=" + mwid + "&n=" + mwid + "&u=a%2Fb", requests.poll(10, TimeUnit.SECONDS));
        assertEquals(mwid, MWXSettings.mwid);
    }

    @Test
    public void noImpressionWithoutUrlOrId() throws Exception {
        // A whitespace-only impression URL and a null advertising id each mean no request; one
        // quiet second counts as none sent.
        start(ad("  ", "aid"));
        start(ad(base + "/imp?id=%s", null));
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void clickOpensTheAdAndTracksIt() throws Exception {
        resolve("http");
        // Child 0 is the creative. With an http handler present, tapping it opens clickurl and
        // fires the tracking URL with device_id and {GAID} both set to "aid".
        content(start(ad("", "aid"))).getChildAt(0).performClick();
        assertEquals("http://click.test/ad", startedUrl());
        assertEquals("/click?device_id=aid&g=aid&u=a%2Fb", requests.poll(10, TimeUnit.SECONDS));
        assertTrue(logged("clicked"));
    }

    @Test
    public void unresolvedClickOpensTheAltUrlUntracked() throws Exception {
        // With no http handler registered, the alt URL is started and no tracking request is sent.
        content(start(ad("", "aid"))).getChildAt(0).performClick();
        assertEquals("http://alt.test/ad", startedUrl());
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void closeButtonAndBackDismiss() {
        MWInternalAdActivity activity = start(ad("", "aid"));
        // Child 1 is the close control; it finishes the activity and logs a dismissal.
        content(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(logged("dismissed"));
        activity = start(ad("", "aid"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void genderQuestionSavesOneAnswer() {
        MWInternalAdActivity activity = start(demo(1));
        // The survey starts empty and shows its seven views only after 500 ms of main-looper time.
        assertNull(content(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(7, content(activity).getChildCount());
        // Child 3 of the gender question saves "F" under MWGender.
        answer(3, "MWGender", "F");
    }

    @Test
    public void ageQuestionSavesEachRange() {
        String[] ranges = {"18-34", "35-44", "45-55", "56+"};
        // The options sit at children 2 to 5 in range order. Each round starts a new activity
        // because answering finishes the old one.
        for (int i = 0; i < ranges.length; i++) {
            start(demo(2));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            answer(2 + i, "MWAgeRange", ranges[i]);
        }
    }

    @Test
    public void footerOpensPrivacyAndTermsAndCloses() {
        MWInternalAdActivity activity = start(demo(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup survey = content(activity);
        // Children 4, 5 and 6 are the privacy link, the terms link and the close control.
        survey.getChildAt(4).performClick();
        assertEquals("https://www.vendor.example/privacy", startedUrl());
        survey.getChildAt(5).performClick();
        assertEquals("https://www.vendor.example/terms-and-service", startedUrl());
        survey.getChildAt(6).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kochavaLinkSendsZeroForAMissingId() throws Exception {
        // A null advertising id puts 0 in place of %s, while {MWID} still takes the process id.
        MWInternalAdActivity.triggerKochavaLink(null, base + "/k?id=%s&m={MWID}&u=a%2Fb");
        assertEquals("/k?id=0&m=" + MWESController.getMWID() + "&u=a%2Fb", requests.poll(10, TimeUnit.SECONDS));
    }
}

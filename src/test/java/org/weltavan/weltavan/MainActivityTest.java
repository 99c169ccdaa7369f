/*
 * Robolectric tests for MainActivity that check, through the WebView's shadow, what the activity
 * loads, which script it evaluates and where it sends links. Each test gets a freshly built
 * activity from the field initialisers, so no state carries over between tests except through the
 * default time zone that Minute changes. The tests only advance time through tick, which moves the
 * main looper forward so the activity's scheduled work can run. The hourly reload test also relies
 * on Minute, which shifts the default time zone so the current minute of the hour reads as chosen.
 */
package org.weltavan.weltavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://www.app-site.example/?src=mobile";

    /**
     * setup() drives the activity through create, start and resume, so the view, its client and
     * the started service already exist when the fields below read them.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView view = (WebView) activity.findViewById(R.id.web_view);
    private final ShadowWebView web = shadowOf(view);

    /**
     * The file and the key are both named "notifications", and the tests expect the activity to
     * read this same file.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }

    /**
     * A 250 ms step is short enough that the minute set by Minute stays unchanged, yet long enough
     * for the activity's scheduled check to run.
     */
    private void tick() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void opensTheSiteFullScreenAndStartsTheService() {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(SITE, web.getLastLoadedUrl());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void switchLinksStoreThePreferenceAndLoadInTheWebView() {
        WebViewClient client = web.getWebViewClient();
        // False means the WebView loads the switch link itself, while the activity stores the
        // chosen setting as a side effect.
        assertFalse(client.shouldOverrideUrlLoading(view, SITE + "&notifications=off"));
        // The default is true, so this passes only if false was really stored; the next check uses
        // the opposite default for the same reason.
        assertFalse(preferences().getBoolean("notifications", true));
        assertFalse(client.shouldOverrideUrlLoading(view, SITE + "&notifications=on"));
        assertTrue(preferences().getBoolean("notifications", false));
    }

    @Test
    public void otherLinksOpenOutsideTheApp() {
        String page = "https://www.app-site.example/about";
        // True means the client handled the link itself, here by starting a viewing activity.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, page));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(page), outside.getData());

        // With activity checking on, a link that nothing resolves makes startActivity fail, and
        // the client must still report the link as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "nohandler:link"));
    }

    @Test
    public void switchColoursFollowTheStoredPreference() {
        tick(); // nothing stored yet counts as on
        assertTrue(web.getLastEvaluatedJavascript().contains(
                "'turnOnButton').style.backgroundColor = '#b5e0b5'; document.getElementById('turnOffButton').style.backgroundColor = '#f9f9f9'"));
        // commit() writes synchronously, so the next tick already sees the new value.
        preferences().edit().putBoolean("notifications", false).commit();
        tick();
        assertTrue(web.getLastEvaluatedJavascript().contains(
                "'turnOnButton').style.backgroundColor = '#f9f9f9'; document.getElementById('turnOffButton').style.backgroundColor = '#b5e0b5'"));
    }

    @Test
    public void reloadsOnceAtTheTopOfEachHour() throws InterruptedException {
        Minute.set(0);
        // Loading a blank page first makes a reload of the site visible as the last loaded URL.
        view.loadUrl("about:blank");
        tick();
        assertEquals(SITE, web.getLastLoadedUrl());
        // A second blank load within the same minute must stay, which shows the reload fires only
        // once per top of the hour.
        view.loadUrl("about:blank");
        tick();
        assertEquals("about:blank", web.getLastLoadedUrl());
        // Moving away from minute 0 and back re-arms the reload.
        Minute.set(1);
        tick();
        Minute.set(0);
        tick();
        assertEquals(SITE, web.getLastLoadedUrl());
    }

    @Test
    public void stopsItsLoopWhenDestroyed() {
        controller.destroy();
        tick();
        // A null result means no script was evaluated after the destroy, so the activity's
        // repeating work must stop with it.
        assertNull(web.getLastEvaluatedJavascript());
    }
}

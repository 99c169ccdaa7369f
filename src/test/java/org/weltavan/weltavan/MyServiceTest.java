/*
 * Robolectric tests for MyService, which keeps its WebView private, so the RecordingWebView shadow
 * captures that view when the service sets a client on it. Each test creates the service and reads
 * the captured view straight afterwards. finishLoading then simulates the end of a page load and
 * idles the looper so the service can react. One test follows a word from the evaluated script
 * into a posted notification, and the other checks the cases that must post nothing.
 */
package org.weltavan.weltavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyServiceTest.RecordingWebView.class)
public class MyServiceTest {
    private static final String SITE = "https://www.app-site.example/?src=mobile";

    /** Records the WebView that the service keeps to itself. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the test fields can reach it; each new service overwrites it with its own
         * view.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            last = real;
            // Calling super keeps the normal shadow recording, which getWebViewClient depends on.
            super.setWebViewClient(client);
        }
    }

    /**
     * Only create() runs; onStartCommand is called directly in a test.
     */
    private final MyService service = Robolectric.buildService(MyService.class).create().get();
    private final WebView view = RecordingWebView.last;
    private final ShadowWebView web = shadowOf(view);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

    private void finishLoading(String url) {
        web.getWebViewClient().onPageFinished(view, url);
        // Five seconds gives any delayed script evaluation time to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void postsTheWordOfTheHourAndAsksToBeRestarted() throws InterruptedException {
        Minute.set(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(SITE, web.getLastLoadedUrl());
        finishLoading(SITE);
        assertEquals("document.getElementById('english').innerHTML;", web.getLastEvaluatedJavascript());
        // evaluateJavascript hands back a JSON literal, so the quotes are part of the value; the
        // expected text shows that the service strips them.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Haus\"");

        Notification posted = notifications.getNotification(0);
        assertEquals("Word of The Hour", shadowOf(posted).getContentTitle());
        assertEquals("Word of The Hour: Haus", shadowOf(posted).getContentText());
        assertEquals(R.mipmap.icon, posted.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // START_STICKY asks the system to recreate the service after it is killed; a null intent
        // is what such a restart passes.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void noNotificationWhenSwitchedOffForOtherPagesOrWithoutAWord() {
        service.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putBoolean("notifications", false).commit();
        finishLoading(SITE);
        // With notifications switched off, a finished page must not even be queried.
        assertNull(web.getLastEvaluatedJavascript());

        service.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
        // Only the site URL itself is queried, so a switch link page is ignored.
        finishLoading(SITE + "&notifications=on");
        assertNull(web.getLastEvaluatedJavascript());
        finishLoading(SITE);
        // "null" is what evaluateJavascript returns when the element is missing, and it must not
        // lead to a notification.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(0, notifications.size());
    }
}

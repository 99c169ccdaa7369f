/*
 * Shows the site in a full-screen WebView and records the notification choice that the page makes
 * by navigating to one of two query URLs. The WebViewClient saves that choice as a boolean under
 * "notifications" in a private SharedPreferences file, which MyService also reads, and hands every
 * other link to an external app. A 250 ms handler loop repaints the two buttons from the stored
 * value and reloads the page once at minute zero of each hour. onCreate also starts MyService, and
 * onDestroy empties the handler queue.
 */
package org.weltavan.weltavan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * Created during activity construction on the main thread, so the loop below runs on the main
     * thread, where WebView calls must be made.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide(); // hide the action bar
        WebView myWebView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = myWebView.getSettings();
        // Needed by the page itself and by the evaluateJavascript repaint in the loop below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setAppCacheEnabled(false);
        // With the app cache also off, each hourly reload fetches the page from the network
        // instead of showing stale content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.loadUrl("https://www.app-site.example/?src=mobile");

        // links open in external web browser
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // if on or off button touched
                if (url.equals("https://www.app-site.example/?src=mobile&notifications=on")) {
                    // store notification preference on
                    SharedPreferences notificationsPreference = getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
                    SharedPreferences.Editor notificationsEditor = notificationsPreference.edit();
                    notificationsEditor.putBoolean("notifications", true);
                    notificationsEditor.apply();
                    System.out.println("Notifications On");
                    return false;
                } else if (url.equals("https://www.app-site.example/?src=mobile&notifications=off")) {
                    // store notification preference off
                    SharedPreferences notificationsPreference = getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
                    SharedPreferences.Editor notificationsEditor = notificationsPreference.edit();
                    notificationsEditor.putBoolean("notifications", false);
                    notificationsEditor.apply();
                    System.out.println("Notifications Off");
                    return false;
                } else {
                    // Any URL other than the two exact toggle strings, including same-site links,
                    // is sent to whichever app handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app handles this link, so it is not opened
                    }
                }

                return true;
            }
        });



        handler.postDelayed(new Runnable() {

            // Latch that limits the reload to once per hour: at 10:00:00.1 the minute is 0 and the
            // flag is false, so the page loads and the flag is set; the roughly 240 later ticks in
            // that minute skip the load; at 10:01 the flag resets.
            boolean requestSent = false;

            @Override
            public void run() {
                // if the notification preference is on
                boolean switchOn = getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("notifications", true);
                if (switchOn) {
                    // The null check skips pages without the buttons; the button that matches the
                    // preference gets one background and the other button gets the second, and the
                    // callback ignores the result.
                    myWebView.evaluateJavascript("if(document.getElementById('turnOnButton') != null){ " +
                            "document.getElementById('turnOnButton').style.backgroundColor = '#b5e0b5'; " +
                            "document.getElementById('turnOffButton').style.backgroundColor = '#f9f9f9'; }", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {}
                    });
                } else { // if the notification preference is off
                    myWebView.evaluateJavascript("if(document.getElementById('turnOnButton') != null){ " +
                            "document.getElementById('turnOnButton').style.backgroundColor = '#f9f9f9'; " +
                            "document.getElementById('turnOffButton').style.backgroundColor = '#b5e0b5'; }", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {}
                    });
                }

                // every hour
                if (!requestSent && Calendar.getInstance().get(Calendar.MINUTE) == 0){
                    requestSent = true;
                    myWebView.loadUrl("https://www.app-site.example/?src=mobile");
                } else if (Calendar.getInstance().get(Calendar.MINUTE) != 0) {
                    requestSent = false;
                }
                // Reposts itself, so the loop runs until onDestroy clears the handler.
                handler.postDelayed(this, 250);
            }
        }, 250);

        // Calling this again on each activity creation is harmless, because a running service gets
        // onStartCommand rather than a second onCreate and so does not build a second WebView.
        startService(new Intent(getApplicationContext(), MyService.class));
    }

    @Override
    protected void onDestroy() {
        // stop the 250 ms loop, so that it no longer holds this activity and its WebView
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

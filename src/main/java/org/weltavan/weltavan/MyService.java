/*
 * Runs in the background, loading the site in an off-screen WebView once an hour and posting the
 * page's word as a notification. A 250 ms handler loop starts the load at minute zero. When the
 * base URL finishes loading, a runnable waits 5 seconds, checks the preference that MainActivity
 * stores, and then reads the 'english' element. Each notification uses id 0, so a new word
 * replaces the last one, and tapping it opens MainActivity.
 */
package org.weltavan.weltavan;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.Calendar;

public class MyService extends Service {
    private final Handler handler = new Handler();
    /**
     * Built in onCreate and shared by the hourly loop and the page callback; onDestroy destroys
     * it.
     */
    private WebView myWebView;

    @Override
    public void onCreate() {
        super.onCreate();

        // Never attached to a window; it exists only to load the page and run script against it.
        myWebView = new WebView(this);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Declared final so the nested callbacks can reuse one builder; only the content text
        // changes between notifications.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.mipmap.icon);
        mBuilder.setContentTitle("Word of The Hour");

        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across restarts of
        // the service.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(activityPendingIntent);

        final NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // notify with the current word once the page has loaded
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                // Pages that finish at any other URL post nothing.
                if (url.equals("https://www.app-site.example/?src=mobile")) {
                    // delay by 5 seconds
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // if the notification preference is on
                            boolean switchOn = getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("notifications", true);
                            if (switchOn) {
                                myWebView.evaluateJavascript("document.getElementById('english').innerHTML;", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) { //javascript evaluates to string value
                                        // evaluateJavascript passes a JSON-encoded result. A
                                        // missing element gives the text "null", and a word
                                        // arrives as a JSON string, decoded here to the plain word.
                                        if (s != null && !s.equals("null")) {
                                            System.out.println(s);
                                            String word = s;
                                            try {
                                                // For example, a result of "\"apple\"" becomes
                                                // apple. A non-string JSON value becomes its own
                                                // text through toString.
                                                word = new JSONTokener(s).nextValue().toString();
                                            } catch (JSONException e) {
                                                // not JSON: show the text as it came
                                            }
                                            mBuilder.setContentText("Word of The Hour: " + word);
                                            // The fixed id 0 replaces any earlier word
                                            // notification instead of stacking a new one.
                                            manager.notify(0, mBuilder.build()); //send the notification
                                        }
                                    }
                                });
                            }
                        }
                    }, 5000);
                }
            }
        });

        handler.postDelayed(new Runnable() {

            // The same once-per-hour latch as MainActivity: the first tick in minute 0 loads the
            // page, and the flag resets once the minute changes.
            boolean requestSent = false;

            @Override
            public void run() {
                // every hour
                if (!requestSent && Calendar.getInstance().get(Calendar.MINUTE) == 0){
                    requestSent = true;
                    myWebView.loadUrl("https://www.app-site.example/?src=mobile");
                } else if (Calendar.getInstance().get(Calendar.MINUTE) != 0) {
                    requestSent = false;
                }
                handler.postDelayed(this, 250);
            }
        }, 250);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // release the hourly loop, a pending notification and the off-screen WebView
        handler.removeCallbacksAndMessages(null);
        // Runs after the queue is cleared, so no pending runnable reaches the destroyed WebView.
        myWebView.destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it restarts it with a null intent, and onCreate
        // rebuilds the WebView and the loop.
        return START_STICKY;
    }
}

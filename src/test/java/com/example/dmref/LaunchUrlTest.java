/*
 * Checks which URL MainActivity opens when it is started or receives a new intent carrying a push
 * url extra or a VIEW link. URLs the app treats as its own load in the WebView in place of the
 * start URL. Other web links and non-web schemes are handed to another activity with ACTION_VIEW.
 * settledUrl waits for the first load and then a little longer, so a later load that replaces it
 * is the one compared.
 */
package com.example.dmref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchUrlTest {

    /**
     * A page on the start URL's own host with its own query, used as the push target the app keeps
     * in the WebView.
     */
    private static final String OURS = "https://brandsite-apk.example/promo?id=7";

    private static String settledUrl(MainActivity activity) throws InterruptedException {
        AppHost.awaitUrl(activity);
        // The start URL may load first and the launch URL replace it; 100 ms of real time and one
        // more idle let that second load land.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void ourPushUrlOrDeepLinkOpensInsteadOfTheStartUrl() throws Exception {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("url", OURS);
        assertEquals(OURS, settledUrl(AppHost.start(push).get()));

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://brnd.example/bonus"));
        // A VIEW link on brnd.example is loaded in the WebView as well.
        assertEquals("https://brnd.example/bonus", settledUrl(AppHost.start(deepLink).get()));
    }

    @Test
    public void otherPushUrlOpensOutsideAndTheStartUrlLoads() throws Exception {
        // news.example is not one of the app's hosts, so this push URL goes outside while the
        // start URL loads.
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN).putExtra("url", "https://news.example/brandsite-review")).get();

        assertTrue(settledUrl(activity).startsWith("https://brandsite-apk.example/NJ7NNZcN?sub7=seo"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/brandsite-review", outside.getDataString());
    }

    @Test
    public void pushWhileRunningIsRouted() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        settledUrl(activity);

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("url", OURS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OURS, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // Drops anything started so far, so the next read sees only what this intent caused.
        shadowOf(activity).clearNextStartedActivities();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/brandsite-review")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://news.example/brandsite-review", shadowOf(activity).getNextStartedActivity().getDataString());
        // The outside link leaves the WebView on the page it loaded before.
        assertEquals(OURS, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("url", "tg://resolve?domain=brnd"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent telegram = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("tg://resolve?domain=brnd", telegram.getDataString());
        // Exactly one outside activity was started for the tg link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

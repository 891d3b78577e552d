/*
 * Checks the query parameters MainActivity adds to the start URL and how it obtains the Play
 * install referrer. A fake Play Store package exposes an install-referrer service whose stub
 * counts connections and blocks on a latch until the test releases it. This lets a test answer at
 * once, answer only after the app's timeout, or count how often the app asks. Each test starts the
 * activity through AppHost and reads the first loaded URL back as a Uri.
 */
package com.example.dmref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    private static final String START = "https://brandsite-apk.example/NJ7NNZcN?sub7=seo";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts how many times the app's referrer client reached the stub; the reuse test expects
     * exactly one.
     */
    private final AtomicInteger referrerCalls = new AtomicInteger();
    /**
     * Holds every stub call until counted down; a test that never counts down keeps the referrer
     * answer from arriving.
     */
    private final CountDownLatch referrerAnswer = new CountDownLatch(1);

    /** Plays the Play Store's install-referrer service: it connects, on its own thread, once released. */
    private void installPlayStore(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Makes bindService deliver onServiceConnected directly instead of leaving the connection
        // pending.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                referrerCalls.incrementAndGet();
                try {
                    // Blocks the thread that reached the stub, not the test thread, until the test
                    // releases the answer. The interrupt flag is restored so the caller can still
                    // see it.
                    referrerAnswer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.queryLocalInterface(descriptor);
            }

            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                // Answers with only the given raw referrer under install_referrer; the app splits
                // it into the utm query parameters the tests read.
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }

    private static Uri startUrl(MainActivity activity) throws InterruptedException {
        return Uri.parse(AppHost.awaitUrl(activity));
    }

    @Test
    public void startUrlCarriesAttributionAndKeepsTheInstallId() throws Exception {
        Uri url = startUrl(AppHost.start().get());

        // Compares only the prefix, since the app appends its parameters after START's own query.
        assertEquals(START, url.toString().substring(0, START.length()));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), url.getQueryParameter("sub1"));
        assertNull(url.getQueryParameter("sub2"));
        // The install id the app generated and saved on this first start.
        String installId = app.getSharedPreferences("dm_attribution_prefs", Context.MODE_PRIVATE)
                .getString("install_id", null);
        assertEquals(installId, url.getQueryParameter("sub3"));
        assertEquals("1.0", url.getQueryParameter("sub4"));
        assertEquals(Build.VERSION.RELEASE, url.getQueryParameter("sub5"));

        // A second start in the same test must reuse the saved id, not make a new one.
        Uri again = startUrl(AppHost.start().get());
        assertEquals(installId, again.getQueryParameter("sub3"));
    }

    @Test
    public void installReferrerIsAppendedSavedAndReusedWithoutAsking() throws Exception {
        installPlayStore("utm_source=news&utm_campaign=spring");
        // Released before start, so the stub answers as soon as it is reached.
        referrerAnswer.countDown();
        Uri url = startUrl(AppHost.start().get());

        assertEquals("news", url.getQueryParameter("utm_source"));
        assertEquals("spring", url.getQueryParameter("utm_campaign"));
        assertEquals("utm_source=news&utm_campaign=spring", app.getSharedPreferences("dm_attribution_prefs",
                Context.MODE_PRIVATE).getString("install_referrer_raw", null));

        Uri again = startUrl(AppHost.start().get());
        assertEquals("news", again.getQueryParameter("utm_source"));
        // The second start took the referrer from install_referrer_raw without binding again, so
        // the stub was reached only once.
        assertEquals(1, referrerCalls.get());
    }

    @Test
    public void lateReferrerLosesToTheTimeoutAndTheUrlLoadsOnce() throws Exception {
        installPlayStore("utm_source=late");
        MainActivity activity = AppHost.start().get();
        // Waits until the app is actually blocked in the stub, so the timeout below is measured
        // with the referrer pending.
        AppHost.idleUntil(() -> referrerCalls.get() > 0);
        // At 2400 ms of main-looper time the app is still waiting for the referrer, so nothing has
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        WebView webView = activity.findViewById(R.id.webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // By 2500 ms the timeout has fired and the URL loaded without any utm parameters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertNull(Uri.parse(loaded).getQueryParameter("utm_source"));

        // Lets the late answer through, gives its thread 200 ms of real time, then runs what it
        // queued. The URL must stay the same, and the WEBVIEW_URL log must show the second load
        // request was skipped.
        referrerAnswer.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, AppHost.logged("WEBVIEW_URL", "повторный вызов пропущен"));
    }
}

/*
 * Starts MainActivity the way a device would and then waits for the asynchronous work it sets off.
 * start grants the install-time permissions, resets Firebase's cached app instances, runs the init
 * provider and drives the activity through setup. The wait helpers alternate real sleeps, which
 * let SDK background threads progress, with running the main looper's queued tasks. Every test
 * reads its results through awaitUrl, awaitLog or logged.
 */
package com.example.dmref;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Does the host's part: installs the manifest's Firebase init provider as Android would, then starts MainActivity. */
final class AppHost {

    private AppHost() {
    }

    static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // granted at install, as Android grants the manifest's normal permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, "com.google.android.gms.permission.AD_ID");
        // Drops FirebaseApp instances left by an earlier start or test, so the provider below
        // initializes the default app for this start's application instead of finding an existing
        // one.
        FirebaseApp.clearInstancesForTest();
        // Runs before the activity is built, so Firebase is already initialized when the
        // activity's own code first uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.example.dmref.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets the SDKs' threads and the main looper run until the condition holds or the time is up; says which. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms sleep, so a condition that never holds gives up after about
        // five seconds of real time plus looper work. The condition is checked before each round,
        // so one that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last round, so the answer reflects the state at return.
        return condition.getAsBoolean();
    }

    /** Lets start-up finish, until the WebView has loaded a URL or the time is up. */
    static String awaitUrl(MainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webView);
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // Null when nothing loaded within the wait.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Waits until the tag logged a line with the text. */
    static boolean awaitLog(String tag, String text) throws InterruptedException {
        return idleUntil(() -> logged(tag, text));
    }

    /** Whether the app or an SDK logged a line under the tag that contains the text. */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}

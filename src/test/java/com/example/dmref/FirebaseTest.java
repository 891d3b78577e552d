/*
 * Drives the whole push-permission flow once with a seeded FCM token and checks what reaches
 * Firebase Analytics and Customer.io. Before start it places a token record in the appid
 * preferences. It then clicks through the pre-prompt and feeds both system answers, waiting each
 * time through AppHost.idleUntil until the matching event shows up in Analytics' local SQLite
 * store, which queued reads directly.
 */
package com.example.dmref;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** One test alone: Firebase Analytics and Messaging keep static state bound to the first test's app. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Whether Firebase Analytics has queued the event in its local store (no Play services here to send it). */
    private boolean queued(String event) {
        // Opening with flags 0 (read-write, no create) throws while Analytics has not yet created
        // the file, so a missing file counts as not queued.
        if (!app.getDatabasePath("google_app_measurement_local.db").exists()) {
            return false;
        }
        try (SQLiteDatabase store = SQLiteDatabase.openDatabase(
                app.getDatabasePath("google_app_measurement_local.db").getPath(), null, 0);
             Cursor messages = store.rawQuery("SELECT entry FROM messages", null)) {
            while (messages.moveToNext()) {
                // ISO-8859-1 maps every byte to one char, so an ASCII event name inside the binary
                // entry survives as a substring.
                if (new String(messages.getBlob(0), StandardCharsets.ISO_8859_1).contains(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pushEventsReachAnalyticsAndTheStoredTokenReachesCustomerIo() throws Exception {
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // Stamped with the current time; the token fcm-token-1 is what the final CustomerIO log
        // check expects.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|100000000000|*", "{\"token\":\"fcm-token-1\",\"appVersion\":\"1\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        MainActivity activity = AppHost.start().get();

        assertTrue(AppHost.idleUntil(() -> queued("push_preprompt_shown")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_allow).performClick();
        assertTrue(AppHost.idleUntil(() -> queued("push_preprompt_accepted")));
        // Request code 1 is the one MainActivity uses for POST_NOTIFICATIONS; a denial and then a
        // grant each queue their own event.
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(AppHost.idleUntil(() -> queued("push_system_denied")));
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.idleUntil(() -> queued("push_system_granted")));

        assertTrue(AppHost.awaitLog("CustomerIO", "device token for site YOUR_CIO_SITE_ID: fcm-token-1"));
        // The topic subscription is only queued in the appid preferences here, so the test looks
        // for the topic name there.
        assertTrue(app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("weather"));
    }
}

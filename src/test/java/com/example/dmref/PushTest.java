/*
 * Covers the notification-permission flow, Customer.io start-up, the SIM-based app locale and the
 * in-app messaging hooks that MainActivity runs on start. Tests set preferences, permissions or
 * the SIM country before starting through AppHost. They then check the dialog ShadowDialog
 * reports, the permission request, started intents, dm_push_prefs values and the log lines of the
 * app and SDKs. Log lines are matched as text, so changing a message breaks its check.
 */
package com.example.dmref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences pushPrefs() {
        return app.getSharedPreferences("dm_push_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Messages under the tag in the order they were logged, so tests can check which came first.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void firstStartAsksInAFullScreenDialogThenTheSystem() {
        MainActivity activity = AppHost.start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing asked yet and the permission not granted, start shows the pre-prompt
        // dialog.
        assertTrue(dialog.isShowing());

        // Allow closes the pre-prompt, records in dm_push_prefs that it asked, and asks the system
        // with request code 1.
        dialog.findViewById(R.id.btn_allow).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(pushPrefs().getBoolean("push_pre_permission_asked", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);

        // The system's answers are fed in directly, and each result is logged under PUSH.
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(AppHost.logged("PUSH", "POST_NOTIFICATIONS отклонён"));
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.logged("PUSH", "POST_NOTIFICATIONS разрешён — регистрируем токен"));
    }

    @Test
    public void afterAskingWithoutRationaleTheSettingsAreOffered() {
        // Already asked, and with no rationale to show, the app offers the notification settings
        // instead of asking again.
        pushPrefs().edit().putBoolean("push_pre_permission_asked", true).commit();

        MainActivity activity = AppHost.start().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens this app's notification settings page; the idle lets the
        // dialog's click handling finish.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.example.dmref", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Started again, the same offer appears, and declining just closes it.
        AppHost.start();
        offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
    }

    @Test
    public void grantedPermissionAsksNothing() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        AppHost.start();
        // An already granted permission means no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppHost.logged("PUSH", "POST_NOTIFICATIONS уже разрешён"));
    }

    @Test
    public void withoutAnFcmTokenNothingIsRegistered() throws Exception {
        AppHost.start();
        // Nothing seeded the token store, so the FCM token fetch fails and nothing reaches
        // Customer.io.
        assertTrue(AppHost.awaitLog("PUSH", "Не удалось получить FCM-токен"));
        assertFalse(AppHost.logged("CustomerIO", "device token"));
    }

    @Test
    public void customerIoStartsFirstThenGetsTheProfile() throws Exception {
        AppHost.start();
        // Waits for the profile line, which carries the Firebase installation id and comes only
        // after the SDK logs its start.
        assertTrue(AppHost.awaitLog("CustomerIO", "firebase_installation_id="));
        List<String> lines = logs("CustomerIO");
        assertTrue(lines.get(0).startsWith("initialized"));
        String firstOpenedAt = pushPrefs().getString("cio_first_opened_at", null);
        // The first-open time is stored in UTC to whole seconds: a four-digit year, month and day,
        // then T, the time and Z.
        assertTrue(firstOpenedAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(lines.get(1).contains("platform=android"));
        assertTrue(lines.get(1).contains("first_opened_at=" + firstOpenedAt));

        // Clearing the log makes index 1 the second start's profile line, which must repeat the
        // saved first-open time rather than a new one.
        ShadowLog.clear();
        AppHost.start();
        assertTrue(logs("CustomerIO").get(1).contains("first_opened_at=" + firstOpenedAt));
    }

    @Test
    public void uzbekSimSetsTheUzbekAppLocaleBeforeTheLayout() {
        // A SIM with country uz makes the app set uz-UZ as the application locale during start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("uz");
        ActivityController<MainActivity> controller = AppHost.start();
        assertEquals("uz-UZ", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        // Android 13+ applies a new app locale as a configuration change, which recreates the activity
        Configuration uzbek = new Configuration(controller.get().getResources().getConfiguration());
        uzbek.setLocales(LocaleList.forLanguageTags("uz-UZ"));
        controller.configurationChange(uzbek);
        // After the recreation, the pre-prompt's allow button text comes from the Uzbek resources.
        Button allow = ShadowDialog.getLatestDialog().findViewById(R.id.btn_allow);
        assertEquals("Bildirishnomalarga ruxsat berish", allow.getText().toString());
    }

    @Test
    public void otherCountryKeepsTheDeviceLocale() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kz");
        AppHost.start();
        // Any other SIM country leaves the application locales empty, so the device language
        // decides the texts.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
        Button allow = ShadowDialog.getLatestDialog().findViewById(R.id.btn_allow);
        assertEquals("Разрешить уведомления", allow.getText().toString());
    }

    @Test
    public void inAppMessageListenersAreSetAndMessagesUnsuppressedOnResume() {
        ActivityController<MainActivity> controller = AppHost.start();
        // Start registers the impression, dismiss and display-error listeners, and each
        // registration logs.
        assertTrue(AppHost.logged("FirebaseInAppMessaging", "impression listeners"));
        assertTrue(AppHost.logged("FirebaseInAppMessaging", "dismiss listeners"));
        assertTrue(AppHost.logged("FirebaseInAppMessaging", "display error listeners"));
        ShadowLog.clear();
        // Resuming turns message suppression off, and that is the only in-app messaging line the
        // resume logs.
        controller.pause().resume();
        assertEquals(List.of("messages suppressed: false"), logs("FirebaseInAppMessaging"));
    }
}

/*
 * Exercises MainActivity's WebView behaviour by calling its WebViewClient and WebChromeClient
 * callbacks directly, without a real page. Setup starts the activity, waits for the first load,
 * keeps both clients and clears started activities, so each test sees only the loads, outside
 * launches and view states its own calls cause. Tests cover link routing, error retries and the
 * offline page, file picking, splash and theme, and back navigation, advancing main-looper time
 * where the app schedules work.
 */
package com.example.dmref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSslErrorHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private static final String PAGE = "https://brandsite-apk.example/casino";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the lifecycle to destroy and check clean-up.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() throws Exception {
        controller = AppHost.start();
        activity = controller.get();
        AppHost.awaitUrl(activity);
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        // Start-up may already have launched something; clearing it keeps startedOutside from
        // reporting it.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Registers a fake activity that resolves VIEW links of the scheme with the DEFAULT and
     * BROWSABLE categories, so with activity checking on, links of that scheme have somewhere to
     * go.
     */
    private void installApp(String name, String scheme) {
        ComponentName app = new ComponentName("app." + name, "app." + name + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private String startedOutside() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksWithNoAppForThemFallBackInTheWebView() {
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves, which is what drives the fallbacks below.
        shadowOf(app).checkActivities(true);

        // No store app is installed, so the market link becomes the Play Store web page for the
        // same id, loaded in the WebView. The true result still means the WebView does not follow
        // the original link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.brnd.app"));
        assertEquals("https://play.google.com/store/apps/details?id=com.brnd.app", loaded());
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fbrnd.example%2Fscan;end"));
        assertEquals("https://brnd.example/scan", loaded());
    }

    @Test
    public void linksGoToTheirAppsOrTheBrowserOrStay() {
        shadowOf(app).checkActivities(true);
        installApp("browser", "https");
        installApp("store", "market");
        installApp("scanner", "zxing");

        // An https link on this host opens through the browser app installed above rather than in
        // the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/brnd"));
        assertEquals("android.intent.action.VIEW https://t.me/brnd", startedOutside());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.brnd.app"));
        assertEquals("android.intent.action.VIEW market://details?id=com.brnd.app", startedOutside());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("android.intent.action.VIEW zxing://scan/", startedOutside());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.vk.com/brnd"));
        assertEquals("android.intent.action.VIEW https://m.vk.com/brnd", startedOutside());

        // These stay in the WebView. id.vk.com stays although m.vk.com goes out, and notvk.com
        // staying shows the host is not matched as a plain suffix.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://id.vk.com/authorize"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://notvk.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://street.media.example/news"));
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        // None of the false answers started anything.
        assertNull(startedOutside());
    }

    @Test
    public void mainFrameErrorsRetryTwiceThenShowTheErrorPageUntilTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network INTERNET capability, so the app sees a connection and retries
        // instead of showing the offline page at once.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        // First main-frame error: the WebView is hidden and blanked, and a reload of the failing
        // URL is scheduled 1500 ms later.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("about:blank", loaded());
        idleFor(1500);
        assertEquals(PAGE, loaded());
        // The second error waits longer: still blank at 2999 ms, reloaded at exactly 3000 ms.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        idleFor(2999);
        assertEquals("about:blank", loaded());
        idleFor(1);
        assertEquals(PAGE, loaded());
        // A third error in a row stops retrying and shows the bundled error page.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        assertEquals("file:///android_asset/error.html", loaded());

        // Calls each callback the app registered, as the system would when a network comes back;
        // this reloads the failed URL.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertEquals(PAGE, loaded());

        // A finished load shows the WebView again and resets the retry count, so the next error
        // starts over with the 1500 ms retry.
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, webView.getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        assertEquals("about:blank", loaded());
        idleFor(1500);
        assertEquals(PAGE, loaded());

        // Destroying the activity must unregister its network callback.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void withoutNetworkTheErrorPageShowsAtOnceInTheDeviceLanguage() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, errors skip the retries.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Under the default locale the error page loads with no lang parameter.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("file:///android_asset/error.html", loaded());
        // With an Uzbek default locale, the page is given the locale's language code as lang=uz.
        Locale.setDefault(new Locale("uz", "UZ"));
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("file:///android_asset/error.html?lang=uz", loaded());
        // The error page's own finish makes the hidden WebView visible.
        client.onPageFinished(webView, loaded());
        assertEquals(View.VISIBLE, webView.getVisibility());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SslError is null, so this passes only if the handler cancels without reading it;
        // cancelling keeps the page from loading over the failed certificate.
        client.onReceivedSslError(webView, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    /**
     * Builds chooser params with only a mode and accept types; the other getters give null or
     * false.
     */
    private static WebChromeClient.FileChooserParams accepting(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputPicksFilesThroughAChooser() {
        List<Uri[]> toPage = new ArrayList<>();
        int multiple = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        assertTrue(chrome.onShowFileChooser(webView, toPage::add, accepting(multiple, "image/*", ".pdf")));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks come back as ClipData, and the callback gets their URIs in item order.
        ClipData two = ClipData.newRawUri("", Uri.parse("content://files/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")}, toPage.get(0));

        chrome.onShowFileChooser(webView, toPage::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class))
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick comes back as the result's data URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/3")}, toPage.get(1));

        chrome.onShowFileChooser(webView, toPage::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick still answers the page, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(toPage.get(2));

        // With nothing to resolve the chooser, the app returns false and has already answered
        // null.
        shadowOf(app).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, toPage::add, accepting(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertNull(toPage.get(3));
    }

    @Test
    public void progressHidesSplashAndThePageThemePaintsTheBars() throws Exception {
        View progressBar = activity.findViewById(R.id.progressBar);
        View splash = activity.findViewById(R.id.splashScreenView);
        // Mid-way progress keeps the bar and the splash on screen; only 100 hides both.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());

        client.onPageFinished(webView, PAGE);
        // The finished page gets a script that reports its dark or light theme through the
        // AndroidThemeBridge interface.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("AndroidThemeBridge.onThemeChanged(isDark)"));
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidThemeBridge");
        WindowInsetsControllerCompat bars =
                new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        for (boolean dark : new boolean[]{false, true}) {
            // Called by reflection because the bridge is only reachable as Object here; the idle
            // that follows lets the UI work it queues run.
            bridge.getClass().getMethod("onThemeChanged", boolean.class).invoke(bridge, dark);
            shadowOf(Looper.getMainLooper()).idle();
            // Dark paints the status bar, navigation bar and root background black with light bar
            // icons off; light paints them white with light icons on.
            int color = dark ? Color.BLACK : Color.WHITE;
            assertEquals(color, activity.getWindow().getStatusBarColor());
            assertEquals(color, activity.getWindow().getNavigationBarColor());
            assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.rootLayout).getBackground()).getColor());
            assertEquals(!dark, bars.isAppearanceLightStatusBars());
            assertEquals(!dark, bars.isAppearanceLightNavigationBars());
        }
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, the back press goes back once in the page and the activity stays.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Without history, the same press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}

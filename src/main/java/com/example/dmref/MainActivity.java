/*
 * Hosts a single full-screen WebView that opens a start URL built from install attribution data,
 * with push messaging, in-app messaging and analytics SDKs set up around it. During onCreate the
 * window and SDKs are set up first. A background task then gathers the advertising ID and install
 * referrer and, through a one-shot guard, loads either a URL carried by the launch intent or the
 * start URL with the collected IDs as query parameters. A WebViewClient sends chat, store,
 * custom-scheme and listed-domain links out of the app, and retries main-frame failures before
 * showing a bundled error page that it leaves when the network returns. Page scripts report the
 * site's theme through a JavaScript bridge so the system bars follow it. A notification-permission
 * flow with a custom pre-prompt registers the FCM token with Customer.io once notifications are
 * allowed.
 */
package com.example.dmref;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import io.customer.messaginginapp.MessagingInAppModuleConfig;
import io.customer.messaginginapp.ModuleMessagingInApp;
import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.customer.sdk.CustomerIOConfigBuilder;
import io.customer.sdk.data.model.Region;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read later from UI callbacks, network callbacks and push handling,
     * which check it for null before use.
     */
    private WebView webView;
    private static final String PREFS_NAME = "dm_push_prefs";
    /**
     * Remembers that the pre-prompt was shown; showPushPrePermissionIfNeeded combines this flag
     * with the system rationale state to tell a permanent block from a first request.
     */
    private static final String KEY_PUSH_ASKED       = "push_pre_permission_asked";
    /**
     * Matched in onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Pending file-chooser answer from the WebView; set in onShowFileChooser and cleared after
     * exactly one onReceiveValue call, either in the launcher result or when no picker app exists.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Matched by shouldOpenExternally either exactly or as a parent domain, so a subdomain of a
     * listed entry matches while a host that only ends in the same letters without a dot does not;
     * matching links open in another app instead of the WebView.
     */
    private static final String[] EXTERNAL_DOMAINS = {
            "vk.com",
            "x.com",
            "brand-partners.example",
            "brndshop.example",
            "tg://resolve?domain=brndreserve",
            "t.me",
            "wildberries.ru",
    };

    /**
     * Holds the first-open timestamp that setAnonProfileTraitsOnce writes once and resends
     * unchanged on every launch.
     */
    private static final String KEY_FIRST_OPENED_AT = "cio_first_opened_at";
    // --- анти-дребезг загрузки стартового URL ---
    private final AtomicBoolean startLoadRequested = new AtomicBoolean(false);
    /**
     * Automatic retries used for the current failing main-frame URL; capped at 2 in
     * handleMainFrameError and reset after a clean http finish or when the network comes back.
     */
    private int mainFrameRetries = 0;
    /**
     * Last URL whose main-frame load failed; the network callback reloads it while the error page
     * is showing.
     */
    private String lastFailedUrl = null;
    /**
     * Set by handleMainFrameError and cleared at the start of each http load, so onPageFinished
     * can tell a real page from the finish event of a failed one.
     */
    private boolean mainFrameErrorHappened = false;
    /**
     * Kept so onDestroy can unregister the same callback; null when registration failed.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    // Результат выбора файлов отдаём обратно в WebView
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Without a pending WebView request there is nobody to answer, so the result is
                // dropped.
                if (filePathCallback == null) return;
                Intent data = result.getData();
                Uri[] uris = null;
                // A cancelled picker or an empty result leaves uris null, which tells the page
                // that no file was picked.
                if (result.getResultCode() == RESULT_OK && data != null) {
                    ClipData clipData = data.getClipData();
                    // Multiple selection arrives as ClipData, e.g. three picked images give a
                    // three-element array in pick order; a single pick comes only through getData.
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        uris = new Uri[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    }
                }
                // WebView accepts one answer per callback, so the field is cleared right after
                // delivery and the next chooser request starts with a fresh callback.
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and the layout so the window never draws into the display
        // cutout area; older API levels lack this attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        // These listeners only log in-app message display, dismissal and display errors.
        FirebaseInAppMessaging.getInstance().addImpressionListener(inAppMessage -> {
            Log.d("FIAM_LOG", "In-App ПОКАЗАЛСЯ на экране!");
        });
        FirebaseInAppMessaging.getInstance().addDismissListener(inAppMessage -> {
            Log.d("FIAM_LOG", "In-App ЗАКРЫТ!");
        });
        FirebaseInAppMessaging.getInstance().addDisplayErrorListener((message, reason) -> {
            Log.e("FIAM_LOG", "ОШИБКА ОТОБРАЖЕНИЯ: " + reason);
        });
        // Turns off the open transition so the splash view appears without animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // Logs the Firebase installation ID; attachAnalyticsIdsAsync requests the same ID again to
        // store it as a profile attribute.
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String firebaseId = task.getResult();
                        Log.d("FIREBASE_FID", "КОПИРУЙ ЭТОТ ID ДЛЯ КОНСОЛИ: " + firebaseId);
                    }
                });
        // Применяем узбекскую локаль до setContentView()
        applyUzLocaleIfNeeded();
        // Setting application locales through AppCompatDelegate can recreate the activity and run
        // onCreate again; on that pass the locale list is no longer empty, so
        // applyUzLocaleIfNeeded does nothing and the layout inflates with the chosen locale.
        setContentView(R.layout.activity_main);

        // Translucent flags are cleared and bar-background drawing is enabled, otherwise the solid
        // bar colors set next would not be drawn; the page later recolors them through
        // applyThemeToSystemBars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        // Light appearance off means white status and navigation icons, matching the black bars.
        WindowInsetsControllerCompat winCtrl =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (winCtrl != null) {
            winCtrl.setAppearanceLightStatusBars(false);
            winCtrl.setAppearanceLightNavigationBars(false);
        }
        FirebaseApp.initializeApp(this);

        // Kept in a field for the permission-flow analytics events logged later.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Must run before the three calls below, which reach the SDK through
        // CustomerIO.Companion.instance(); the region and the two site IDs given here decide where
        // tokens and attributes are sent.
        CustomerIO.initialize(
                new CustomerIOConfigBuilder(getApplication(),"YOUR_CIO_SITE_ID")
                        .region(Region.EU.INSTANCE)
                        .addCustomerIOModule(new ModuleMessagingPushFCM())
                        .addCustomerIOModule(new ModuleMessagingInApp(
                                new MessagingInAppModuleConfig.Builder("YOUR_CIO_INAPP_SITE_ID", Region.EU.INSTANCE).build()
                        ))
                        .build()
        );
        // заранее выставим тех. атрибуты (один раз на устройство)
        setAnonProfileTraitsOnce();
        // асинхронно привяжем GA/Firebase IDs, когда они появятся
        attachAnalyticsIdsAsync();
        // при первом запуске попробуем зарегистрировать FCM-токен
        ensureFcmTokenRegistered();

        // Keeps the status and navigation bars visible; onWindowFocusChanged repeats this whenever
        // the window regains focus.
        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }

        webView = findViewById(R.id.webView);

        // The WebView starts without focus and takes it on the first touch; returning false lets
        // the WebView still process that touch, so taps reach page inputs and the soft keyboard
        // can open.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.clearFocus();
        webView.setOnTouchListener((v, event) -> {
            if (!v.hasFocus()) {
                v.requestFocus();
            }
            return false;
        });
        // Exposed to page scripts as window.AndroidThemeBridge and called by the theme script
        // injected in onPageFinished. Bridge methods run on a WebView background thread, which is
        // why applyThemeToSystemBars posts its work to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onThemeChanged(boolean isDark) {
                applyThemeToSystemBars(isDark);
            }
        }, "AndroidThemeBridge");
        ProgressBar progressBar = findViewById(R.id.progressBar);
        View splashScreenView = findViewById(R.id.splashScreenView);
        // Scripts are required by the theme bridge and the injected style; DOM and database
        // storage let the site use its local storage APIs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Включаем настоящий масштаб (пинч и двойной тап)
        webView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport with overview mode lays the page out at its viewport width and zooms out
        // to fit; built-in zoom enables pinch while the on-screen zoom buttons stay hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Lets scripts call window.open without a user gesture, and mixed content lets https pages
        // load http subresources.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Drops the "; wv" WebView marker and any XiaoMi, MiuiBrowser or MIUI token with its
        // leading spaces, case-insensitively; e.g. "Mozilla/5.0 (Linux; Android; Model; wv)
        // AppleWebKit" becomes "Mozilla/5.0 (Linux; Android; Model) AppleWebKit", so the site
        // receives a browser-style agent.
        String currentUA = webView.getSettings().getUserAgentString();
        String browserUserAgent = currentUA
                .replace("; wv", "")
                .replaceAll("(?i)\\s*XiaoMi/[^\\s]+", "")
                .replaceAll("(?i)\\s*MiuiBrowser/[^\\s]+", "")
                .replaceAll("(?i)\\s*MIUI/[^\\s]+", "");
        webView.getSettings().setUserAgentString(browserUserAgent);
        // Cookies, including third-party ones set for other domains inside this WebView, are
        // accepted and kept.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the progress bar and splash hide; any later load below 100 shows the bar
                // again, but the splash view is never made visible again after the first completed
                // load.
                progressBar.setProgress(newProgress);

                // И заодно прячем экран заставки
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    splashScreenView.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackValue, WebChromeClient.FileChooserParams fileChooserParams) {
                // 1. Чистим старый колбэк, если он вдруг завис
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathCallbackValue;

                // 2. Создаем основной интент
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // 3. Определяем, какие файлы принимать. По умолчанию — любые.
                String fileType = "*/*";
                List<String> filterMimeTypes = new ArrayList<>();

                // Если JS передал четкие фильтры (например, accept="image/*")
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                    for (String typeString : fileChooserParams.getAcceptTypes()) {
                        if (typeString != null && typeString.contains("/")) {
                            filterMimeTypes.add(typeString);
                        }
                    }
                }
                intent.setType(fileType);
                if (!filterMimeTypes.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, filterMimeTypes.toArray(new String[0]));
                }

                // 4. Поддержка множественного выбора
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams != null && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

                // 5. Запускаем через Chooser. Если подходящих приложений нет, отработает catch и вернёт null в JS.
                try {
                    // The picked files come back through fileChooserLauncher, which answers
                    // filePathCallback; returning true tells WebView the app now owns the
                    // callback.
                    fileChooserLauncher.launch(Intent.createChooser(intent, null));
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e("WebView", "Нет приложения для выбора файлов", e);
                    filePathCallback.onReceiveValue(null); // Возвращаем null в JS
                    filePathCallback = null;
                    return false;
                }
            }
        });

        // Initialized here with debug logging and no conversion listener;
        // initAttributionAndLoadUrl then starts the SDK and reads its device ID.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, null, getApplicationContext());

        // The start URL loads asynchronously: every path reaches the WebView through runOnUiThread
        // or a main-looper timer from work begun on an executor thread, so the first load runs
        // after onCreate returns, when the WebViewClient below is already attached.
        initAttributionAndLoadUrl();
        // May open a dialog right away; the WebView keeps loading underneath it.
        showPushPrePermissionIfNeeded();
        // Registered once per activity instance and unregistered in onDestroy.
        watchNetworkForRecovery();

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Сбрасываем флаг ошибки у НАЧАЛА КАЖДОЙ загрузки страницы в WebView
                if (url != null && url.startsWith("http")) {
                    mainFrameErrorHappened = false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 1. Проверяем, успешно ли загрузился наш ОСНОВНОЙ сайт
                if (url != null && url.startsWith("http") && !mainFrameErrorHappened) {
                    // Сайт открылся. Обнуляем счетчик повторов.
                    mainFrameRetries = 0;
                }
                // about:blank never makes the view visible, so the WebView stays hidden from a
                // main-frame error through its retries until a page succeeds or the error page
                // loads.
                if (url != null && ((url.startsWith("http") && !mainFrameErrorHappened) || url.startsWith("file:///android_asset/"))) {
                    // 2. Показываем WebView для удачно загруженного сайта или локальной заглушки
                    view.setVisibility(View.VISIBLE);
                }
                // Подсадка стиля для альбомной ориентации: страховка от "прилипшего" extend-menu и проблем с overflow
                view.evaluateJavascript(
                        "javascript:(function() { if (!document.getElementById('dm-landscape-fix')) {" +
                                "    var style = document.createElement('style');" +
                                "    style.id = 'dm-landscape-fix';" +
                                "    style.innerHTML = '@media screen and (orientation: landscape) {" +
                                "        .extend-menu, .right-menu {" +
                                "            overflow: visible !important;" +
                                "            max-height: none !important;" +
                                "        }" +
                                "        /* 2. А вот начинку меню (список кнопок) ограничиваем по высоте и даем скролл */" +
                                "        .extend-menu > *, .right-menu > * {" +
                                "            max-height: 50vh !important;" +
                                "            overflow-y: auto !important;" +
                                "            -webkit-overflow-scrolling: touch !important;" +
                                "        }" +
                                "    }" +
                                "';    document.head.appendChild(style); } })();",
                        null
                );
                // Treats the page as dark unless the root element has the light-theme class,
                // reports that at once, then reports again on every class change of the root;
                // window.themeObserver stops a second observer being attached to the same
                // document.
                view.evaluateJavascript(
                        "javascript:(function() {" +
                                "    function checkAndNotify() {" +
                                "        var html = document.documentElement;" +
                                "        var isLight = html.classList.contains('light-theme');" +
                                "        var isDark = !isLight;" +
                                "        if (window.AndroidThemeBridge) {" +
                                "            window.AndroidThemeBridge.onThemeChanged(isDark);" +
                                "        }" +
                                "    }" +
                                "    checkAndNotify();" +
                                "    if (!window.themeObserver) {" +
                                "        window.themeObserver = new MutationObserver(function(mutations) {" +
                                "            mutations.forEach(function(m) {" +
                                "                if (m.attributeName === 'class') { checkAndNotify(); }" +
                                "            });" +
                                "        });" +
                                "        window.themeObserver.observe(document.documentElement, { attributes: true });" +
                                "    }" +
                                " })();",
                        null
                );
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Subresource failures such as images are ignored; only the main document leads to
                // retries and the error page.
                if (request != null && request.isForMainFrame()) {
                    handleMainFrameError(
                            view,
                            request.getUrl().toString(),
                            error.getErrorCode(),
                            String.valueOf(error.getDescription())
                    );

                }


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Older callback with no frame information. The request-based override above does
                // not call super, so its default forwarding of main-frame errors to this method
                // does not happen and one error is handled once.
                handleMainFrameError(view, failingUrl, errorCode, description);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load instead of proceeding with it.
                handler.cancel();
            }

            private boolean handleUrl(WebView view, String url) {
                // Returns true when the app has taken the link and WebView must not load it, false
                // to let WebView load it; the checks run in order: Telegram, market, other non-web
                // schemes, then the domain list.
                if (url == null) return false;

                // 1. ПЕРЕХВАТЧИК ДЛЯ ТЕЛЕГРАМА ИЗ JS-КНОПОК
                // Если ссылка ведёт на t.me или tg://, выкидываем её в ТГ в обход всех браузеров
                Uri uri = Uri.parse(url);
                String tgHost = uri.getHost();
                if ((tgHost != null && (tgHost.equals("t.me") || tgHost.endsWith(".t.me"))) || url.startsWith("tg://")) {
                    try {
                        Intent tgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        tgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tgIntent);
                        return true; // Успешно открыли в ТГ, дальше не идем
                    } catch (Exception e) {
                        Log.e("WebView", "Telegram не установлен");
                        // Если ТГ нет в телефоне, просто даем WebView продолжить работу с t.me
                    }
                }

                // 2. ПЕРЕХВАТЧИК market://
                String scheme = uri.getScheme();

                // Always reports handled: without a store app, a market link carrying id=com.foo
                // loads the store's web details page for com.foo in the WebView, and a link
                // without an id loads nothing.
                if ("market".equalsIgnoreCase(scheme)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        String appId = uri.getQueryParameter("id");
                        if (appId != null) {
                            view.loadUrl("https://play.google.com/store/apps/details?id=" + appId);
                        }
                    }
                    return true;
                }

                // 3. ГЛУБОКИЕ ЛИНКИ ДЛЯ НЕ-ВЕБ СХЕМ
                if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // If no activity handles it, the browser_fallback_url extra decoded from
                        // the same intent URI is loaded in the WebView; without that extra the
                        // link does nothing.
                        try {
                            Intent fallbackIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            String fallbackUrl = fallbackIntent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl);
                            }
                        } catch (Exception ignored) {}
                    }
                    // Reported as handled even after a failed launch, so WebView never tries to
                    // load the custom scheme itself.
                    return true;
                }

                // 4. ДОМЕННЫЙ ФИЛЬТР (VK, X и др.)
                if (shouldOpenExternally(uri.getHost(), scheme)) {
                    openInBrowser(uri);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads share handleUrl, so older and newer WebView versions route links
                // the same way.
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    return handleUrl(view, request.getUrl().toString());
                }
                return false;
            }

            private boolean handleUrlOverride(Uri uri) {
                if (shouldOpenExternally(uri.getHost(), uri.getScheme())) {
                    openInBrowser(uri);
                    return true;
                }
                return false;
            }

            // A tg scheme always goes outside. Any host containing the excluded sign-in host stays
            // inside even though its parent domain is listed; otherwise the lowercased host must
            // equal a listed entry or end with a dot followed by it.
            private boolean shouldOpenExternally(String host, String scheme) {
                if (scheme != null && scheme.equalsIgnoreCase("tg")) return true;
                if (host == null) return false;
                String h = host.toLowerCase();
                if (h.contains("id.vk.com")) {
                    Log.d("WebView", "Авторизация ВК: оставляем внутри");
                    return false;
                }
                for (String domain : EXTERNAL_DOMAINS) {
                    if (h.equals(domain) || h.endsWith("." + domain)) {
                        return true;
                    }
                }
                return false;
            }

            private void openInBrowser(Uri uri) {
                try {
                    // Started from the activity context, so no new-task flag is needed; if no app
                    // can open the link the error is only printed, and because the caller still
                    // returns true the WebView does not load it either.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        webView.setWebViewClient(webViewClient);


        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when there is
                // no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // The subscription result is only logged; a failure is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic("weather")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Subscribed";
                        if (!task.isSuccessful()) {
                            msg = "Subscribe failed";
                        }
                        Log.d("FCM", msg);
                    }
                });

        View rootLayout   = findViewById(R.id.rootLayout);

        // The black root shows through the WebView margins set below; applyThemeToSystemBars later
        // recolors it together with the bars.
        if (rootLayout != null && webView != null) {
            rootLayout.setBackgroundColor(Color.BLACK);

            // Clears any offset and bottom margin before insets are applied; the cast requires the
            // WebView's layout params to support margins.
            webView.setTranslationY(0);
            ViewGroup.MarginLayoutParams webLp =
                    (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            webLp.bottomMargin = 0;
            webView.setLayoutParams(webLp);

            // The WebView gets margins equal to the system bar and cutout insets, e.g. insets of
            // 80 px top and 130 px bottom give margins of 80 and 130, so content never sits under
            // the bars; insets are returned unconsumed so other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insetsCompat) -> {
                Insets insets = insetsCompat.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout()
                );

                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                lp.leftMargin   = insets.left;
                lp.topMargin    = insets.top;
                lp.rightMargin  = insets.right;
                lp.bottomMargin = insets.bottom;
                webView.setLayoutParams(lp);

                return insetsCompat;
            });

            // Forces a first insets pass so the margins are set without waiting for a later layout
            // change.
            ViewCompat.requestApplyInsets(rootLayout);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets Firebase in-app messages display whenever the activity resumes.
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
    }

    /**
     * Обрабатывает ошибку главного фрейма:
     * прячет WebView и пытается несколько раз переподключить загрузку,
     * и только потом показывает локальную страницу-заглушку.
     */
    private void handleMainFrameError(WebView view, String failedUrl, int errorCode, String description) {
        Log.e("WEBVIEW_ERR", "code=" + errorCode + " desc=" + description + " url=" + failedUrl);

        if (failedUrl == null) return;
        // Failures of the bundled error page itself return here, so they cannot loop into another
        // retry.
        if (failedUrl.startsWith("file:///android_asset/")) return; // не реагируем на саму заглушку

        mainFrameErrorHappened = true;

        // Remembered for watchNetworkForRecovery, which reloads it once the network returns.
        lastFailedUrl = failedUrl;
        view.setVisibility(View.INVISIBLE);

        // Пытаемся переподключиться несколько раз (но только если сеть вообще есть на уровне системы)
        if (mainFrameRetries < 2 && isNetworkAvailable()) {
            mainFrameRetries++;
            Log.w("WEBVIEW_ERR", "Повтор #" + mainFrameRetries);
            // Clears the failed document before the delayed reload of the same URL.
            view.loadUrl("about:blank");
            view.postDelayed(() -> view.loadUrl(failedUrl), 1500L * mainFrameRetries);
            return;
        }

        // Все повторы исчерпаны или реально нет сети — показываем заглушку
        view.loadUrl("about:blank");
        // Clears the failed document first; getErrorPageUrl picks the language variant of the
        // error page.
        view.loadUrl(getErrorPageUrl());
    }

    /**
     * Тихо следит за восстановлением сети и возвращает юзера на URL,
     * на котором он был, но только если это происходит с заглушки.
     */
    private void watchNetworkForRecovery() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            // The field is assigned inside the call so it holds the callback before registration;
            // on failure it is reset to null so onDestroy never unregisters a callback that was
            // not registered.
            cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    // Network callbacks arrive off the UI thread, so WebView access is posted to
                    // it.
                    runOnUiThread(() -> {
                        if (webView == null) return;
                        String current = webView.getUrl();
                        // Acts only while either error page variant is showing, matched by prefix,
                        // so a user on a normal page is never reloaded; retries are reset so the
                        // reloaded URL again gets two automatic retries.
                        if (current != null && current.startsWith("file:///android_asset/error.html") && lastFailedUrl != null) {
                            Log.d("NETWORK", "Сеть появилась — уходим с заглушки");
                            mainFrameRetries = 0;
                            webView.loadUrl(lastFailedUrl);
                        }
                    });
                }
            });
        } catch (Exception e) {
            networkCallback = null;
            Log.e("NETWORK", "Не удалось подписаться на сеть", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the callback from watchNetworkForRecovery so it stops calling into this
        // activity once it is destroyed.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroy();
    }

    private void initAttributionAndLoadUrl() {
        // 1. Уникальный ID установки
        SharedPreferences prefs = getSharedPreferences("dm_attribution_prefs", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).apply();
        }

        // Инициализация AppsFlyer
        AppsFlyerLib af = AppsFlyerLib.getInstance();
        af.setCustomerUserId(installId);
        af.start(getApplicationContext());
        // Read synchronously on the main thread and later sent as sub1; an empty value leaves sub1
        // out.
        appsFlyerId = af.getAppsFlyerUID(getApplicationContext());

        // Запрашиваем GAID в фоновом потоке
        final String currentInstallId = installId;
        // getAdvertisingIdInfo blocks, so it runs on a one-shot executor thread; the referrer
        // lookup starts from that same thread only after the GAID attempt, so gaid is already set
        // or left empty when the URL is built.
        ExecutorService gaidExecutor = Executors.newSingleThreadExecutor();
        gaidExecutor.execute(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // With ad tracking limited, gaid stays empty and sub2 is left out.
                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                    gaid = adInfo.getId();
                    Log.d("GAID_CHECK", "НАСТОЯЩИЙ GAID ЭМУЛЯТОРА: " + gaid);
                } else {
                    Log.w("GAID_CHECK", "GAID пустой или выключен отслеживание");
                }
            } catch (Exception e) {
                Log.e("GAID_ERROR", "Не удалось получить GAID: " + e.getMessage());
            }
            // 2. Запускаем поиск Install Referrer
            fetchReferrerAndOpenWebView(currentInstallId);
        });
        // The thread stops once the queued task finishes; nothing more can be submitted.
        gaidExecutor.shutdown(); // поток завершится, доделав задачу
    }

    private void fetchReferrerAndOpenWebView(String installId) {
        SharedPreferences prefs = getSharedPreferences("dm_attribution_prefs", Context.MODE_PRIVATE);

        // 1. Проверяем, может реферрер уже сохранили раньше
        String savedReferrer = prefs.getString("install_referrer_raw", null);
        // Only a non-empty referrer is ever saved, so a launch whose earlier lookup came back
        // empty or timed out asks the service again.
        if (savedReferrer != null) {
            buildFinalUrlAndLoad(installId, savedReferrer);
            return; // Если данные уже есть, просто загружаем и выходим!
        }

        // 2. Если же мы тут впервые — ставим предохранитель на 2.5 секунды!
        final android.os.Handler timeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Fires if the referrer service has not answered within 2500 ms and builds the URL with an
        // empty referrer; both this timer and the service callback can reach buildFinalUrlAndLoad,
        // whose one-shot guard lets only the first through.
        final Runnable timeoutRunnable = () -> {
            Log.w("REFERRER", "Referrer timeout — открываем WebView");
            buildFinalUrlAndLoad(installId, "");
        };
        timeoutHandler.postDelayed(timeoutRunnable, 2500);

        try {
            final com.android.installreferrer.api.InstallReferrerClient client = com.android.installreferrer.api.InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // When the timer already fired, the referrer read below is still saved for the
                    // next launch, but the URL already loading does not change.
                    timeoutHandler.removeCallbacks(timeoutRunnable); // Ответили вовремя, предохранитель снимаем!
                    String referrer = "";
                    if (responseCode == com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            com.android.installreferrer.api.ReferrerDetails response = client.getInstallReferrer();
                            referrer = response.getInstallReferrer();

                            // 3. ЕСЛИ ПОЙМАЛИ ЧТО-ТО ДЕЛЬНОЕ — СОХРАНЯЕМ В ПАМЯТЬ НАВСЕГДА!
                            if (referrer != null && !referrer.isEmpty()) {
                                prefs.edit().putString("install_referrer_raw", referrer).apply();
                            }
                        } catch (Exception e) {
                            Log.e("REFERRER", "Ошибка чтения Referrer: " + e.getMessage());
                        } finally {
                            // The connection is closed on every path, including read failures,
                            // where referrer stays empty.
                            client.endConnection();
                        }
                    } else {
                        client.endConnection();
                    }
                    // Reached for every response code; any code other than OK builds the URL
                    // without referrer parameters.
                    buildFinalUrlAndLoad(installId, referrer);
                }
                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // GMS отвалился. Ничего не делаем: если onInstallReferrerSetupFinished
                    // не отработает, сработает таймер безопасности
                }
            });
        } catch (Exception e) {
            timeoutHandler.removeCallbacks(timeoutRunnable); // Если упали при создании, тоже гасим предохранитель
            // Building the client or connecting threw synchronously, so the URL is built at once
            // without a referrer.
            buildFinalUrlAndLoad(installId, "");
        }
    }

    private void buildFinalUrlAndLoad(String installId, String referrerRaw) {
        // Анти-дребезг: таймер и колбэк GMS не смогут запустить сборку URL дважды
        if (!startLoadRequested.compareAndSet(false, true)) {
            Log.d("WEBVIEW_URL", "Стартовый URL уже грузится — повторный вызов пропущен");
            return;
        }

        runOnUiThread(() -> {
            // A launch intent carrying one of our own URLs loads that URL instead of the start
            // URL; a foreign URL is opened outside and the start URL still loads. getIntent
            // returns the latest intent, since onNewIntent calls setIntent.
            if (checkAndLoadPushUrl(getIntent())) {
                return;
            }
            executeUrlLoading(installId, referrerRaw);
        });
    }

    private void executeUrlLoading(String installId, String referrerRaw) {
        // Parameters below are appended after those already in the base URL's query.
        String baseUrl = "https://brandsite-apk.example/NJ7NNZcN?sub7=seo";

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();

        // Наши базовые параметры
        if (appsFlyerId != null && !appsFlyerId.isEmpty()) uriBuilder.appendQueryParameter("sub1", appsFlyerId);
        if (gaid != null && !gaid.isEmpty()) uriBuilder.appendQueryParameter("sub2", gaid);
        uriBuilder.appendQueryParameter("sub3", installId);
        // sub4 — версия приложения, sub5 — версия Android
        String appVersion = "unknown";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        uriBuilder.appendQueryParameter("sub4", appVersion);
        uriBuilder.appendQueryParameter("sub5", Build.VERSION.RELEASE);


        // 3. Динамическая приклейка параметров реферрера
        if (referrerRaw != null && !referrerRaw.isEmpty()) {
            try {
                // Парсим сырую строку через фейковый адрес, чтобы Android сам распотрошил параметры.
                Uri referrerUri = Uri.parse("https://local/?" + referrerRaw);

                // Проходим по ВСЕМ параметрам и цепляем их к нашему билдеру.
                // Ключи и значения подхватятся в декодированном виде.
                for (String parameterName : referrerUri.getQueryParameterNames()) {
                    for (String valueStr : referrerUri.getQueryParameters(parameterName)) {
                        uriBuilder.appendQueryParameter(parameterName, valueStr);
                    }
                }
            } catch (Exception e) {
                Log.e("REFERRER", "Ошибка приклейки параметров реферрера: " + e.getMessage());
            }
        }

        // Собираем финальную ссылку. Android сам закодирует спецсимволы через %.
        String finalUrl = uriBuilder.build().toString();
        Log.d("WEBVIEW_URL", "Загружаем полный URL в Кейтаро: " + finalUrl);
        // Runs on the UI thread, since buildFinalUrlAndLoad posts this work there.
        webView.loadUrl(finalUrl);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, e.g. after a dialog closes, shows the bars again in case they were
        // hidden meanwhile.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController =
                    ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
            }
        }
    }
    /**
     * Главная точка запуска запроса разрешения на уведомления.
     *
     * Для Android 13+ идём по ветке с pre-permission диалогом
     * (или ведём в настройки, если пуши заблокированы навсегда).
     * Для Android < 13 запрос POST_NOTIFICATIONS не нужен — сразу идём в FCM-токен.
     */
    private void showPushPrePermissionIfNeeded() {
        // Для Android < 13 runtime-разрешение не нужно, сразу регистрируем токен
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d("PUSH", "Android < 13 — пуши разрешены по умолчанию, запрашиваем токен");
            ensureFcmTokenRegistered();
            return;
        }

        // Уведомления уже разрешены
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("PUSH", "POST_NOTIFICATIONS уже разрешён");
            ensureFcmTokenRegistered();
            return;
        }

        boolean alreadyAsked = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_PUSH_ASKED, false);
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.POST_NOTIFICATIONS);

        // Если уже спросили раньше и кнопка "Don't ask again" — не диалог, а ведём в настройки
        if (alreadyAsked && !showRationale) {
            Log.d("PUSH", "Юзер заблокировал пуши навсегда, предлагаем Настройки");
            showGoToSettingsDialog();
            return;
        }
        // первый запрос / пользователь просто закрыл — показываем pre-permission диалог
        showPrePermissionDialog();
    }

    /**
     * Наш кастомный экран-обоснование перед системным запросом.
     * Системное окно выскочит ТОЛЬКО если user нажмёт кнопку тут.
     */
    private void showPrePermissionDialog() {
        // Logged each time the pre-prompt appears, not once per install.
        firebaseAnalytics.logEvent("push_preprompt_shown", null);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
        dialog.setContentView(R.layout.dialog_push_custom);
        // Only btn_allow gets a listener here and back cannot cancel the dialog, so leaving it
        // always goes through the system request.
        dialog.setCancelable(false); // в лоб не закроется — только через кнопку

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Full-screen size with a transparent window background lets the custom layout draw
            // its own backdrop.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.findViewById(R.id.btn_allow).setOnClickListener(v -> {
            firebaseAnalytics.logEvent("push_preprompt_accepted", null);
            // Saved before the system request, so the flag holds even if that request is
            // dismissed.
            savePrePermissionAsked();
            requestNotificationPermission();
            dialog.dismiss();
        });

        dialog.show();
    }

    // Диалог с переходом в системные настройки уведомлений
    private void showGoToSettingsDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.push_settings_title))
                .setMessage(getString(R.string.push_settings_message))
                .setPositiveButton(getString(R.string.push_settings_open), (dialog, which) -> {
                    // Opens this app's notification settings page; the result is not observed, so
                    // a newly allowed permission is picked up on a later onCreate.
                    Intent goSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    goSettings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(goSettings);
                })
                .setNegativeButton(getString(R.string.push_settings_later), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Реальный системный запрос POST_NOTIFICATIONS. Вызывается после клика
     * на кнопку в кастомном диалоге. На Android < 13 — тихо пропускаем.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The answer arrives in onRequestPermissionsResult under
            // NOTIFICATION_PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE
            );
        }
    }

    /**
     * Колбэк результата системного запроса.
     * Если разрешение получено — регистрируем FCM-токен,
     * иначе — просто логируем отказ.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grant array, which the system delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                firebaseAnalytics.logEvent("push_system_granted", null);
                Log.d("PUSH", "✅ POST_NOTIFICATIONS разрешён — регистрируем токен");
                ensureFcmTokenRegistered();
            } else {
                firebaseAnalytics.logEvent("push_system_denied", null);
                Log.d("PUSH", "❌ POST_NOTIFICATIONS отклонён");
            }
        }
    }

    /**
     * Получает текущий FCM-токен и регистрирует его в CustomerIO.
     */
    private void ensureFcmTokenRegistered() {
        // Asynchronous, registering the token with Customer.io on success; it can run twice in one
        // onCreate, directly and through showPushPrePermissionIfNeeded, each time registering the
        // current token again.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("PUSH", "Не удалось получить FCM-токен", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.d("PUSH", "FCM-токен получен: " + token);
                    try {
                        // Any SDK exception is logged so a registration problem does not crash the
                        // app.
                        CustomerIO.Companion.instance().registerDeviceToken(token);
                        Log.d("PUSH", "✅ Токен зарегистрирован в Customer.io");
                    } catch (Exception e) {
                        Log.e("PUSH", "❌ Ошибка регистрации токена в CIO", e);
                    }
                });
    }

    private void setAnonProfileTraitsOnce() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String firstOpenedAt = prefs.getString(KEY_FIRST_OPENED_AT, null);
        if (firstOpenedAt == null) {
            // Locale.US keeps ASCII digits whatever the device language, and the literal 'Z' is
            // correct only because the formatter's zone is set to UTC.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            firstOpenedAt = iso.format(new Date());
            prefs.edit().putString(KEY_FIRST_OPENED_AT, firstOpenedAt).apply();
        }

        // Sent on every launch, with the first-open time read from preferences so it stays fixed
        // after the first run.
        Map<String, Object> traits = new HashMap<>();
        traits.put("platform", "android");
        traits.put("first_opened_at", firstOpenedAt);

        setCioProfileAttributesSafe(traits);
    }

    /** Поля для хранения ID аналитики */
    private String appsFlyerId = "";
    private String gaid = "";
    private void attachAnalyticsIdsAsync() {
        try {
            // Each lookup sends its own single-attribute update when it succeeds; a failed task is
            // ignored, and the catch blocks only cover exceptions thrown while starting the
            // request.
            firebaseAnalytics.getAppInstanceId()
                    .addOnSuccessListener(appInstanceId -> {
                        if (appInstanceId == null) return;
                        Map<String, Object> traits = new HashMap<>();
                        traits.put("ga_app_instance_id", appInstanceId);
                        setCioProfileAttributesSafe(traits);
                    });
        } catch (Throwable t) {
            Log.e("CIO", "getAppInstanceId failed", t);
        }
        try {

            FirebaseInstallations.getInstance().getId()
                    .addOnSuccessListener(fid -> {
                        if (fid == null) return;
                        Map<String, Object> traits = new HashMap<>();
                        traits.put("firebase_installation_id", fid);
                        setCioProfileAttributesSafe(traits);
                    });
        } catch (Throwable t) {

            Log.e("CIO", "FirebaseInstallations.getId failed", t);
        }
    }

    private void setCioProfileAttributesSafe(Map<String, Object> traits) {
        try {
            // Catches Throwable, so any SDK error here is logged instead of crashing the caller.
            CustomerIO.Companion.instance().setProfileAttributes(traits);
        } catch (Throwable t) {
            Log.e("CIO", "profileAttributes failed", t);
        }
    }

    /**
     * Помечает, что pre-permission диалог уже показывался.
     * Нужен для showPushPrePermissionIfNeeded() — чтобы понять, блокирует ли юзер пуши навсегда.
     */
    private void savePrePermissionAsked() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putBoolean(KEY_PUSH_ASKED, true).apply();
    }

    /**
     * Старый метод, оставлен только для совместимости.
     *
     * @deprecated Используй showPushPrePermissionIfNeeded().
     */
    @Deprecated
    private void requestPermissionsWithNotificationPermission() {
        Log.w("PUSH", "⚠️ requestPermissionsWithNotificationPermission() — DEPRECATED, " +
                "используй showPushPrePermissionIfNeeded()");
        showPushPrePermissionIfNeeded();
    }

    // Простая проверка "мы в Узбекистане или нет" через SIM, сеть и локаль.
    private boolean isUserInUzbekistan() {
        // SIM and network country ISO codes are compared ignoring case, so a device with a foreign
        // SIM but registered on a network reporting "uz" still returns true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simCountry = telephonyManager.getSimCountryIso();
            String networkCountry = telephonyManager.getNetworkCountryIso();
            if ("uz".equalsIgnoreCase(simCountry) || "uz".equalsIgnoreCase(networkCountry)) {
                return true;
            }
        }
        // Запасной вариант: если сим-карты нет (например, юзер без SIM или сеть не видна),
        // читаем страну, которую ОС определила по региону системной локали девайса.
        return "UZ".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    // Включаем узбекскую локаль внутри приложения, если локаль приложения
    // ещё не задана и девайс на деле в Узбекистане.
    private void applyUzLocaleIfNeeded() {
        LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
        // An empty list means the app follows the system language; a locale already chosen for the
        // app is never overridden.
        if (current.isEmpty() && isUserInUzbekistan()) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("uz-UZ"));
            Log.d("LOCALE", "Установлена узбекская локаль (uz-UZ)");
        }
    }

    // Узбек? тогда заглушка с lang=uz, все остальные — без параметра
    private String getErrorPageUrl() {
        // Uses the default locale's country: a device region of UZ gives the error page with
        // lang=uz, any other region the plain page.
        if ("UZ".equalsIgnoreCase(Locale.getDefault().getCountry())) {
            return "file:///android_asset/error.html?lang=uz";
        }
        return "file:///android_asset/error.html";
    }

    // Проверяем, есть ли у активной сети выход в интернет на уровне системы
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the network is assumed present, which lets
        // handleMainFrameError retry; the INTERNET capability only means the network claims
        // internet access, not that it was validated.
        if (cm == null) return true;
        android.net.Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Проверяет Intent на пуш-URL и открывает его.
     * Возвращает true, если ссылка наша (она грузится в WebView),
     * и false, если ссылки нет или она внешняя.
     */
    private boolean checkAndLoadPushUrl(Intent intent) {
        // The url extra takes priority over the intent's data URI.
        if (intent == null) return false;
        String pushUrl = null;

        if (intent.getExtras() != null) {
            pushUrl = intent.getExtras().getString("url");
        }
        if (pushUrl == null && intent.getData() != null) {
            pushUrl = intent.getData().toString();
        }

        if (pushUrl != null && !pushUrl.isEmpty()) {
            // Умный фильтр: проверяем, наша ли это ссылка
            boolean isOurApp = isOurHost(pushUrl);

            final String finalPushUrl = pushUrl;
            // Called from the UI-thread runnable in buildFinalUrlAndLoad, so runOnUiThread runs
            // this at once.
            runOnUiThread(() -> {
                if (webView != null) {
                    if (isOurApp) {
                        Log.d("PUSH_CLICK", "Это НАШ URL, открываем ВНУТРИ WebView: " + finalPushUrl);
                        webView.loadUrl(finalPushUrl);
                    } else {
                        // If no app can open the foreign URL, it falls back to loading in the
                        // WebView.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalPushUrl));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browserIntent);
                            Log.d("PUSH_CLICK", "Это ВНЕШНИЙ URL, выкинули в браузер/прила: " + finalPushUrl);
                        } catch (Exception e) {
                            Log.e("PUSH_ERROR", "Не смогли открыть внешне, фолбэк в WebView: " + finalPushUrl);
                            webView.loadUrl(finalPushUrl);
                        }
                    }
                }
            });

            // Если ссылка левая — возвращаем false, чтобы основной код спокойно открыл главную
            return isOurApp;
        }
        // Если вообще нет ссылки в интенте — тоже возвращаем false, пусть грузится главная!
        return false;
    }

    // Наша ссылка — та, у которой бренд в хосте, а не где-то в пути или параметрах
    private static boolean isOurHost(String url) {
        // Brand fragments count only inside the host: a host with brandsite in a subdomain label
        // passes, while a URL with brandsite only in its path does not; a URL without a host never
        // passes.
        String host = Uri.parse(url).getHost();
        return host != null && (host.contains("brandsite") || host.contains("brnd"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this intent, so a start load still pending in
        // buildFinalUrlAndLoad will see this push URL.
        setIntent(intent);

        Log.d("PUSH_DEAD_CHECK", "=== КЛИК ПО ПУШУ ЗАФИКСИРОВАН ===");
        if (intent == null) {
            Log.d("PUSH_DEAD_CHECK", "Интент пришел NULL!");
            return;
        }

        Log.d("PUSH_DEAD_CHECK", "Action: " + intent.getAction());
        Log.d("PUSH_DEAD_CHECK", "Data URI: " + intent.getData());

        // Every extra is logged to help trace what a push delivered.
        if (intent.getExtras() != null) {
            Log.d("PUSH_DEAD_CHECK", "Extras найдены! Количество ключей: " + intent.getExtras().size());
            for (String key : intent.getExtras().keySet()) {
                Log.d("PUSH_DEBUG", "Внутри пуша есть ключ: [" + key + "] = " + intent.getExtras().get(key));
            }
        } else {
            Log.d("PUSH_DEAD_CHECK", "Extras ПОЛНЫЙ NULL! Сюда ничего не передали.");
        }

        String pushUrl = null;

        if (intent.getExtras() != null) {
            pushUrl = intent.getExtras().getString("url");
        }

        if (pushUrl == null && intent.getData() != null) {
            pushUrl = intent.getData().toString();
        }

        // A foreign URL here is only opened outside; unlike checkAndLoadPushUrl, a failed launch
        // is logged and nothing loads in the WebView.
        if (pushUrl != null && !pushUrl.isEmpty()) {
            Log.d("PUSH_CLICK", "Успешно достали URL: " + pushUrl);
            final String finalPushUrl = pushUrl;
            runOnUiThread(() -> {
                if (webView != null) {
                    // Оставляем ТОЛЬКО открытие во WebView строго для НАШИХ сайтов
                    if (isOurHost(finalPushUrl)) {
                        Log.d("PUSH_CLICK", "Приля в фоне. Наш URL — льем ВНУТРИ WebView: " + finalPushUrl);
                        webView.loadUrl(finalPushUrl);
                    } else {
                        // 2. ЕСЛИ ЭТО НЕ НАШ САЙТ («левый» урл) — выкидываем в браузер или приложение
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalPushUrl));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browserIntent);
                            Log.d("PUSH_CLICK", "Приля в фоне. Внешний URL — выкинули наружу: " + finalPushUrl);
                        } catch (Exception e) {
                            Log.e("PUSH_ERROR", "Ошибка внешнего открытия ссылки: " + finalPushUrl);
                        }
                    }
                }
            });
            return; // ссылка уже разведена, второй раз её не открываем
        }
        // Проверяем, прилетел ли интент вообще
        if (intent == null) return;

        if (intent.getExtras() != null) {
            // ВЫВОДИМ ВСЁ, ЧТО ЕСТЬ В ПУШЕ, БЕЗ ИСКЛЮЧЕНИЙ
            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys) {
                Log.d("PUSH_DEBUG", "Ключ в пуше: " + key + " = " + intent.getExtras().get(key));
            }
            pushUrl = intent.getExtras().getString("url");
        }

        if (pushUrl == null && intent.getData() != null) {
            pushUrl = intent.getData().toString();
        }

        if (pushUrl != null && !pushUrl.isEmpty()) {
            Log.d("PUSH_CLICK", "Успешно достали URL: " + pushUrl);
            final String finalPushUrl = pushUrl;
            runOnUiThread(() -> {
                if (webView != null) {
                    // 1. Если это ссылка на Телеграм — выкидываем в приложение
                    if (finalPushUrl.startsWith("tg://") || finalPushUrl.contains("t.me")) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalPushUrl));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browserIntent);
                            Log.d("PUSH_CLICK", "Успешно выкинули интент напрямую в приложение Telegram");
                        } catch (Exception e) {
                            Log.e("PUSH_ERROR", "Не смогли открыть ТГ-клиент, фолбэк в WebView: " + finalPushUrl);
                            webView.loadUrl(finalPushUrl);
                        }
                    }
                    // 2. Если это обычная веб-ссылка (http или https) — просто грузим её в WebView
                    else if (finalPushUrl.startsWith("http://") || finalPushUrl.startsWith("https://")) {
                        webView.loadUrl(finalPushUrl);
                    }
                    // 3. Во всех остальных кейсах (другие схемы запуска приложений) — пихаем наружу в систему Андроид
                    else {
                        try {
                            Intent customSchemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalPushUrl));
                            customSchemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(customSchemeIntent);
                        } catch (Exception e) {
                            Log.e("PUSH_ERROR", "Не смогли открыть приложение для схемы: " + finalPushUrl);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called from the page through AndroidThemeBridge on a background thread; all window and view
     * changes are posted to the UI thread.
     */
    private void applyThemeToSystemBars(boolean isDark) {
        runOnUiThread(() -> {
            // 1. Узнаем тему: в Дарке бары сплошные Черные, в Лайте — Белые

            int barColor = isDark ? Color.BLACK : Color.WHITE;

            // 2. Красим системные бары сплошняком
            getWindow().setStatusBarColor(barColor);
            getWindow().setNavigationBarColor(barColor);

            // 3. Красим корневой лейаут в синхрон, чтобы даже при анимациях закрашивания шторки не было
            View rootLayout = findViewById(R.id.rootLayout);
            if (rootLayout != null) {
                // The root behind the WebView margins takes the same color, so the inset strips
                // look like part of the bars.
                rootLayout.setBackgroundColor(barColor);
            }

            // 4. Красим текст с иконками на статусбаре (В Лайте черный, в Дарке белый)
            WindowInsetsControllerCompat windowInsetsController =
                    ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (windowInsetsController != null) {
                // Light appearance draws dark icons, so a light page gets dark icons on white bars
                // and a dark page white icons on black bars.
                windowInsetsController.setAppearanceLightStatusBars(!isDark);
                windowInsetsController.setAppearanceLightNavigationBars(!isDark);
            }
        });
    }
}

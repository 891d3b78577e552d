/*
 * Robolectric test that starts the app through AppHost and checks its first screen: splash view
 * and progress bar visible, black status bar, navigation bar and root background, and a WebView
 * with JavaScript, DOM storage and pinch zoom but no on-screen zoom buttons, with cookies
 * accepted. It then feeds system-bar insets to the root view and expects them as WebView margins.
 * Last it checks the CustomerIO stub's setup log and that the WebView's URL starts with the
 * expected address and query.
 */
package com.example.dmref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSplashOverASetUpWebViewInBlackBars() throws Exception {
        MainActivity activity = AppHost.start().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashScreenView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        View root = activity.findViewById(R.id.rootLayout);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());

        WebView webView = activity.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // A top bar of 24 px and a bottom bar of 48 px must come back as exactly those WebView
        // margins, so the page is laid out between the bars.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(24, margins.topMargin);
        assertEquals(48, margins.bottomMargin);

        // Matches the line CustomerIO.initialize logs; the region prints as "eu" because
        // Region.toString returns its code.
        assertTrue(AppHost.logged("CustomerIO", "initialized: site YOUR_CIO_SITE_ID, region eu"));
        assertTrue(AppHost.awaitUrl(activity).startsWith("https://brandsite-apk.example/NJ7NNZcN?sub7=seo&sub1="));
    }
}

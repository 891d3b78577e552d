/*
 * Runs one full start of MainActivity through AppHost and prints what a user would see: the first
 * loaded URL, the WebView's user agent, each root child's visibility, the text of any showing
 * dialog and the first activity launched outside. It asserts nothing, so it fails only when
 * start-up or one of these lookups throws.
 */
package com.example.dmref;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The app's start here: runs MainActivity under Robolectric and prints what the screen shows. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends app and SDK log lines to standard output next to the printed summary.
        ShadowLog.stream = System.out;
        MainActivity activity = AppHost.start().get();
        String url = AppHost.awaitUrl(activity);
        System.out.println("WebView loaded: " + url);
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        ViewGroup root = activity.findViewById(R.id.rootLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Every direct child of rootLayout needs an id from resources, since
            // getResourceEntryName throws Resources.NotFoundException for a child without one.
            System.out.println("View " + activity.getResources().getResourceEntryName(child.getId()) + ": "
                    + (child.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + describe(dialog.getWindow().getDecorView()));
        }
        // peek leaves the intent queued and gives null when nothing was started.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Started outside: " + started);
    }

    /**
     * Collects TextView texts depth-first in child order, each in brackets: a title TextView
     * reading A followed by a Button reading B gives [A][B], and a tree with no text gives an
     * empty string.
     */
    private static String describe(View view) {
        if (view instanceof android.widget.TextView) {
            return "[" + ((android.widget.TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

/*
 * A runnable start rather than an assertion test. It launches MainActivity against the server at
 * SERVER_URL, waits for the welcome view to go, then prints the push app key, the views'
 * visibility, the last loaded URL and the visible texts of any dialog that is showing. It does not
 * extend AppTest, so no mock server is started here.
 */
package com.synera.gamepo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.engagelab.privates.core.api.MTCorePrivatesApi;
import com.mc777.id.lucky.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start (README): runs MainActivity against the server at server.url and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View welcome = activity.findViewById(R.id.msw_welcome);
        // Uses AppTest.await to pump the main looper, so the run fails with "timed out" if the
        // welcome view has not gone within 10 seconds.
        AppTest.await(() -> welcome.getVisibility() == View.GONE);
        // The extra half second and idle let late UI work, such as a dialog shown after loading,
        // be posted and run before anything is printed.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("push app key: " + MTCorePrivatesApi.appKey);
        System.out.println("welcome view: " + (welcome.getVisibility() == View.VISIBLE ? "visible" : "gone"));
        System.out.println("web view: " + (activity.findViewById(R.id.msw_view).getVisibility() == View.VISIBLE ? "visible" : "gone")
                + ", loaded " + shadowOf(SmartWebView.webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder text = new StringBuilder();
            collectText(dialog.getWindow().getDecorView(), text);
            System.out.println("dialog:" + text);
        }
    }

    /**
     * Depth-first walk in view order: each visible TextView adds " [text]". Only the TextView
     * itself is checked for visibility, so children of hidden groups are still visited.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

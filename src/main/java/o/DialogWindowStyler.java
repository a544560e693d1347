/*
 * Makes the window draw its own system-bar backgrounds and sets the status bar to transparent, so
 * the window's content shows behind it.
 */
package o;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/** Lets the update dialog's dimmed window reach under a transparent status bar. */
public final class DialogWindowStyler {

    public static void apply(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}

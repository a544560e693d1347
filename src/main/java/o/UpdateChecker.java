/*
 * Keeps the context exactly as passed in, not the application context.
 */
package o;

import android.content.Context;

/** Holds the context that the update download is set up with. */
public class UpdateChecker {

    public final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }
}

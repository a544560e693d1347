/*
 * Writes the current time in milliseconds under android_rate_remind_interval, giving the remind
 * interval a new starting point; no other key changes.
 */
package o;

import android.content.Context;
import android.content.DialogInterface;

/** Later: the remind interval counts from now. */
public class RateLaterListener implements DialogInterface.OnClickListener {

    private final Context context;

    public RateLaterListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateDialogManager.getPreferences(context).edit().putLong("android_rate_remind_interval", System.currentTimeMillis()).apply();
    }
}

/*
 * Holds the prompt's thresholds as plain fields and is the single place that opens
 * android_rate_pref_file. instance is a static slot, which the tests reset to null between runs.
 */
package o;

import android.content.Context;
import android.content.SharedPreferences;

/** The rate prompt's thresholds; its state lives in android_rate_pref_file. */
public class RateDialogManager {

    public static RateDialogManager instance;

    public final Context context;
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    public RateDialogManager(Context context) {
        // Keeps the application context rather than the caller's, so a stored manager does not
        // hold an activity.
        this.context = context.getApplicationContext();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }
}

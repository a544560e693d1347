/*
 * Turns the prompt off by writing false to android_rate_is_agree_show_dialog in the rate
 * preferences; apply writes in the background and returns at once.
 */
package o;

import android.content.Context;
import android.content.DialogInterface;

/** No: stops further prompts. */
public class RateDeclineListener implements DialogInterface.OnClickListener {

    private final Context context;

    public RateDeclineListener(Context context, int unused) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateDialogManager.getPreferences(context).edit().putBoolean("android_rate_is_agree_show_dialog", false).apply();
    }
}

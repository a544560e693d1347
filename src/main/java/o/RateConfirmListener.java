/*
 * Dialog button handler for agreeing to rate. It opens the store listing for this package, then
 * reuses RateDeclineListener to write the flag that stops the prompt.
 */
package o;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Rate: opens the app's store page and stops further prompts. */
public class RateConfirmListener implements DialogInterface.OnClickListener {

    private final Context context;

    public RateConfirmListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets the activity start from a context that need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        new RateDeclineListener(context, 0).onClick(dialog, which);
    }
}

/*
 * Starts the intent's service through Context.startForegroundService; Android then expects that
 * service to call startForeground promptly.
 */
package o;

import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceStarter {

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}

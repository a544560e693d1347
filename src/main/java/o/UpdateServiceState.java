/*
 * Process-wide static slots; each is null until a caller assigns it.
 */
package o;

import android.content.Context;

/** Hands the download configuration to VersionService. */
public final class UpdateServiceState {

    public static Context context;
    public static DownloadConfig builder;
}

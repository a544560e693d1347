/*
 * Lets page JavaScript read the device's ANDROID_ID. getAndroidId reads that secure setting
 * through the context's content resolver on every call.
 */
package o;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/** Gives the page Settings.Secure.ANDROID_ID (AndroidId). */
public class AndroidIdBridge {

    private final Context context;

    public AndroidIdBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

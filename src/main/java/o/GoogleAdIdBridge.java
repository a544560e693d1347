/*
 * Exposes the advertising id to page JavaScript. Bridge calls arrive on a WebView background
 * thread, where the blocking AdvertisingIdClient lookup made on each call is allowed.
 */
package o;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Gives the page the advertising id (GoogleAdId). */
public class GoogleAdIdBridge {

    private final Context context;

    public GoogleAdIdBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getAdId() {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}

/*
 * Receives the JsBridge callback from page script. onBlobData passes the data URL, blob URL and
 * MIME type unchanged to the activity's data-URL download handling.
 */
package o;

import android.webkit.JavascriptInterface;

import com.synera.gamepo.MainActivity;

import lib.JsBridge;

public class WebTokenBridge implements JsBridge {

    private final MainActivity activity;

    public WebTokenBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @JavascriptInterface
    public void onBlobData(String dataUrl, String url, String mimeType) {
        activity.handleDataUrlDownload(dataUrl, url, mimeType);
    }
}

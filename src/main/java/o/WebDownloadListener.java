/*
 * DownloadListener that picks a route by URL scheme. data: and blob: both end in
 * MainActivity.handleDataUrlDownload; the blob route gets there only after the page calls back.
 */
package o;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.synera.gamepo.MainActivity;
import com.synera.gamepo.SmartWebView;

/**
 * data: URLs are saved, blob: URLs are read by the page and handed back through the WebToken
 * bridge, anything else opens outside.
 */
public class WebDownloadListener implements DownloadListener {

    private final MainActivity activity;

    public WebDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (url.startsWith("data:")) {
            // The data URL is passed twice because it is both the content and its own source URL.
            activity.handleDataUrlDownload(url, url, mimeType);
        } else if (url.startsWith("blob:")) {
            // The injected script fetches the blob, reads it with FileReader into a data URL and
            // passes that, the blob URL and the MIME type to the page's WebToken interface.
            String script = "(function(){var x=new XMLHttpRequest();x.open('GET','" + url + "',true);"
                    + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                    + "r.onloadend=function(){WebToken.onBlobData(r.result,'" + url + "','" + mimeType + "');};"
                    + "r.readAsDataURL(x.response);};x.send();})();";
            // A blob: URL can only be read inside the page that made it, so script does the
            // reading; the null callback discards the script's return value.
            SmartWebView.webView.evaluateJavascript(script, null);
        } else {
            // Any other scheme, such as https, goes to an outside app through ACTION_VIEW;
            // NEW_TASK lets it start from any context.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}

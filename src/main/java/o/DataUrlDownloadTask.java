/*
 * Turns a data URL into bytes and hands them, with a guessed file name and a MIME type, to the
 * activity's saveToDownloads. It does all this work on whatever thread runs it.
 */
package o;

import android.net.Uri;
import android.util.Base64;
import android.webkit.URLUtil;

import com.synera.gamepo.MainActivity;

import java.nio.charset.StandardCharsets;

/** Decodes a data URL (base64 or plain) and saves it to Downloads under a name from the URL. */
public class DataUrlDownloadTask implements Runnable {

    private final MainActivity activity;
    private final String url;
    private final String dataUrl;

    public DataUrlDownloadTask(MainActivity activity, String url, String dataUrl, int unused) {
        this.activity = activity;
        this.url = url;
        this.dataUrl = dataUrl;
    }

    @Override
    public void run() {
        // The header is everything between "data:" and the first comma, e.g.
        // "data:text/plain;base64,SGVsbG8=" gives header "text/plain;base64" and payload
        // "SGVsbG8=".
        int comma = dataUrl.indexOf(',');
        String header = dataUrl.substring("data:".length(), comma);
        String payload = dataUrl.substring(comma + 1);
        boolean base64 = header.endsWith(";base64");
        // The MIME type is the header's first ';'-separated part; a header such as ";base64"
        // leaves it empty, which falls back to text/plain.
        String mimeType = header.split(";")[0];
        if (mimeType.isEmpty()) {
            mimeType = "text/plain";
        }
        byte[] data = base64
                ? Base64.decode(payload, Base64.DEFAULT)
                : Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
        // A url that is itself a data: URL gives guessFileName no URL to work from, so the name
        // rests on the MIME type; a blob URL supplies its path.
        String name = URLUtil.guessFileName(url.startsWith("data:") ? null : url, null, mimeType);
        activity.saveToDownloads(data, name, mimeType);
    }
}

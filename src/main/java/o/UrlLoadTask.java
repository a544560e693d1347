/*
 * Runnable meant for a worker thread. It makes a blocking GET to the URL, then switches to the UI
 * thread either to load that URL or to record it and move on.
 */
package o;

import com.synera.gamepo.MainActivity;
import com.synera.gamepo.SmartWebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks that a start URL answers. If it does the WebView loads it and the welcome view gives way;
 * if not the URL is marked used and the activity tries the next one.
 */
public class UrlLoadTask implements Runnable {

    /**
     * One client is shared by every task, so its connections and threads are reused across the
     * URLs it checks.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final MainActivity activity;
    private final String url;

    public UrlLoadTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        boolean answers;
        // Any non-2xx answer counts as failing, and so does any exception, such as a malformed URL
        // or a network error.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            answers = response.isSuccessful();
        } catch (Exception e) {
            answers = false;
        }
        if (answers) {
            activity.runOnUiThread(() -> {
                MainActivity.utils.loadUrl(url);
                activity.showMainUI();
            });
        } else {
            activity.runOnUiThread(() -> {
                SmartWebView.usedUrlList.put(url);
                // The URL goes into usedUrlList before loadStartUrl runs, so that call already
                // finds it marked as used.
                activity.loadStartUrl(url);
            });
        }
    }
}

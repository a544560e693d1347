/*
 * Shared static state and fixed settings for the app's web view: the view itself, progress bar,
 * cookie manager, file chooser callback and the home URL. When the class loads, homeUrl is set
 * from WEB_URL. getFirstUnusedUrl picks a URL from urlList that is not yet in usedUrlList; callers
 * fill and change both lists.
 */
package com.synera.gamepo;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import lib.JsBridge;

import org.json.JSONArray;

public class SmartWebView {

    public static final boolean jsEnabled = true;
    public static final boolean domStorageEnabled = true;
    public static final boolean cacheEnabled = true;
    public static final int rateInstallDays = 3;
    public static final int rateLaunchTimes = 10;
    public static final int permissionRequestCode = 2;

    public static final String jsInterfaceName = "SWVAndroid";
    public static final boolean overrideUserAgent = true;
    public static final String customUserAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    public static final String acceptType = "*/*";
    /**
     * Candidate URLs as strings; entries are compared with usedUrlList by exact string equality.
     */
    public static JSONArray urlList = new JSONArray();
    public static JSONArray usedUrlList = new JSONArray();
    public static JsBridge jsBridge;
    
    public static final String notificationChannelId = "1";

    public static WebView webView;
    public static ProgressBar progressBar;
    public static CookieManager cookieManager;
    public static ValueCallback<Uri[]> fileChooserCallback;
    public static int screenOrientation;

    public static String homeUrl;
    public static String photoPath;
    public static String videoPath;

    static {
        String configUrl = BuildConfig.WEB_URL;
        homeUrl = BuildConfig.WEB_URL;
        
        // Host part of the URL is computed but not stored
        if (configUrl != null && configUrl.length() > 0) {
            int start = 0;
            int urlIdx = configUrl.indexOf("//");
            if (urlIdx != -1) {
                start = urlIdx + 2;
            }
            
            int end = configUrl.indexOf('/', start);
            if (end < 0) {
                end = configUrl.length();
            }
            
            int portIdx = configUrl.indexOf(':', start);
            if (portIdx > 0 && portIdx < end) {
                end = portIdx;
            }
            
            configUrl.substring(start, end);
        }
    }

    /**
     * Returns the first entry of urlList that is not in usedUrlList. For example, with lists
     * ["a","b","c"] and ["a"] it returns "b". Returns null if the list is empty, if every entry
     * has been used, or if any read from the arrays throws.
     */
    public static String getFirstUnusedUrl() {
        try {
            for (int i = 0; i < urlList.length(); i++) {
                String url = urlList.getString(i);
                boolean used = false;
                for (int j = 0; j < usedUrlList.length(); j++) {
                    if (usedUrlList.getString(j).equals(url)) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    return url;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}

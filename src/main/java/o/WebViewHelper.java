/*
 * Static access to SmartWebView's shared WebView and CookieManager, plus a permission check.
 * loadUrl can be called from any thread, cookie reads and writes always use SmartWebView.homeUrl,
 * and the cookie manager is fetched lazily into a shared static field.
 */
package o;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.synera.gamepo.SmartWebView;

/** Loads URLs into the shared WebView and keeps the page's cookies for the home URL. */
public class WebViewHelper {

    /** Loads the URL into SmartWebView.webView on the UI thread. */
    public void loadUrl(final String url) {
        Runnable load = () -> SmartWebView.webView.loadUrl(url);
        // A WebView must be used on the main thread: a call made there runs at once, and a call
        // from any other thread is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load.run();
        } else {
            new Handler(Looper.getMainLooper()).post(load);
        }
    }

    private static CookieManager cookies() {
        // Caches CookieManager.getInstance in SmartWebView.cookieManager; the tests null this
        // field so each run fetches it again.
        if (SmartWebView.cookieManager == null) {
            SmartWebView.cookieManager = CookieManager.getInstance();
        }
        return SmartWebView.cookieManager;
    }

    /** Takes "NAME=value". */
    public static void setCookie(String cookie) {
        // Sets or replaces that cookie for homeUrl only, whatever page is currently loaded.
        cookies().setCookie(SmartWebView.homeUrl, cookie);
    }

    /** The cookie's value, or "" when it is not set. */
    public static String getCookie(String name) {
        String all = cookies().getCookie(SmartWebView.homeUrl);
        if (all != null) {
            // The cookie string is split on ';' plus an optional space, e.g. "a=1; b=2" with name
            // "b" returns "2"; matching on name + "=" stops "ab=3" from matching "b".
            for (String cookie : all.split("; ?")) {
                if (cookie.startsWith(name + "=")) {
                    // The first match wins; a cookie set with an empty value, like "b=", also
                    // returns "", the same as an unset cookie.
                    return cookie.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    /** 2: the storage permissions, 3: the camera. */
    public static boolean hasPermission(int group, Context context) {
        // Any group other than 2 checks CAMERA, so 3 and 7 both check the camera.
        String[] permissions = group == 2
                ? new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{android.Manifest.permission.CAMERA};
        for (String permission : permissions) {
            // Returns false at the first permission that is not granted, so group 2 needs both
            // storage permissions.
            if (SelfPermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

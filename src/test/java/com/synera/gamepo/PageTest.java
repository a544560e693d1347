/*
 * Checks the WebView wiring after the app has loaded its start page: the WebViewClient's
 * navigation, interception, SSL and error handling, the DownloadListener's three routes, and the
 * JavaScript interfaces registered as WebToken, AfBridge, GoogleAdId and AndroidId. Each test uses
 * the client, listener and bridges taken from the shadow WebView, so it exercises what
 * MainActivity actually installed.
 */
package com.synera.gamepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.mc777.id.lucky.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import lib.JsBridge;
import o.AndroidIdBridge;
import o.AppsFlyerBridge;
import o.GoogleAdIdBridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppTest {

    private MainActivity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void start() {
        activity = launchAtStartPage();
        view = SmartWebView.webView;
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * A minimal main-frame GET with no headers; only the URL and the redirect flag change between
     * calls.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Intent startedActivity() {
        // Removes and returns the oldest activity started, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void navigationKeepsSameHostAndRedirectsAndOpensOtherHostsOutside() {
        // A same-host URL stays in the WebView (false), and so does a redirect even to another
        // host; neither starts anything outside.
        assertFalse(client.shouldOverrideUrlLoading(view, request(url("/other"), false)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/x", true)));
        assertNull(startedActivity());

        // A non-redirect to another host is taken over (true) and handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/x", false)));
        Intent outside = startedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/x", outside.getDataString());
    }

    @Test
    public void fileSaveUrlGetsEmptyAnswer() {
        // /api/file-save gets a text/plain answer with null data instead of a network load; other
        // paths get null, so WebView loads them itself.
        WebResourceResponse answer = client.shouldInterceptRequest(view, request(url("/api/file-save"), false));
        assertEquals("text/plain", answer.getMimeType());
        assertNull(answer.getData());
        assertNull(client.shouldInterceptRequest(view, request(url("/page"), false)));
    }

    @Test
    public void sslErrorCancels() {
        boolean[] cancelled = {false};
        // Only cancel is overridden, and the certificate is null; the test passes only if the
        // client cancels instead of proceeding.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url("/start")));
        assertTrue(cancelled[0]);
    }

    @Test
    public void loadErrorShowsToastAndErrorPage() {
        // Uses the older onReceivedError form with an error code; the client is expected both to
        // toast went_wrong and to load the bundled error page.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", url("/start"));

        assertEquals(activity.getString(R.string.went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", loadedUrl());
    }

    /** Where saveToDownloads writes the test's first download (the resolver numbers inserts from 1). */
    private ByteArrayOutputStream downloads() {
        // Registered before any download, so the resolver's first insert, id 1, writes into this
        // buffer.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver())
                .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    private String savedName() {
        // The saved file's display name comes from the first insert's ContentValues.
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    @Test
    public void dataUrlDownloadIsDecodedAndSaved() {
        ByteArrayOutputStream saved = downloads();
        // A base64 data URL with contentLength 5; the bytes saved must equal "Hello".
        shadowOf(view).getDownloadListener().onDownloadStart("data:text/plain;base64,SGVsbG8=", "", "", "text/plain", 5);

        // await pumps the main looper until bytes reach the buffer.
        await(() -> saved.size() > 0);
        assertArrayEquals("Hello".getBytes(), saved.toByteArray());
        assertFalse(savedName().isEmpty());
    }

    @Test
    public void blobDownloadIsReadByThePageAndSavedFromItsCallback() {
        ByteArrayOutputStream saved = downloads();
        String blob = "blob:" + url("/3f2a");
        shadowOf(view).getDownloadListener().onDownloadStart(blob, "", "", "text/plain", 2);
        // The listener does not save a blob itself; it injects script whose callback calls
        // WebToken.onBlobData, checked here by text.
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script.contains(blob) && script.contains("WebToken.onBlobData("));

        ((JsBridge) shadowOf(view).getJavascriptInterface("WebToken")).onBlobData("data:text/plain,hi%21", blob, "text/plain");
        await(() -> saved.size() > 0);
        assertArrayEquals("hi!".getBytes(), saved.toByteArray());
        // The name comes from the blob URL's last path segment, so it starts with "3f2a".
        assertTrue(savedName().startsWith("3f2a"));
    }

    @Test
    public void otherDownloadOpensOutside() {
        DownloadListener listener = shadowOf(view).getDownloadListener();
        // An ordinary server URL is neither data: nor blob:, so it goes out as a view intent
        // carrying that URL.
        listener.onDownloadStart(url("/game.zip"), "", "", "application/zip", 10);

        assertEquals(url("/game.zip"), startedActivity().getDataString());
    }

    @Test
    public void bridgesAnswerFromTheirSources() throws Exception {
        ((AppsFlyerBridge) shadowOf(view).getJavascriptInterface("AfBridge")).logEvent("login", "{\"uid\":\"7\"}");
        // The AppsFlyerLib here exposes lastEventName and lastEventValues, so the forwarded name
        // and the JSON value "7" can be read back.
        assertEquals("login", AppsFlyerLib.getInstance().lastEventName);
        assertEquals("7", AppsFlyerLib.getInstance().lastEventValues.get("uid"));

        GoogleAdIdBridge adId = (GoogleAdIdBridge) shadowOf(view).getJavascriptInterface("GoogleAdId");
        assertNotNull(adId.getAdId());
        // Two calls must return the same id.
        assertEquals(adId.getAdId(), adId.getAdId());

        // The bridge must return exactly what Settings.Secure holds for this content resolver.
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                ((AndroidIdBridge) shadowOf(view).getJavascriptInterface("AndroidId")).getAndroidId());
    }
}

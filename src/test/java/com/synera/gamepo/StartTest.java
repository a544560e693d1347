package com.synera.gamepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Bundle;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.engagelab.privates.core.api.MTCorePrivatesApi;
import com.mc777.id.lucky.R;

import o.WebViewHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest {

    @Test
    public void startConfiguresPushAndLoadsFirstAnsweringUrl() throws Exception {
        MainActivity activity = launchAtStartPage();

        RecordedRequest version = server.takeRequest();
        assertEquals("/api/app/version", version.getPath());
        assertEquals("app-android", version.getHeader("Pt-mac-type"));
        assertEquals("key-1", MTCorePrivatesApi.appKey);
        assertEquals(url("/start"), loadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msw_view).getVisibility());
        assertEquals("android", WebViewHelper.getCookie("DEVICE"));
        assertTrue(SmartWebView.webView.getSettings().getUserAgentString()
                .equals(SmartWebView.customUserAgent + " " + SmartWebView.jsInterfaceName));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, SmartWebView.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void urlListIsUsedWithoutPushConfig() {
        answers.put("/api/app/version", new MockResponse().setBody("{\"data\":{\"serverUrlList\":[\"" + url("/start") + "\"]}}"));
        servePage("/start");
        launch();

        assertEquals(url("/start"), loadedUrl());
    }

    @Test
    public void urlThatDoesNotAnswerIsPassedOver() {
        serveConfig("1.1.3", "0", "/gone", "/start");
        servePage("/start");
        launch();

        assertEquals(url("/start"), loadedUrl());
        assertEquals(url("/gone"), SmartWebView.usedUrlList.optString(0));
    }

    @Test
    public void noneAnsweringLoadsTheLastAnyway() {
        serveConfig("1.1.3", "0", "/gone", "/lost");
        launch();

        assertEquals(url("/lost"), loadedUrl());
    }

    @Test
    public void orientCookieSetsOrientation() {
        CookieManager.getInstance().setCookie(url("/start"), "ORIENT=2");

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launchAtStartPage().getRequestedOrientation());
    }

    @Test
    public void backGoesBackElseFinishes() {
        MainActivity activity = launchAtStartPage();
        shadowOf(SmartWebView.webView).pushEntryToHistory(url("/start"));
        shadowOf(SmartWebView.webView).pushEntryToHistory(url("/next"));

        activity.onBackPressed();
        assertEquals(url("/start"), SmartWebView.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedWebViewStateIsRestoredAndTaskIsDescribed() {
        serveConfig("1.1.3", "0", "/start");
        servePage("/start");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> loadedUrl() != null);
        shadowOf(SmartWebView.webView).pushEntryToHistory(url("/start"));
        shadowOf(SmartWebView.webView).pushEntryToHistory(url("/next"));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).resume();

        SmartWebView.webView.clearHistory();
        controller.get().onRestoreInstanceState(state);
        assertTrue(SmartWebView.webView.canGoBack());
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(controller.get(), "mTaskDescription");
        assertEquals(controller.get().getString(R.string.app_name), task.getLabel());
        assertEquals(com.appsflyer.a.a(controller.get()), task.getPrimaryColor());
    }
}

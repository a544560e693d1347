/*
 * Shared base for the Robolectric tests. Each test starts a MockWebServer on SERVER_URL's port,
 * answers requests from the answers map by path, and launches MainActivity against that server.
 * Subclasses fill answers with serveConfig and servePage before launching, then use await to pump
 * the UI thread while the app's worker threads call the server. Static state kept by the app is
 * cleared before each test, so one test's cookies, rate manager or FileProvider paths do not carry
 * over to the next.
 */
package com.synera.gamepo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.mc777.id.lucky.R;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import o.RateDialogManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server at BuildConfig.SERVER_URL (a MockWebServer) and the app launched against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final MockWebServer server = new MockWebServer();
    /** Answers by request path; any other path gets 404. */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Robolectric gives each test a new application and data folder; the app and FileProvider
        // keep these for the process
        RateDialogManager.instance = null;
        SmartWebView.cookieManager = null;
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Looks answers up by the full request path, query included, so "/start?x=1" does
                // not match "/start".
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Binding to SERVER_URL's port sends the app's built-in URL to this server; start throws
        // if that port is already taken.
        server.start(URI.create(BuildConfig.SERVER_URL).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static String url(String path) {
        return BuildConfig.SERVER_URL + path;
    }

    /** The version/configuration answer, with the start URLs given as paths on this server. */
    void serveConfig(String version, String force, String... paths) {
        StringBuilder list = new StringBuilder();
        for (String path : paths) {
            // Builds a JSON list of strings with commas only between items, e.g. paths "/a" and
            // "/b" give two quoted full URLs separated by one comma.
            list.append(list.length() > 0 ? "," : "").append('"').append(url(path)).append('"');
        }
        // version and force are both sent as JSON strings; launchAtStartPage passes the app's own
        // version with force "0".
        answers.put("/api/app/version", new MockResponse().setBody("{\"data\":{\"currentVersion\":\"" + version
                + "\",\"updateLog\":\"new things\",\"isForceUpdate\":\"" + force + "\",\"apkDownloadUrl\":\""
                + url("/app.apk") + "\",\"jiguangParam\":{\"appKey\":\"key-1\",\"is_pop_jiguang\":1},"
                + "\"serverUrlList\":[" + list + "]}}"));
    }

    void servePage(String path) {
        answers.put(path, new MockResponse().setBody("<html></html>"));
    }

    /** Launches MainActivity as Android would and waits until its welcome view has gone. */
    MainActivity launch() {
        // setup runs the activity through create, start, resume and visible, as a real launch
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits out the network round trips that the app makes on worker threads before the
        // welcome view goes.
        await(() -> activity.findViewById(R.id.msw_welcome).getVisibility() == View.GONE);
        return activity;
    }

    /** Launches with the app's own version and one start page that answers. */
    MainActivity launchAtStartPage() {
        serveConfig("1.1.3", "0", "/start");
        servePage("/start");
        return launch();
    }

    /** Runs the UI thread's queue until the condition holds, while the worker threads go on. */
    static void await(BooleanSupplier condition) {
        // Gives up after ten seconds. Between checks it idles the main looper, so runnables posted
        // there, such as UrlLoadTask's UI work, run, and it sleeps 20 ms so worker threads can
        // progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks the condition once more after the loop, so a condition that became true on the
        // last pass does not fail.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String loadedUrl() {
        // Reports what the shadow WebView was last asked to load; no real page loads under
        // Robolectric.
        return shadowOf(SmartWebView.webView).getLastLoadedUrl();
    }
}

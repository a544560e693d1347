/*
 * Tests CrashHandler's reports, which arrive at the MockWebServer as a form POST to
 * /log/apk/log/report. The default uncaught-exception handler is process-wide, so it is saved
 * before init and restored after each test.
 */
package com.synera.gamepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrashTest extends AppTest {

    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void install() {
        // Saved before init so that uninstall can put it back.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void uninstall() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void reportPostsDeviceExceptionFramesAndCauses() throws Exception {
        IOException cause = new IOException("disk gone");
        IllegalStateException crash = new IllegalStateException("boom", cause);
        CrashHandler.getInstance().reportException(crash);

        // Blocks for up to 10 seconds waiting for the report, which need not be sent on the test
        // thread.
        RecordedRequest report = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/log/apk/log/report", report.getPath());
        String form = report.getBody().readUtf8();
        assertTrue(form.startsWith("logContent="));
        // The body is form-encoded with a single logContent field; URL-decoding it as UTF-8 gives
        // the plain log text.
        String log = URLDecoder.decode(form.substring("logContent=".length()), StandardCharsets.UTF_8);
        assertTrue(log.contains("=== 设备信息 ===") && log.contains("packageName: com.mc777.id.lucky"));
        assertTrue(log.contains(IllegalStateException.class.getName()) && log.contains("boom"));
        // Each frame is written with a tab and "at", as in a printed stack trace.
        assertTrue(log.contains("\tat " + crash.getStackTrace()[0]));
        // The cause appears under a level-numbered "Caused by" header, and its class name must be
        // followed directly by a newline.
        assertTrue(log.contains("Caused by (Level 1)") && log.contains(IOException.class.getName() + "\n"));
        assertTrue(log.contains("\tat " + cause.getStackTrace()[0]));
    }

    @Test
    public void nullThrowablePostsNothing() throws Exception {
        CrashHandler.getInstance().reportException(null);

        // takeRequest returns null on timeout, so 500 ms with no request means nothing was posted.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}

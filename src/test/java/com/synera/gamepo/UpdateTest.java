package com.synera.gamepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allenliu.versionchecklib.v2.ui.VersionService;
import com.mc777.id.lucky.R;

import java.io.File;
import java.nio.file.Files;

import o.DownloadConfig;
import o.UpdateServiceState;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {

    private Dialog launchWithDialog(String version, String force) {
        serveConfig(version, force, "/start");
        servePage("/start");
        launch();
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedUpdateShowsLogWithoutCancel() {
        Dialog dialog = launchWithDialog("1.2.0", "1");

        assertTrue(dialog.isShowing());
        assertEquals("new things", ((TextView) dialog.findViewById(R.id.update_log_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.canel).getVisibility());
    }

    @Test
    public void cancelClosesOptionalUpdate() {
        Dialog dialog = launchWithDialog("1.2.0", "0");

        dialog.findViewById(R.id.canel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        launchAtStartPage();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Clicks update and runs the service that it starts, as Android would. */
    private ServiceController<VersionService> download() {
        Dialog dialog = launchWithDialog("1.2.0", "0");
        dialog.findViewById(R.id.update).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VersionService.class.getName(), started.getComponent().getClassName());
        ServiceController<VersionService> service = Robolectric.buildService(VersionService.class, started).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void updateDownloadsApkAndAsksToInstall() throws Exception {
        answers.put("/app.apk", new MockResponse().setBody("APK bytes"));
        download();

        DownloadConfig config = UpdateServiceState.builder;
        File apk = new File(config.downloadPath + config.fileName + ".apk");
        assertArrayEquals("APK bytes".getBytes(), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadAsksNoInstall() {
        answers.put("/app.apk", new MockResponse().setResponseCode(500));
        download();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

package com.synera.gamepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RateTest extends AppTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);

    @Test
    public void firstLaunchRecordsAndShowsNothing() {
        launchAtStartPage();

        assertTrue(prefs.getLong("android_rate_install_date", 0) > 0);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thresholdsMetShowDialogWhoseButtonsRecordTheChoice() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("android_rate_install_date", now - (SmartWebView.rateInstallDays + 1) * 86400000L)
                .putInt("android_rate_launch_times", SmartWebView.rateLaunchTimes - 1).commit();
        launchAtStartPage();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("android_rate_remind_interval", 0) >= now);
        assertTrue(prefs.getBoolean("android_rate_is_agree_show_dialog", true));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("android_rate_is_agree_show_dialog", true));

        prefs.edit().putBoolean("android_rate_is_agree_show_dialog", true).commit();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("android_rate_is_agree_show_dialog", true));
        assertEquals("market://details?id=com.mc777.id.lucky",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}

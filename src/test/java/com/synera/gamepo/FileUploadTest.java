/*
 * Drives the WebView's file chooser the way a page would. Each test grants permissions on the
 * shadow application, launches at the start page, calls onShowFileChooser with a fixed any-file
 * request, and feeds activity results back to check what the page's callback receives. Without
 * every needed permission the chooser is refused and a request goes out for the missing ones; with
 * all of them, a chooser intent starts and its result ends up in chosen[0]. The shadow activity's
 * queue of started activities links each result to the intent just started.
 */
package com.synera.gamepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FileUploadTest extends AppTest {

    /**
     * Fixed chooser parameters: one file, any type, no capture; createIntent returns null, so only
     * the app's own intent building is exercised.
     */
    private static final WebChromeClient.FileChooserParams ANY_FILE = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    };

    /**
     * A one-slot array lets the lambda store what the page callback received; null there means the
     * page was given null.
     */
    private final Uri[][] chosen = {null};
    private final ValueCallback<Uri[]> page = uris -> chosen[0] = uris;

    private boolean openFileInput() {
        launchAtStartPage();
        return showFileChooser();
    }

    @Test
    public void withoutCameraPermissionAsksForTheMissingOnes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        // onShowFileChooser returns false when it stops to ask for permission, and the request
        // names only CAMERA because storage was already granted.
        assertFalse(openFileInput());
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) SmartWebView.webView.getContext()).getLastRequestedPermission();
        assertEquals(SmartWebView.permissionRequestCode, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void withPermissionsChooserResultGoesToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        assertTrue(openFileInput());
        ShadowActivity activity = shadowOf((Activity) SmartWebView.webView.getContext());
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("*/*", files.getType());

        Uri photo = Uri.parse("content://media/external/images/1");
        // A single Uri in the result's data reaches the page as a one-element array.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void cancelSeveralFilesAndCameraPhotoReachThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE makes a camera app appear installed,
        // which the photo case below depends on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertTrue(openFileInput());
        ShadowActivity activity = shadowOf((Activity) SmartWebView.webView.getContext());

        // Set to a non-null value first, so that null after the cancel proves the callback was
        // called with null.
        chosen[0] = new Uri[0];
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // Each case opens a new chooser and answers the intent that chooser started.
        assertTrue(showFileChooser());
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        ClipData files = ClipData.newRawUri(null, first);
        files.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        // Several picks arrive as ClipData, and the page receives them in clip order.
        picked.setClipData(files);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{first, second}, chosen[0]);

        assertTrue(showFileChooser());
        // An OK result with no data counts as a camera capture: the page receives the prepared
        // .jpg photo path as a Uri.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(SmartWebView.photoPath.endsWith(".jpg"));
        assertArrayEquals(new Uri[]{Uri.parse(SmartWebView.photoPath)}, chosen[0]);
    }

    private boolean showFileChooser() {
        return shadowOf(SmartWebView.webView).getWebChromeClient().onShowFileChooser(SmartWebView.webView, page, ANY_FILE);
    }
}

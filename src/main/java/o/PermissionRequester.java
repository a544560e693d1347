/*
 * Static wrapper over ActivityCompat.requestPermissions. The answer arrives later in the
 * activity's onRequestPermissionsResult, with the same requestCode.
 */
package o;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionRequester {

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}

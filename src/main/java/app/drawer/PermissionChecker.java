package app.drawer;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and asks for the runtime permissions of an activity; the answer comes back to the
 * activity's onRequestPermissionsResult with the request code.
 */
public class PermissionChecker {
    private final Activity activity;

    public PermissionChecker(final Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(final String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(final String permission, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}

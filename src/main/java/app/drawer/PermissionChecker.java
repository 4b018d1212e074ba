/*
 * Wraps one activity to check for, and ask for, single runtime permissions. It also decides
 * whether reading a media source needs the storage permission first. A request is asynchronous: it
 * returns at once, and the caller must act again when the result arrives with the same request
 * code.
 */
package app.drawer;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.caption.MediaSource;
import app.caption.SourceType;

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
        // Asks for one permission at a time; the activity receives the answer later.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * A folder source reads its files from shared storage, which needs the permission; the other
     * sources keep theirs in the app's own storage. When it is missing it is asked for and false
     * is returned.
     */
    public boolean checkFileAccess(final MediaSource source, final int requestCode) {
        final String permission = "android.permission.READ_EXTERNAL_STORAGE";
        // A source that is not a folder returns true without any check. A folder source passes
        // only if the permission is already granted.
        if ((source.getType() != SourceType.FOLDER) || isGranted(permission)) {
            return true;
        }
        requestPermission(permission, requestCode);
        // False tells the caller to wait for the answer before it opens the folder.
        return false;
    }
}

/*
 * Answers a connectivity check at once through the callback, using Permissions.hasInternet on the
 * activity.
 */
package app.device;

import androidx.fragment.app.FragmentActivity;

import app.drawer.Permissions;

/**
 * Tells whether the device is connected to a network.
 */
public class NetworkChecker {

    public interface Callback {
        void onResult(boolean isAvailable);
    }

    public void checkInternet(FragmentActivity activity, Callback callback) {
        // The callback runs synchronously, before checkInternet returns.
        callback.onResult(Permissions.hasInternet(activity));
    }
}

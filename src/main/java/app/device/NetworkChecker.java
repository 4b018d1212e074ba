package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

/**
 * Tells whether the device is connected to a network.
 */
public class NetworkChecker {

    public interface Callback {
        void onResult(boolean isAvailable);
    }

    public void checkInternet(FragmentActivity activity, Callback callback) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        callback.onResult(network != null && network.isConnected());
    }
}

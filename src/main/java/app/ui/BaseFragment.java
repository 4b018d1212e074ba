/*
 * Gives every screen fragment shared access to the application object, its BibleReader library
 * (also used as the BuildSettings), translated texts and toast errors. The library lookups go
 * through getActivity, so they work only while the fragment is attached. Subclasses override
 * getFragmentId to name their screen.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.bible.BibleReader;
import app.config.BuildSettings;
import app.drawer.AppContext;
import app.util.LocalizationHelper;

/**
 * Base of the app's screens: reaches the application, its library and texts.
 */
public abstract class BaseFragment extends Fragment implements FragmentIdHolder {

    /**
     * Zero is the default id for screens with no id of their own.
     */
    @Override
    public int getFragmentId() {
        return 0;
    }

    protected boolean isLargeScreen() {
        // Keeps only the size bits of the layout, so both LARGE and the higher XLARGE constant
        // count as large.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Null while the fragment is not attached.
     */
    protected AppContext getAppContext() {
        Activity activity = getActivity();
        return (activity != null) ? (AppContext) activity.getApplicationContext() : null;
    }

    /**
     * Needs the fragment attached, because getAppContext gives null otherwise.
     */
    protected BibleReader getLibrary() {
        return getAppContext().getBibleReader();
    }

    protected BuildSettings getBuildSettings() {
        return getLibrary();
    }

    protected Activity getHostActivity() {
        return getActivity();
    }

    /**
     * The app's text for the key in the interface language.
     */
    protected String localize(String key) {
        return LocalizationHelper.INSTANCE.translate(key);
    }

    protected void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}

package app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.reader.Launch;
import app.reader.R;
import app.views.ReaderView;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' activity: shows one fragment, as the app's activities do.
 */
public class TestHost extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        clearFileProviders();
    }

    /**
     * FileProvider keeps the folders of the first test's app; each test has its own.
     */
    public static void clearFileProviders() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Starts the app from its launcher and shows the fragment in its content frame (a dialog
     * fragment as a dialog), as the app's screens are shown.
     */
    public static <F extends Fragment> F show(F fragment) {
        FragmentManager manager = Launch.start().get().getSupportFragmentManager();
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(manager, "test");
        } else {
            manager.beginTransaction().replace(R.id.content, fragment, "test").commit();
        }
        manager.executePendingTransactions();
        return fragment;
    }

    /**
     * The page last loaded into the view.
     */
    public static String page(ReaderView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Follows a link of the page, or sends its form, as the web view does: the address it goes to.
     */
    public static void press(ReaderView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}

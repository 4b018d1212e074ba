/*
 * Static helpers for Robolectric tests. show launches the app and puts a fragment on screen before
 * it returns. page and press use the shadow of a ReaderView to read the HTML it last loaded and to
 * follow a link. find searches a view tree.
 */
package app;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.util.ReflectionHelpers;

import app.reader.Launch;
import app.reader.R;
import app.views.ReaderView;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' ways to a screen of the app and to its pages.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * FileProvider keeps the folders of the first test's app; each test has its own.
     */
    public static void clearFileProviders() {
        // Replaces FileProvider's private static cache by reflection, so the folders set up for
        // one test's application are not reused by the next test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Starts the app from its launcher and shows the fragment in its content frame (a dialog
     * fragment as a dialog), as the app's screens are shown.
     */
    public static <F extends Fragment> F show(F fragment) {
        FragmentManager manager = Launch.start().get().getSupportFragmentManager();
        // A dialog fragment is shown as a dialog; any other fragment replaces whatever is in the
        // content frame.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(manager, "test");
        } else {
            manager.beginTransaction().replace(R.id.content, fragment, "test").commit();
        }
        // Runs the pending transaction at once, so the fragment's views exist when show returns.
        manager.executePendingTransactions();
        return fragment;
    }

    /**
     * The page last loaded into the view.
     */
    public static String page(ReaderView view) {
        // Reads only the last loadDataWithBaseURL call; content loaded any other way is not seen.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Follows a link of the page, or sends its form, as the web view does: the address it goes to.
     */
    public static void press(ReaderView view, String url) {
        // Calls the view's WebViewClient directly, as the web view would on a navigation. The
        // return value is ignored.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * The first view of the type that is shown, in the view or below it.
     */
    public static <V> V find(View view, Class<V> type) {
        // The search is depth-first, a parent before its children. A match that is not shown is
        // skipped, but its children are still searched. Gives null when nothing matches.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

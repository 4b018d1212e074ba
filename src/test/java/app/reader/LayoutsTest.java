package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.layoutdialog.BookChooserDialog;
import app.layoutdialog.LayoutModeDialog;
import app.views.ReaderView;

/**
 * The layout screen, opened from the drawer while a book is read, turns the viewer into two panes,
 * each showing the page of its collection.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private MainActivity app;

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static <V> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void press(ReaderView view, String link) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ReaderView.BASE_URL + link);
        ShadowLooper.idleMainLooper();
    }

    private static String pageOf(ViewPager pager) {
        List<ReaderView> pages = new ArrayList<>();
        collect(pager, ReaderView.class, pages);
        StringBuilder html = new StringBuilder();
        for (ReaderView page : pages) {
            html.append(shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
        return html.toString();
    }

    @Test
    public void twoPanesShowTheLetterOfEachCollection() {
        app = Launch.start().get();
        ((ListView) shown().getView()).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(102, 0);
        ShadowLooper.idleMainLooper();
        LayoutModeDialog dialog = (LayoutModeDialog) app.getSupportFragmentManager().findFragmentByTag("Layout");
        ((TabLayout) dialog.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        List<ReaderView> previews = new ArrayList<>();
        collect(dialog.getView(), ReaderView.class, previews);
        // previews: the single pane tab's page, then the two pane tab's page (its pane boxes I-0, I-1)
        press(previews.get(1), "I-0");
        BookChooserDialog chooser = (BookChooserDialog) app.getSupportFragmentManager().findFragmentByTag("Layout_Selector");
        press(chooser.getReaderView(), "I-1");
        press(previews.get(1), "I-1");
        chooser = (BookChooserDialog) app.getSupportFragmentManager().findFragmentByTag("Layout_Selector");
        press(chooser.getReaderView(), "I-0");
        dialog.getView().findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();

        List<ViewPager> pagers = new ArrayList<>();
        collect(shown().getView(), ViewPager.class, pagers);
        assertEquals(2, pagers.size());
        assertTrue(pageOf(pagers.get(0)).contains("Salutations à tous les amis"));
        assertTrue(pageOf(pagers.get(1)).contains("Greetings to all the friends"));
    }
}

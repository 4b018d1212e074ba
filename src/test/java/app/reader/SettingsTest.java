package app.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.reader.fragments.SpeedShadow;
import app.settings.SettingsList;
import app.views.ReaderView;

/**
 * The settings screen reached from the drawer: a setting changed there is applied to the book
 * page when the screen is left with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class SettingsTest {

    private MainActivity app;

    @Test
    public void verseNumbersTurnedOffLeaveThePageOnBack() {
        app = Launch.startOnMark();
        assertTrue(html().contains("class=\"v\""));

        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(400));
        ShadowLooper.idleMainLooper();
        SettingsList settings = ((ReaderApp) app.getApplication()).getBibleReader().getSettings();
        int row = settings.indexOf(settings.findSetting("show-verse-numbers"));
        ListView list = (ListView) shown().getView();
        assertTrue(list.isItemChecked(row));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertFalse(list.isItemChecked(row));

        app.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(html(), html().contains("class=\"v\""));
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String html() {
        return TestHost.page(TestHost.find(shown().getView(), ReaderView.class));
    }
}

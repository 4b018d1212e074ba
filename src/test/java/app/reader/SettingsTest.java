package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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

        app.onNavigationItemSelected(drawer().findItem(400));
        ShadowLooper.idleMainLooper();
        int row = settings().indexOf(settings().findSetting("show-verse-numbers"));
        ListView list = (ListView) shown().getView();
        assertTrue(list.isItemChecked(row));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertFalse(list.isItemChecked(row));

        app.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(html(), html().contains("class=\"v\""));
        // The page made after the change still shows its pictures.
        Launch.openBook(app, "MRK", 2);
        assertTrue(html(), html().contains("<img src=\"illustrations/lamp.png\" />"));
    }

    /**
     * Keep screen on and the interface language (French, which the sample has texts for) take
     * effect on return from the settings, and are kept for the next start of the app's process.
     */
    @Test
    public void keepScreenOnAndTheLanguageApplyOnBackAndSurviveARestart() {
        app = Launch.start().get();
        app.onNavigationItemSelected(drawer().findItem(400));
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) shown().getView();
        int row = settings().indexOf(settings().findSetting("keep-screen-on"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        row = settings().indexOf(settings().findSetting("interface-language"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ((DialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag("Fragment-Settings-List")).getDialog()).getListView();
        options.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Back, as the device's button gives it to the activity
        app.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Paramètres", drawer().findItem(400).getTitle().toString());
        assertTrue(screenKeptOn());

        Launch.endProcess();
        app = Launch.start().get();
        assertEquals("Paramètres", drawer().findItem(400).getTitle().toString());
        assertTrue(screenKeptOn());
        assertTrue(settings().findSetting("keep-screen-on").isChecked());
    }

    private SettingsList settings() {
        return ((ReaderApp) app.getApplication()).getBibleReader().getSettings();
    }

    private Menu drawer() {
        return ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
    }

    private boolean screenKeptOn() {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private Fragment shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String html() {
        return TestHost.page(TestHost.find(shown().getView(), ReaderView.class));
    }
}

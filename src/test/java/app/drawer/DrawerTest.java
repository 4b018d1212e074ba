/*
 * Adds link items to the app settings before launch. Checks that they appear in the drawer's about
 * group, and that selecting one starts a view intent over http or a dial intent.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.menu.MenuItemConfig;
import app.menu.MenuItemType;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;

/**
 * The drawer's configured links besides the sample's website (AppScreensTest): an address without
 * a scheme opens over http, a phone number opens the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Builds a LINK item with an English title and target and adds it to the app settings. It is
     * called before Launch.start so the app that starts sees the items.
     */
    private static void link(String title, String url) {
        MenuItemConfig item = new MenuItemConfig();
        item.setType(MenuItemType.LINK);
        item.getTitle().putEntry("en", title);
        item.getLinkTranslation().putEntry("en", url);
        ((AppContext) RuntimeEnvironment.getApplication()).getSettings().getImageSets().add(item);
    }

    @Test
    public void theConfiguredLinksGoInTheirGroupAndOpenTheirTargets() {
        link("Our site", "reader.example.org");
        link("Call us", "TEL:+15550100");
        MainActivity app = Launch.start().get();
        Menu menu = ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        // The links take ids in the order they were added: Our site is 1001 and Call us is 1002.
        assertEquals("Call us", menu.findItem(1002).getTitle().toString());
        assertEquals(R.id.group_about, menu.findItem(1002).getGroupId());

        app.onNavigationItemSelected(menu.findItem(1001));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://reader.example.org", opened.getDataString());
        app.onNavigationItemSelected(menu.findItem(1002));
        ShadowLooper.idleMainLooper();
        // A TEL scheme in capitals is still taken as a phone number and opens the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }
}

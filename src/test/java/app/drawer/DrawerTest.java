package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.menu.MenuItemConfig;
import app.menu.MenuItemType;
import app.reader.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static MenuItemConfig link(MenuItemType type, String title, String url) {
        MenuItemConfig item = new MenuItemConfig();
        item.setType(type);
        item.getTitle().putEntry("en", title);
        item.getLinkTranslation().putEntry("en", url);
        return item;
    }

    @Test
    public void theConfiguredLinksGoInTheirGroupAndOpenTheirTargets() {
        DrawerHost host = DrawerHost.start(LockMode.ANY_DEVICE);
        MenuItemConfig site = link(MenuItemType.LINK, "Website", "reader.example.org");
        MenuItemConfig phone = link(MenuItemType.LINK, "Call us", "TEL:+15550100");
        host.getAppContext().getSettings().getImageSets().add(site);
        host.getAppContext().getSettings().getImageSets().add(phone);

        NavigationView navigation = host.getNavigationView();
        host.populateMenu(navigation.getMenu(), R.id.group_about);
        Menu menu = navigation.getMenu();
        assertEquals("Website", menu.findItem(1000).getTitle().toString());
        assertEquals(R.id.group_about, menu.findItem(1001).getGroupId());

        host.handleMenuClick(site);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://reader.example.org", opened.getDataString());
        host.handleMenuClick(phone);
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
    }
}

package app.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.menus.MenuItems;
import app.reader.R;
import app.reader.ReaderApp;
import app.views.ReaderView;

@RunWith(RobolectricTestRunner.class)
public class ToolbarBuilderTest {

    /** A host that takes the menu item and reference chosen in the popups. */
    public static class Host extends TestHost implements ToolbarBuilder.Listener {
        int item;
        boolean closed;
        Bible bible;
        LinkTarget target;
        int source;

        public void onPopupMenuItemSelected(int itemId) { item = itemId; }
        public void onPopupClosed() { closed = true; }
        public void onScriptureReferenceSelected(Bible collection, LinkTarget link, int from) { bible = collection; target = link; source = from; }
        public void onCollectionReferenceSelected(Bible collection, LinkTarget link) {}
        public void onHomePressed() {}
        public void onToolbarCommand(int command) {}
        public void changeFontSize(int size) {}
        public void changeLineHeight(int lineHeight) {}
        public void changeColorTheme(String theme) {}
    }

    @Test
    public void aMenuItemOrAReferenceInAPopupGoesToTheHostAndClosesThePopup() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BibleReader reader = ((ReaderApp) host.getApplication()).getBibleReader();
        ToolbarBuilder builder = new ToolbarBuilder(host, reader);
        MenuItems items = new MenuItems();
        items.add(202, R.drawable.ic_image, "Save image");
        builder.showMenu(items, 0, null);
        PopupWindow menu = shadowOf(host.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        assertEquals(202, host.item);
        assertTrue(host.closed);
        assertFalse(builder.isShowing());

        LinkIndex links = new LinkIndex();
        LinkTarget reference = new LinkTarget("MRK", 2, "3");
        links.getLinks().add(reference);
        builder.showPopup("<a href=\"R-0\">Mark 2:3</a>", links, null);
        assertTrue(builder.isShowing());
        TestHost.press((ReaderView) shadowOf(host.getApplication()).getLatestPopupWindow().getContentView(), "file:///android_asset/R-0");
        assertSame(reference, host.target);
        assertSame(reader.getPrimaryBook(), host.bible);
        assertEquals(1, host.source);
        assertFalse(builder.isShowing());
    }
}

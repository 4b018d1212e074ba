package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;
import app.bible.BibleReader;
import app.contents.ContentsLinkEvent;
import app.contents.ContentsSettings;
import app.reader.ReaderApp;

@RunWith(RobolectricTestRunner.class)
public class ContentsFragmentTest {

    /** A host that counts the contents screens shown and takes the link chosen. */
    public static class Host extends TestHost implements ContentsFragment.Listener {
        int shown;
        ContentsLinkEvent link;

        public void onContentsShown() { shown++; }
        public void onContentsLinkSelected(ContentsLinkEvent event) { link = event; }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private String title(ListView list, int position) {
        return (String) list.getAdapter().getItem(position);
    }

    @Test
    public void theSampleContentsOpenTheirItemsAndLinks() {
        ReaderApp app = (ReaderApp) host.getApplication();
        BibleReader reader = app.getBibleReader();
        assertTrue(reader.hasContents());
        ContentsSettings contents = reader.getContentsSettings();
        assertTrue(contents.getFeatures().isEnabled("show-text-size-button"));

        ContentsFragment fragment = ContentsFragment.newInstance(contents.getRoot().getId());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "Contents").commitNow();
        ListView list = (ListView) fragment.getView();
        assertEquals(3, list.getCount());
        assertEquals("Stories", title(list, 0));
        assertEquals("A short letter", title(list, 1));
        assertEquals(1, host.shown);

        list.performItemClick(null, 0, 0);
        assertEquals(2, list.getCount());
        assertEquals("A long walk", title(list, 0));
        assertEquals("Stories", contents.getTitle(fragment.getCurrentItem(), reader.getAppName(), "en"));
        assertTrue(app.hasContentsBackStack());
        assertNull(host.link);

        fragment.goBack();
        assertFalse(app.hasContentsBackStack());
        assertEquals(3, list.getCount());
        assertEquals(3, host.shown);

        list.performItemClick(null, 1, 1);
        assertEquals("JUD", host.link.getReference().getBookCode());
        assertEquals(1, host.link.getReference().getChapter());
        assertFalse(host.link.hasLayout());
        assertTrue(app.hasContentsBackStack());
    }
}

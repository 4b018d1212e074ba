/*
 * Tests the book viewer under Robolectric: paging through a book, the book's tabs, pictures above
 * pages, and the two-pane layout with its draggable separator. Helpers reach into the view tree:
 * pager finds a pane's pager, and shown reads the text of that pager's current page. swipe moves a
 * pager and steps the clock until the scroll settles. For two panes, showTwoPanes sets up the
 * layout and confirmLayout reopens the viewer. touch sends motion events to the separator's
 * handle. Any step that reopens the viewer replaces the viewer field, so later helper calls use
 * the new view tree.
 */
package app.reader.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.sil.app.android.common.components.CustomViewPager;

import app.TestHost;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.links.Link;
import app.links.LinkKey;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;
import app.render.LayoutMode;
import app.settings.BookSelection;
import app.songs.PageAdapter;
import app.views.AnimatedTopImageView;
import app.views.ReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book viewer: the pages of the book in a pager, the book's tabs, and two panes with a
 * separator between them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewerTest {

    /**
     * Replaced whenever a test reopens the viewer; pager, shown and handle all read from it.
     */
    private AudioPlayerFragment viewer;

    private MainActivity app;

    /**
     * Starts the app and opens the book at its introduction, as the book selector does.
     */
    private void show(String bookId) {
        viewer = Launch.openBook(bookId, 0);
        app = (MainActivity) viewer.requireActivity();
    }

    /**
     * The pager of the pane (0 the first, 1 the second): the pane container holds the first
     * pager, then in two panes the separator line and the second pager.
     */
    private CustomViewPager pager(int pane) {
        ViewGroup panes = viewer.requireView().findViewById(R.id.paneContainer);
        // Pane 0 is child 0 and pane 1 is child 2, because the separator line sits at child 1
        // between them.
        return (CustomViewPager) panes.getChildAt(pane * 2);
    }

    /**
     * The page the pager shows, as its web view has it.
     */
    private static String shown(CustomViewPager pager) {
        ChapterFragment page = ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        // The page's web view is the first child of its page container, and TestHost.page gives
        // the text it shows.
        return TestHost.page((ReaderView) ((ViewGroup) page.requireView().findViewById(R.id.page_container)).getChildAt(0));
    }

    private static BibleReader library() {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader();
    }

    /**
     * A swipe of the pane to the page, until the pager has settled.
     */
    private void swipe(int pane, int page) {
        // A smooth scroll: since nothing draws frames, each of the 20 steps moves the clock 100 ms
        // and calls computeScroll to advance the scroller, 2 s in all.
        pager(pane).setCurrentItem(page, true);
        for (int frame = 0; frame < 20; frame++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pager(pane).computeScroll();
        }
    }

    /**
     * A swipe makes the page the current one (the reader's onPageSelected): the title bar shows
     * its chapter.
     */
    @Test
    public void theBookIsReadPageByPageAndASwipeTellsTheReader() {
        show("MRK");
        CustomViewPager pager = pager(0);
        // The introduction, then the two chapters.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shown(pager).contains("About these stories"));
        swipe(0, 1);
        assertEquals(1, library().getCurrentPage().getNumber());
        // The third child of the toolbar's title layout shows the chapter number.
        assertEquals("1", ((TextView) ((ViewGroup) app.findViewById(R.id.toolbar_title_layout)).getChildAt(2)).getText().toString());
        assertTrue(shown(pager).contains("Early in the morning the travellers left the village by the river."));
    }

    /**
     * With the app definition's hide-empty-chapters, a chapter that has audio and no text is not
     * one of the viewer's pages: the last page is the last chapter with text.
     */
    @Test
    public void aHiddenEmptyChapterIsNoPage() {
        app = Launch.start().get();
        Bible stories = library().findBook("C01");
        Book mark = stories.findBook("MRK");
        library().loadBook(stories, mark);
        // a third chapter with the second's audio and no text
        mark.getOrCreatePage(3).setSection(mark.findPage(2).getSection());
        // Set before the viewer opens, because the viewer's pages are chosen when it opens.
        library().getAppSettings().getSettingsMap().putString("hide-empty-chapters", "true");
        viewer = Launch.openBook(app, "MRK", 0);
        // The introduction, then the two chapters with text.
        assertEquals(3, pager(0).getAdapter().getCount());
        // Index 2 is chapter 2, the last page, since chapter 3 is left out.
        swipe(0, 2);
        assertEquals(2, library().getCurrentPage().getNumber());
        assertTrue(shown(pager(0)).contains("When evening came they lit the lamp and told old stories."));
    }

    @Test
    public void theBooksTabsSwitchTheBookShown() {
        show("MRK");
        swipe(0, 1);
        TabLayout tabs = viewer.requireView().findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The second of the two tabs is the book's notes.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Notes", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        String notes = shown(pager(0));
        assertTrue(notes.contains("The village stood where two roads met the river."));
        // Selecting the tab replaces the chapter's text rather than adding to it.
        assertFalse(notes.contains("Early in the morning"));
    }

    /**
     * A book without tabs hides the tab bar, and the tab chosen in another book is not kept for
     * it (the reader makes the book current before it opens the viewer).
     */
    @Test
    public void aBookWithoutTabsShowsNoTabsAndItsOwnText() {
        show("MRK");
        swipe(0, 1);
        ((TabLayout) viewer.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // Opened while the Notes tab of Mark is selected; Jude must still show its own text.
        viewer = Launch.openBook(app, "JUD", 1);
        assertEquals(View.GONE, viewer.requireView().findViewById(R.id.tabs).getVisibility());
        assertTrue(shown(pager(0)).contains("Greetings to all the friends who read this letter."));
    }

    /**
     * The song book has a picture, and its first song a motion for it (image-motion in the app
     * definition): that song shows the picture moving above its text, once, also after a step of
     * the text appearance popup's size slider.
     */
    @Test
    public void aPageWithAMotionShowsItsPictureMoving() {
        viewer = Launch.openBook("SNG", 1);
        ChapterFragment page = ((PageAdapter) pager(0).getAdapter()).getCurrentFragment();
        ViewGroup container = page.requireView().findViewById(R.id.page_container);
        assertTrue(container.getChildAt(0) instanceof AnimatedTopImageView);
        shadowOf(viewer.requireActivity()).clickMenuItem(R.id.menu_text_appearance);
        // The size slider is the first child of the popup's content.
        SeekBar size = (SeekBar) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // The listener is called directly with one step more, as if the user had moved it.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, size.getProgress() + 1, true);
        ShadowLooper.idleMainLooper();
        assertTrue(container.getChildAt(0) instanceof AnimatedTopImageView);
        // The picture is shown again after the resize, but not added a second time.
        assertFalse(container.getChildAt(1) instanceof AnimatedTopImageView);
    }

    /**
     * A book with a picture shows it above its introduction too, which has no page of its own.
     */
    @Test
    public void theIntroductionShowsTheBooksPicture() {
        app = Launch.start().get();
        // The picture is set on the book's options before the viewer opens.
        library().findBook("C01").findBook("MRK").getOptions().putString("image", "sunrise.png");
        viewer = Launch.openBook(app, "MRK", 0);
        ChapterFragment page = ((PageAdapter) pager(0).getAdapter()).getCurrentFragment();
        ViewGroup container = page.requireView().findViewById(R.id.page_container);
        assertTrue(container.getChildAt(0) instanceof ImageView);
    }

    /**
     * The viewer on the book, then the two-pane layout as the layout screen leaves it, on the
     * sample's one collection twice (each pane shows the current book as its collection has it),
     * and the screen's OK, which opens the viewer again.
     */
    private void showTwoPanes(boolean singlePaneAllowed) {
        show("MRK");
        BibleReader library = library();
        // This option decides whether a tap on the separator may hide the first pane.
        library.findBook("C01").getOptions().putBoolean("bc-allow-single-pane", singlePaneAllowed);
        BookSelection twoPanes = library.getAppSettings().getLayouts().getLayout(LayoutMode.TWO_PANE);
        // Added twice so that both panes show the same collection.
        twoPanes.getEntries().addBook("C01");
        twoPanes.getEntries().addBook("C01");
        library.getAppSettings().setLayoutMode(LayoutMode.TWO_PANE);
        confirmLayout();
    }

    private void confirmLayout() {
        // The layout screen's OK; it reopens the viewer, so the new one is read back from the
        // content container.
        app.onConfirmChanged(true);
        ShadowLooper.idleMainLooper();
        viewer = (AudioPlayerFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The separator's handle: the first view laid over the panes.
     */
    private View handle() {
        ViewGroup frame = viewer.requireView().findViewById(R.id.contentFrame);
        return frame.getChildAt(1);
    }

    private void touch(int action, float x) {
        // A touch at x with y fixed at 200; time and meta state are 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 200, 0);
        handle().dispatchTouchEvent(event);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Where the separator's handle is centred, across the panes.
     */
    private int handleCentre() {
        // Centre is the handle's left edge plus half its width.
        return handle().getLeft() + handle().getWidth() / 2;
    }

    @Test
    public void aSwipeOfOnePaneBringsTheOtherToTheSameChapter() {
        showTwoPanes(false);
        swipe(0, 2);
        // Swiping the first pane to chapter 2 also turns the second pane to chapter 2.
        assertEquals(2, pager(1).getCurrentItem());
        assertTrue(shown(pager(1)).contains("When evening came they lit the lamp and told old stories."));
        swipe(1, 1);
        assertEquals(1, pager(0).getCurrentItem());
        // A swipe in the second pane moves the first pane and the current page as well.
        assertEquals(1, library().getCurrentPage().getNumber());
    }

    /**
     * A link of one pane opens its reference: in the book shown, the panes turn to its chapter;
     * in another book, the viewer opens that book at its chapter.
     */
    @Test
    public void aLinkOfOnePaneOpensItsReference() {
        showTwoPanes(false);
        // A reference in the book shown only turns the panes to its chapter.
        app.onLinkSelected(new Link("MRK.2.1", LinkKey.NONE), "Mark 2:1");
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager(1).getCurrentItem());
        assertTrue(shown(pager(1)).contains("When evening came they lit the lamp and told old stories."));
        // The collection prefix names another book, so the viewer reopens and is read back from
        // the content container.
        app.onLinkSelected(new Link("C01|JUD.1.2", LinkKey.NONE), "Jude 1:2");
        ShadowLooper.idleMainLooper();
        viewer = (AudioPlayerFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown(pager(1)).contains("Greetings to all the friends who read this letter."));
        // The verse of the reference becomes the highlight.
        assertEquals("2", library().getHighlight());
    }

    /**
     * The panes start even, the separator's handle between them; a drag moves it.
     */
    @Test
    public void draggingTheSeparatorResizesThePanes() {
        showTwoPanes(false);
        int width = pager(0).getMeasuredWidth();
        assertEquals(width, pager(1).getMeasuredWidth());
        // The handle is centred where the first pane ends.
        assertEquals(width, handleCentre());
        touch(MotionEvent.ACTION_DOWN, 150);
        // A drag from x 150 to x 100 moves the separator 50 px left: the first pane shrinks by 50
        // and the second grows.
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(width - 50, pager(0).getMeasuredWidth());
        assertTrue(pager(1).getMeasuredWidth() > width);
        assertEquals(width - 50, handleCentre());
    }

    @Test
    public void aTapOnTheSeparatorHidesTheFirstPane() {
        showTwoPanes(true);
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        // A hidden pane is measured 1 px wide, not 0.
        assertEquals(1, pager(0).getMeasuredWidth());
    }

    /**
     * A drag never moves the separator off the panes; a tap hides the first pane only where the
     * collection lets its books be read in one pane, and a tap on the hidden pane brings back the
     * split it had; the layout keeps the split for the next viewer.
     */
    @Test
    public void theSeparatorsRules() {
        showTwoPanes(false);
        // all is the pane container's width, and line is the separator's width.
        int all = ((View) pager(0).getParent()).getMeasuredWidth();
        int line = ((ViewGroup) pager(0).getParent()).getChildAt(1).getMeasuredWidth();
        touch(MotionEvent.ACTION_DOWN, 150);
        // A drag far to the right stops where the first pane fills all but the separator; a drag
        // far to the left stops at 0.
        touch(MotionEvent.ACTION_MOVE, all * 3);
        assertEquals(all - line, pager(0).getMeasuredWidth());
        touch(MotionEvent.ACTION_MOVE, -all);
        assertEquals(0, pager(0).getMeasuredWidth());
        touch(MotionEvent.ACTION_MOVE, all / 4);
        touch(MotionEvent.ACTION_UP, all / 4);
        int width = pager(0).getMeasuredWidth();
        // Only a loose range is checked around all/4, the point where the drag was released.
        assertTrue(width > all / 8 && width < all / 2);
        // Single pane is not allowed yet, so this tap leaves the width as it was.
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        assertEquals(width, pager(0).getMeasuredWidth());
        library().findBook("C01").getOptions().putBoolean("bc-allow-single-pane", true);
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        // Now allowed, a tap hides the first pane, and the next tap brings back the width it had.
        assertEquals(1, pager(0).getMeasuredWidth());
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        assertEquals(width, pager(0).getMeasuredWidth());
        // The layout keeps the first pane's share in whole percent.
        confirmLayout();
        // Kept in whole percent, the width can round by up to one percent, plus 1 px. For example,
        // with all at 1000 px the tolerance is 11 px.
        assertEquals(width, pager(0).getMeasuredWidth(), all / 100.0 + 1);
    }
}

package app.reader.fragments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.TestHost;
import app.annotations.Annotation;
import app.audio.AudioListener;
import app.audio.AudioPlayer;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Term;
import app.layoutdialog.LayoutModeDialog;
import app.playback.AudioSearchListener;
import app.quiz.QuizRenderer;
import app.reader.ReaderApp;
import app.render.HtmlRenderer;
import app.render.LayoutMode;
import app.search.SortedNameList;
import app.search.VerseRange;
import app.ui.ContentHost;
import app.video.IndexGroup;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.OnTextChangedListener;

/**
 * The tests' reader activity (MainActivity does not exist yet): it hosts the pages and writes down
 * what they tell it, one line each.
 */
public class ChapterHost extends TestHost implements ContentHost, ViewPager.OnPageChangeListener, OnScreenTapListener, OnFontSizeChangedListener,
        OnTextChangedListener, AudioListener, LinkPopupFragment.OnPopupLinkListener, LayoutModeDialog.LayoutModeListener,
        ChapterFragment.OnScrollPositionChangedListener, ChapterFragment.OnPageLoadedListener,
        ChapterFragment.OnVerseSelectedListener, ChapterFragment.OnSelectedTextListener,
        BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener {

    final List<String> told = new ArrayList<>();
    private final Map<String, Object> drawables = new HashMap<>();

    /**
     * Starts a host and shows the page of the book in it.
     */
    static ChapterFragment showPage(String bookId, int pageIndex) {
        ChapterHost host = Robolectric.buildActivity(ChapterHost.class).setup().get();
        ChapterFragment page = ChapterFragment.newInstance(bookId, "C01", pageIndex, 0);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /**
     * The host's part in playing audio: the media player's shadow learns the length of the
     * sample's audio files (each is two seconds long, as app.xml says), which it can't read.
     */
    public static void hearSampleAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Starts a host and shows the book viewer on the book, with the collections of the current
     * layout shown, as the reader activity does before it opens the viewer.
     */
    static AudioPlayerFragment showBook(String bookId) {
        hearSampleAudio();
        ChapterHost host = Robolectric.buildActivity(ChapterHost.class).setup().get();
        host.app().getBibleReader().reloadBooks();
        AudioPlayerFragment viewer = AudioPlayerFragment.newInstance(bookId);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();
        return viewer;
    }

    private ReaderApp app() {
        return (ReaderApp) getApplication();
    }

    public void setDisplayedPage(Bible bible, Book book, Term page) {
        told.add("shown " + book.getBookId() + " " + (page != null ? page.getNumber() : 0));
    }

    public AudioSearchListener getAudioSearchListener() {
        return null;
    }

    public void onAnnotationsChanged() {
        told.add("annotations changed");
    }

    public void onBookEdited(Book book) {
        told.add("edited " + book.getBookId());
    }

    public void loadBook(Bible bible, Book book) {
        app().getBibleReader().loadBook(bible, book);
    }

    public HtmlRenderer getRenderer() {
        return app().getDocumentSession().getRenderer();
    }

    public QuizRenderer getQuizRenderer(Bible bible, Book book) {
        return new QuizRenderer(book.getSharedStore());
    }

    public Map<String, Object> getDrawableCache() {
        return drawables;
    }

    public String getBookTitle(Bible bible, Book book) {
        return book.getTitle();
    }

    public void onScreenTap() {
        told.add("tap");
    }

    public void onScreenDoubleTap() {
        told.add("double tap");
    }

    public void onFontSizeChanged() {
        told.add("font size");
    }

    public void onTextChanged() {
        told.add("text changed");
    }

    public void playAudio(String name, AudioPlayer.Callback callback) {
        told.add("play " + name);
    }

    public void onReferenceLink(Bible bible, LinkTarget target, int position) {
        told.add("reference " + target.getRef());
    }

    public void onFootnoteLink(Bible bible, int number, LinkIndex links) {
        told.add("footnote " + number + " of " + links.getFootnotes().size());
    }

    public void onEndnoteLink(Bible bible, int number, LinkIndex links) {
        told.add("endnote " + number);
    }

    public void onCrossReferenceLink(Bible bible, int number, LinkIndex links) {
        told.add("cross reference " + number + " of " + links.getCrossReferences().size());
    }

    public void onBibleLink(Bible bible, int number) {
        told.add("glossary " + bible.getName() + " " + number);
    }

    public void onImageLink(int number, LinkIndex links) {
        told.add("image " + number);
    }

    public void onNoteLink(Annotation annotation) {
        told.add("note " + annotation.getElementId());
    }

    public void onVideoDownloadEnded(IndexGroup video) {
        told.add("video " + video.getFileName());
    }

    public void onConfirmChanged(boolean changed) {
    }

    public void onItemSelected(LayoutMode mode, int itemIndex, Bible collection) {
    }

    public void onItemPreviewed(LayoutMode mode, int itemIndex, Bible collection) {
    }

    public void onDialogDismissed() {
    }

    public void onViewerButtonClicked() {
        told.add("viewer button");
    }

    public void onScrollPositionChanged(VerseRange range, String collectionId) {
        told.add("scrolled " + range.getStartId() + " " + range.getEndId() + " " + range.getPercent());
    }

    public void onPageReady() {
        told.add("page ready");
    }

    public void onVerseSelected(String verse) {
        told.add("verse " + verse);
    }

    public void onPaneChanged(int paneIndex) {
    }

    public void onSelectionCleared() {
        told.add("selection cleared");
    }

    public boolean onSelectionUpdated(Bible bible, boolean hasBookmark) {
        told.add("selection bookmarked " + hasBookmark);
        return true;
    }

    public void saveSelection(Bible bible, Book book, Term page, SortedNameList selection) {
    }

    public void onSelectionChanged(int paneIndex) {
    }

    public void onVerseRangeSelected(Bible bible, Book book, String start, String end) {
    }

    public void onTextShared(LinkTarget reference, String text, String link) {
        told.add("note on " + (reference != null ? reference.getRef() : null) + ": " + text);
    }

    public void onSelectionDismissed() {
    }

    public void onHighlight(int color) {
    }

    public void onClearHighlight() {
    }

    public void onBookTitleChanged(Book book) {
        told.add("title " + book.getBookId());
    }

    public void onFragmentDestroyed(BaseAudioFragment fragment) {
    }

    public void onLibraryReload() {
    }

    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    public void onPageSelected(int position) {
        told.add("page " + position);
    }

    public void onPageScrollStateChanged(int state) {
    }
}

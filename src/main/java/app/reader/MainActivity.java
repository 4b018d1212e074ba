/*
 * Implements the listener and host interfaces that the reader's fragments and views call, and
 * answers nearly each one by passing it to a handler of ReaderActivity or to the book viewer
 * fragment. Selection, highlight, scroll and pane calls go to the AudioPlayerFragment that
 * findBookViewer returns, and each does nothing when there is none. Book loading and rendering go
 * to the app's DocumentSession, so all panes share one renderer. It also starts the system
 * download of missing videos and plays short named audio files.
 */
package app.reader;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import app.annotations.Annotation;
import app.audio.AudioListener;
import app.audio.AudioPlayer;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Term;
import app.caption.MediaSource;
import app.host.ImageHost;
import app.layoutdialog.LayoutModeDialog;
import app.playback.AudioSearchListener;
import app.quiz.QuizRenderer;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.BaseAudioFragment;
import app.reader.fragments.ChapterFragment;
import app.reader.fragments.LinkPopupFragment;
import app.reader.fragments.SearchFragment;
import app.reader.fragments.SearchTask;
import app.reader.fragments.TextOnImageFragment;
import app.render.HtmlRenderer;
import app.search.SortedNameList;
import app.search.VerseRange;
import app.ui.ContentHost;
import app.util.StringUtils;
import app.video.IndexGroup;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.OnTextChangedListener;

/**
 * The app's launcher: the reader screen. It answers the host interfaces the fragments check when
 * they attach with the reader's own handlers.
 */
public class MainActivity extends ReaderActivity implements SearchTask.SearchListener,
        LinkPopupFragment.OnPopupLinkListener, OnScreenTapListener, OnFontSizeChangedListener,
        OnTextChangedListener, AudioListener, LayoutModeDialog.LayoutModeListener, ContentHost,
        ChapterFragment.OnScrollPositionChangedListener, ChapterFragment.OnPageLoadedListener,
        ChapterFragment.OnVerseSelectedListener, ChapterFragment.OnSelectedTextListener,
        BaseAudioFragment.DestroyListener, BaseAudioFragment.ReloadListener, ImageHost {

    /**
     * The pages' tinted images, by image and colour.
     */
    private final Map<String, Object> drawableCache = new HashMap<>();

    /**
     * The first result is in the search screen's list (a tablet's): its progress ends there.
     */
    @Override
    public void onFirstResult() {
        // Looked up by the tag "Search" each time; on a layout without that fragment nothing
        // happens.
        SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentByTag("Search");
        if (search != null) {
            search.hideProgress();
        }
    }

    @Override
    public void onReferenceLink(Bible bible, LinkTarget target, int position) {
        // Each link callback maps to the ReaderActivity handler of the same kind, so links from
        // every pane are handled in one place.
        onScriptureReferenceSelected(bible, target, position);
    }

    @Override
    public void onScreenTap() {
        onViewerTouched();
    }

    @Override
    public void onScreenDoubleTap() {
        onDoubleTap();
    }

    @Override
    public void onFontSizeChanged() {
        onTextSizeChanged();
    }

    /**
     * The editor's text changed: undo and redo are shown again.
     */
    @Override
    public void onTextChanged() {
        onMenuStateChanged();
    }

    @Override
    public void onFootnoteLink(Bible bible, int number, LinkIndex links) {
        onFootnoteSelected(bible, number, links);
    }

    @Override
    public void onCrossReferenceLink(Bible bible, int number, LinkIndex links) {
        onCrossReferenceSelected(bible, number, links);
    }

    /**
     * A glossary link: the entry's popup.
     */
    @Override
    public void onBibleLink(Bible bible, int number) {
        onGlossaryEntrySelected(bible, number);
    }

    @Override
    public void onImageLink(int number, LinkIndex links) {
        onImageSelected(number, links);
    }

    @Override
    public void onNoteLink(Annotation annotation) {
        onAnnotationSelected(annotation);
    }

    /**
     * The video's file is not on the device: the system download manager fetches it from its
     * online address into the app's movies folder, one download per address at a time; the
     * download receiver hears it end.
     */
    @Override
    public void onVideoDownloadNeeded(IndexGroup video) {
        String url = video.getUrl();
        // Videos that are not online, and addresses already downloading, are skipped, so repeated
        // calls for one video enqueue it once.
        if (video.isOnline() && !getAppContext().isDownloading(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Without a title of its own, the download is named by the video's file name.
            request.setTitle(video.hasTitle() ? video.getTitle() : video.getFileName());
            // The file goes to the app's own external Movies folder under the video's file name.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_MOVIES, video.getFileName());
            getAppContext().markDownloading(url);
            // The id that enqueue returns is saved in the app configuration.
            getAppConfig().saveDownloadId(downloadManager().enqueue(request));
        }
    }

    /**
     * The audio a page names (a quiz's question or answer, an "A-" link) is the file of that name
     * in the folder of the app's audio source; it plays once ready, and the callback hears it end.
     * Without that file the callback hears at once that there is nothing to play.
     */
    @Override
    public void playAudio(String name, AudioPlayer.Callback callback) {
        // Only the first enabled source is searched; having no enabled source counts as a missing
        // file.
        MediaSource source = getAppConfig().getSettingsData().findEnabledSource();
        // findAudioFile answers "" for a missing file, which the isEmpty test below relies on.
        String path = (source != null) ? getAppContext().getDocumentSession().findAudioFile(name, source) : "";
        if (!path.isEmpty()) {
            // A new player is made for each call; the prepared listener starts it, so playback
            // begins only once load has prepared the file.
            AudioPlayer player = new AudioPlayer(this);
            player.setCallback(callback);
            player.setOnPreparedListener(AudioPlayer::start);
            player.load(path);
        } else if (callback != null) {
            // The callback gets null because no player was made; a null callback hears nothing.
            callback.onCompletion(null);
        }
    }

    /**
     * The button of a pane that names its collection opens the layout screen.
     */
    @Override
    public void onViewerButtonClicked() {
        openLayoutScreen();
    }

    /**
     * The collection chooser closed without a choice: the layout stays as it is.
     */
    @Override
    public void onDialogDismissed() {
    }

    /**
     * A pane shows a page: when it is the page being read (not a neighbour the pager makes
     * beforehand), the title bar shows its book and chapter.
     */
    @Override
    public void setDisplayedPage(Bible bible, Book book, Term page) {
        // The comparison is by identity with the session's current page, so pages the pager
        // prepares ahead do not change the title.
        if (page == getSession().getCurrentPage()) {
            onChapterShown(book, page);
        }
    }

    /**
     * The audio files a book's search finds on the device are played from there: the toolbar's
     * audio item is drawn again for them.
     */
    @Override
    public AudioSearchListener getAudioSearchListener() {
        return (book, found) -> {
            // Only a search that found at least one file redraws the menu.
            if (found > 0) {
                supportInvalidateOptionsMenu();
            }
        };
    }

    /**
     * The book's text was changed in the editor: its collection's pages are rendered again.
     */
    @Override
    public void onBookEdited(Book book) {
        // The collection used is the one holding the book; all its books' pages are marked to be
        // rendered again.
        getAppContext().getDocumentSession().reloadCollection(getSession().findBookOf(book));
    }

    @Override
    public void loadBook(Bible bible, Book book) {
        getAppContext().getDocumentSession().loadBook(bible, book);
    }

    @Override
    public HtmlRenderer getRenderer() {
        return getAppContext().getDocumentSession().getRenderer();
    }

    @Override
    public QuizRenderer getQuizRenderer(Bible bible, Book book) {
        // A new renderer is made on every call, from the book's quiz.
        return new QuizRenderer(book.getQuiz());
    }

    @Override
    public Map<String, Object> getDrawableCache() {
        return drawableCache;
    }

    /**
     * The book's name as the title bar shows it.
     */
    @Override
    public String getBookTitle(Bible bible, Book book) {
        return book.getTitle();
    }

    /**
     * A pane of a two-pane layout scrolled to a verse: the pane of the named collection follows.
     */
    @Override
    public void onScrollPositionChanged(VerseRange range, String collectionId) {
        AudioPlayerFragment viewer = findBookViewer();
        if (viewer != null) {
            viewer.scheduleBookSwitch(range, collectionId);
        }
    }

    @Override
    public void onPageReady() {
    }

    /**
     * A verse link ("V-"): a verse number of the page, which the renderer writes bare; that verse
     * of the current chapter is gone to.
     */
    @Override
    public void onVerseSelected(String verse) {
        // The chapter is the current page's number and the verse is the start of the range parsed
        // from the link text.
        onChapterSelected(getSession().getCurrentPage().getNumber(), StringUtils.parseRangeStart(verse));
    }

    @Override
    public void onPaneChanged(int paneIndex) {
    }

    /**
     * The selection of a pane is empty: the text-selection bar closes.
     */
    @Override
    public void onSelectionCleared() {
        onSelectionDismissed();
    }

    /**
     * The text-selection bar of the viewer shows for the selection; the answer is whether it was
     * shown.
     */
    @Override
    public boolean onSelectionUpdated(Bible bible, boolean hasBookmark) {
        AudioPlayerFragment viewer = findBookViewer();
        // Also false when no viewer is found, so the caller treats the bar as not shown.
        return viewer != null && viewer.showTextSelectBar(bible, hasBookmark);
    }

    /**
     * The selected verses get a note.
     */
    @Override
    public void saveSelection(Bible bible, Book book, Term page, SortedNameList selection) {
        // The selected verses go to onAddNote together with the collection, book and page they are
        // on.
        onAddNote(bible, book, page, selection);
    }

    /**
     * A selection in a pane makes that pane the active one.
     */
    @Override
    public void onSelectionChanged(int paneIndex) {
        AudioPlayerFragment viewer = findBookViewer();
        if (viewer != null) {
            // The viewer's own active pane follows the pane where the selection was made.
            viewer.setActivePane(paneIndex);
        }
    }

    /**
     * The text-on-image screen's text (and its reference) goes to its editing screen.
     */
    @Override
    public void onVerseRangeSelected(Bible bible, Book book, String start, String end) {
        onEditTextOnImage(bible, book, start, end);
    }

    /**
     * A page's text (the text selected in it, whose reference is null) goes onto a picture: the
     * text-on-image screen opens with the text and the reference given, the link (empty for a
     * selection) as its reference line.
     */
    @Override
    public void onTextShared(LinkTarget reference, String text, String link) {
        onOpenTextOnImage(reference, text, link);
    }

    @Override
    public void onSelectionDismissed() {
        AudioPlayerFragment viewer = findBookViewer();
        if (viewer != null) {
            viewer.hideSelectBars();
        }
    }

    /**
     * The selected verses are highlighted in the colour.
     */
    @Override
    public void onHighlight(int color) {
        AudioPlayerFragment viewer = findBookViewer();
        if (viewer != null) {
            viewer.highlightSelection(color);
        }
    }

    /**
     * The highlights of the selected verses are removed.
     */
    @Override
    public void onClearHighlight() {
        AudioPlayerFragment viewer = findBookViewer();
        if (viewer != null) {
            viewer.clearAndSaveSelection();
        }
    }

    @Override
    public void onFragmentDestroyed(BaseAudioFragment fragment) {
    }

    /**
     * No library could be had: the app starts again, which loads it.
     */
    @Override
    public void onLibraryReload() {
        onRestartRequested();
    }

    /**
     * The text-on-image screen saved its picture (into the downloads or the media store, where
     * the user finds it); the reader stays on that screen and is told it was saved.
     */
    @Override
    public void onImageReady(String path, Uri uri) {
        // The message comes from localizeString by the key "Text_On_Image_Saved" and stays up for
        // the long duration.
        Toast.makeText(this, localizeString("Text_On_Image_Saved"), Toast.LENGTH_LONG).show();
    }

    /**
     * A granted permission request resumes the work that asked for it (the base resumes 200 and
     * 203): the text-on-image screen's, else the book viewer's, by the command of the same id.
     */
    @Override
    protected void handleRequestResult(int requestCode) {
        // The base handles its own codes first; the same code is then also passed on below.
        super.handleRequestResult(requestCode);
        // The fragment in the content container decides: a text-on-image screen takes the code
        // itself, anything else runs the toolbar command with that id.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        if (shown instanceof TextOnImageFragment) {
            ((TextOnImageFragment) shown).onRequestGranted(requestCode);
        } else {
            onToolbarCommand(requestCode);
        }
    }
}

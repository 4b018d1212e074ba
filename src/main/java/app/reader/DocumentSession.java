/*
 * Holds the reading state around a BibleReader: which books are loaded and current, the renderer
 * that turns pages into HTML, the annotation store, the audio to fetch and the page last read in
 * each book. Navigation runs navigateTo, then selectBook, then loadBook, so content and glossary
 * are read on demand before the reader's current book and page change. Preferences, file store,
 * annotation controller and audio controller arrive through setters and must be set before the
 * methods that use them run, for example onAppStarted and setPage. The reading history lives in
 * memory; savePreferences writes it as one comma-separated preference and onAppStarted reads it
 * back.
 */
package app.reader;

import android.content.SharedPreferences;

import app.audio.AudioController;
import app.audio.AudioRequest;
import app.audio.DownloadManager;
import app.bible.Audio;
import app.bible.AudioQueue;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.caption.BookOptions;
import app.caption.LaunchOptions;
import app.caption.MediaSource;
import app.caption.MediaSourceList;
import app.common.DownloadListener;
import app.config.AppConfig;
import app.drawer.Permissions;
import app.drawer.TextRenderer;
import app.output.OutputFormat;
import app.render.HtmlRenderer;
import app.settings.SettingItem;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reading session on the library: the book being read and the link whose popup is shown.
 */
public class DocumentSession {

    private final BibleReader reader;
    private String annotationId;
    private Permissions fileStore;
    private final TextRenderer textRenderer = new TextRenderer();
    private HtmlRenderer renderer;
    private List<String> illustrations;
    private AnnotationController annotations;
    private SharedPreferences preferences;
    /**
     * Final and cleared in place by onAppStarted, so a reference taken from getReadingHistory
     * stays valid.
     */
    private final ReadingHistory readingHistory = new ReadingHistory();
    private AudioController audioController;
    private DownloadManager downloadManager;
    /**
     * Starts empty, so getNextRequest falls back to the current page's audio until setAudioQueue
     * supplies items.
     */
    private AudioQueue audioQueue = new AudioQueue();

    public DocumentSession(BibleReader reader) {
        this.reader = reader;
    }

    public BibleReader getReader() {
        return reader;
    }

    /**
     * The note link of the current page whose popup is shown, such as "X-0".
     */
    public String getAnnotationId() {
        return annotationId;
    }

    public void setAnnotationId(String annotationId) {
        this.annotationId = annotationId;
    }

    /**
     * Makes the book the current one, its content loaded.
     */
    public void selectBook(Bible bible, Book book) {
        loadBook(bible, book);
        // Content is loaded before the book becomes current, so code that reacts to the new
        // current book finds its text ready.
        reader.setCurrentBook(book);
    }

    /**
     * Reads the book's content, when it was not read yet, from the collection that holds it (the
     * collection given is the one shown, which may be another: a book tab is held by none), and
     * the entries of that collection's glossary, so that its pages link their glossary words.
     */
    public void loadBook(Bible bible, Book book) {
        Bible holder = reader.findBookOf(book);
        // When findBookOf finds no holder, the shown collection serves for both the content and
        // the glossary below.
        Bible collection = (holder != null) ? holder : bible;
        if (!book.hasContent()) {
            reader.loadBook(collection, book);
        }
        Book glossary = collection.getGlossary();
        // An empty entry list means this collection's glossary has not been rendered yet;
        // rendering it fills the entries, so later calls skip this block.
        if (glossary != null && collection.getGlossaryEntries().isEmpty()) {
            if (!glossary.hasContent()) {
                reader.loadBook(collection, glossary);
            }
            // Goes through getRenderer rather than the field so a renderer exists even on the
            // first call.
            getRenderer().renderChapterParts(collection, glossary);
        }
    }

    /**
     * Goes to the page of the book; with addToHistory the place goes into the history too.
     */
    public void navigateTo(Bible bible, Book book, Term page, boolean addToHistory) {
        selectBook(bible, book);
        reader.setCurrentPage(page);
        if (addToHistory) {
            // The history records the collection passed in, which can differ from the one holding
            // the book.
            reader.getHistory().add(new LinkTarget(bible.getName(), book.getBookId(), page.getNumber()));
        }
    }

    /**
     * The text of the About page, read from the file the app definition names, its %app-name%,
     * %version-name% and the like expanded as the library's other texts are; empty when the app
     * has none or it cannot be read.
     */
    public String getAboutText() {
        LaunchOptions about = reader.getLaunchOptions();
        String text = about.isEnabled() ? reader.getTextLoader().resolveContent(about.getValue()) : null;
        return (text != null) ? reader.expandPlaceholders(text) : "";
    }

    /**
     * The renderer of the app's pages, made on first use and kept; it finds the pictures the pages'
     * figures name among the illustrations.
     */
    public HtmlRenderer getRenderer() {
        if (renderer == null) {
            renderer = new HtmlRenderer(reader, OutputFormat.APP);
            // The illustrations are handed over only when the renderer is made; a later
            // setIllustrations reaches the pages once the renderer is made again, as after
            // applySetting.
            renderer.setIds(illustrations);
        }
        return renderer;
    }

    /**
     * The paths of the pictures the pages' figures can name.
     */
    public void setIllustrations(List<String> illustrations) {
        this.illustrations = illustrations;
    }

    public HtmlRenderer getHtmlBuilder() {
        return getRenderer();
    }

    /**
     * The annotations of the current book changed: its pages are rendered again when next shown.
     */
    public void notifyChanged() {
        Book book = reader.getCurrentBook();
        if (book != null) {
            for (Term page : book.getPages()) {
                page.refresh();
            }
        }
    }

    /**
     * Drops the places of the history that are no longer in the library.
     */
    public void refreshHistory() {
        reader.getHistory().removeIf(item -> {
            LinkTarget target = item.getTarget();
            // A place with no collection id is resolved against the app's primary collection.
            Bible bible = target.hasCollection() ? reader.findBook(target.getCollectionId()) : reader.getPrimaryBook();
            // The place is dropped when either its collection or its book no longer resolves.
            return (bible == null) || (bible.findBook(target.getBookCode()) == null);
        });
    }

    /**
     * The session plays the audio of the pages too.
     */
    public DocumentSession getActivePlaybackSession() {
        return this;
    }

    /**
     * Where the app's files are kept.
     */
    public Permissions getFileStore() {
        return fileStore;
    }

    public void setFileStore(Permissions fileStore) {
        this.fileStore = fileStore;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    /**
     * Where the annotations of the pages are kept.
     */
    public void setAnnotationController(AnnotationController annotations) {
        this.annotations = annotations;
    }

    public AnnotationController getAnnotationStore() {
        return annotations;
    }

    /**
     * A pane shows the page of the book: it shows the annotations kept for it.
     */
    public void setPage(Book book, Term page) {
        Bible bible = reader.findBookOf(book);
        // No annotations are loaded for a book that no collection holds.
        if ((bible != null) && (page != null)) {
            annotations.load(bible, book, page);
        }
    }

    /**
     * Reads the timings of the page's audio, when they were not read yet.
     */
    public void loadTimings(Book book, Term page) {
        reader.loadTimings(book, page);
    }

    /**
     * The path of the file in the folder of its media source; "" when it is not there.
     */
    public String findAudioFile(String fileName, MediaSource source) {
        String path = FileUtils.joinPath(fileStore.getPathFor(source), fileName);
        // Answers "" rather than null, so callers test with isEmpty, as MainActivity.playAudio
        // does.
        return FileUtils.exists(path) ? path : "";
    }

    /**
     * Puts the audio of the reference, read from the source path, at the output path; with
     * replace an output already there is overwritten, else kept.
     */
    public void startPlayback(LinkTarget reference, Audio audio, String sourcePath, String outputPath, DownloadListener.Callback callback, boolean replace) {
        try {
            // The output's folder is made first, since Files.copy does not create missing parent
            // folders.
            FileUtils.ensureFolder(new File(outputPath).getParent());
            // With replace false an existing output is kept and nothing is copied;
            // REPLACE_EXISTING matters only when replace is true.
            if (replace || !FileUtils.exists(outputPath)) {
                Files.copy(new File(sourcePath).toPath(), new File(outputPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare the audio of " + reference.getRef(), e);
        }
    }

    /**
     * The preferences where the reader keeps the book and chapter it was reading ("book",
     * "chapter") and the session keeps its reading history.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The app starts: the settings chosen and the page last read in each book are read back from
     * the preferences.
     */
    public void onAppStarted() {
        for (SettingItem setting : reader.getSettings()) {
            // Settings without a key are never read back, and a key with no stored value keeps its
            // default.
            String value = (setting.getKey() != null) ? preferences.getString(setting.getKey(), null) : null;
            if (value != null) {
                setting.setValue(value);
                // Every value also sets the checked state: "true" in any letter case checks the
                // item, any other value unchecks it.
                setting.setChecked(Boolean.parseBoolean(value));
                // applySetting puts the value into the app options and preferences and drops the
                // renderer, so stored choices take effect at start just as when chosen.
                applySetting(setting);
            }
        }
        readingHistory.clear();
        // Entries are "bookId.number" joined by commas, as savePreferences writes them; for
        // example "GEN.3,JHN.1" gives GEN to 3 and JHN to 1.
        for (String entry : preferences.getString("reading-history", "").split(",")) {
            // Splitting at the last dot keeps a book id with dots whole; dot > 0 skips the single
            // empty entry that splitting an empty string gives.
            int dot = entry.lastIndexOf('.');
            if (dot > 0) {
                readingHistory.put(entry.substring(0, dot), Integer.parseInt(entry.substring(dot + 1)));
            }
        }
    }

    public void savePreferences(SharedPreferences.Editor editor) {
        StringBuilder entries = new StringBuilder();
        for (Map.Entry<String, Integer> entry : readingHistory.entrySet()) {
            // The separator goes before every entry but the first; HashMap iteration gives the
            // entries in no fixed order.
            entries.append(entries.length() > 0 ? "," : "").append(entry.getKey()).append('.').append(entry.getValue());
        }
        editor.putString("reading-history", entries.toString());
    }

    public ReadingHistory getReadingHistory() {
        return readingHistory;
    }

    /**
     * The book the reader was reading last, when the app's collection still has it.
     */
    private Book findSavedBook() {
        Bible bible = reader.getPrimaryBook();
        String bookId = preferences.getString("book", "");
        return ((bible != null) && !bookId.isEmpty()) ? bible.findBook(bookId) : null;
    }

    public boolean hasSavedReference() {
        return findSavedBook() != null;
    }

    /**
     * The book read last, else the first book of the app's collection.
     */
    public Book getStartBook() {
        Book book = findSavedBook();
        // With no saved book still in the collection, the first book of the primary collection is
        // used.
        return (book != null) ? book : reader.getPrimaryBook().getFirstBook();
    }

    /**
     * The chapter last read in the book (0 for its introduction); -1 when none was read.
     */
    public int getSavedChapterNumber(Book book) {
        // The book saved as last read takes its chapter from the "chapter" preference; any other
        // book takes it from the reading history.
        if (book.getBookId().equals(preferences.getString("book", ""))) {
            return preferences.getInt("chapter", -1);
        }
        Integer number = readingHistory.get(book.getBookId());
        // A book never read gives -1, kept apart from 0, the introduction.
        return (number != null) ? number : -1;
    }

    /**
     * The reader chose a value of a setting: it is kept in the app's options and its state (the
     * interface language in the language of the app's texts), and in the preferences for the next
     * start. The renderer read the options when it was made, so the next page gets a new one.
     */
    public void applySetting(SettingItem setting) {
        AppConfig config = reader.getAppState();
        // The value goes into both the settings map and the state preferences;
        // prepareSettingChange reads the settings map back.
        config.getSettingsMap().putString(setting.getKey(), setting.getValue());
        config.getStatePrefs().putString(setting.getKey(), setting.getValue());
        if ("interface-language".equals(setting.getKey())) {
            config.getLanguageSelector().setLanguage(setting.getValue());
        }
        preferences.edit().putString(setting.getKey(), setting.getValue()).apply();
        // Cleared so that the next getRenderer builds a renderer with the new options and the
        // current illustrations.
        renderer = null;
    }

    /**
     * The place of the page at the index of a pager over the current book of the collection. The
     * book's front matter, when it has one, is the first page and gives no page here.
     */
    public Locator getReference(Bible bible, int index) {
        Book book = reader.getCurrentBook();
        Term page = null;
        if (book != null) {
            List<Term> pages = reader.getPages(book);
            // Index 0 is then the front matter, giving pageIndex -1 and no page; with front
            // matter, index 3 gives pages.get(2).
            int pageIndex = book.hasFrontMatter() ? index - 1 : index;
            if (pages != null && pageIndex >= 0 && pageIndex < pages.size()) {
                page = pages.get(pageIndex);
            }
        }
        // An index out of range, or no current book, still gives a Locator, its page null.
        return new Locator(bible, book, page);
    }

    /**
     * The audio is at the place: its page becomes the page last read in its book.
     */
    public void onLocationChanged(Locator location) {
        // Overwrites the book's entry, so only the latest page of each book is kept.
        readingHistory.add(location.getBook(), location.getTerm());
    }

    /**
     * Reads the content of the book's tab books (such as its notes), when it was not read yet.
     */
    public void loadExtraContent(Bible bible, Book book) {
        for (Book tab : bible.getRelatedBooks(book)) {
            // Each tab goes through loadBook, so content already read is not read again, and the
            // given collection stands in for a tab that none holds.
            loadBook(bible, tab);
        }
    }

    /**
     * Another book becomes current: the page read in the book left is kept in the reading
     * history.
     */
    public void onBookSelected(Book previous, Book book) {
        // Read before the new book's page is set, so it is still the page of the book being left.
        Term page = reader.getCurrentPage();
        // Nothing is recorded on the first selection or when the same book is selected again.
        if ((previous != null) && (previous != book) && (page != null)) {
            readingHistory.add(previous, page);
        }
    }

    /**
     * A setting is about to be changed in a dialog: the items of the settings list show the values
     * kept in the app's options, as applySetting leaves them.
     */
    public void prepareSettingChange() {
        BookOptions options = reader.getAppState().getSettingsMap();
        for (SettingItem item : reader.getSettings()) {
            if ((item.getKey() != null) && options.hasKey(item.getKey())) {
                // Only keys the options hold are copied, so items never applied keep their current
                // values.
                item.setValue(options.getString(item.getKey()));
            }
        }
    }

    /**
     * The collection is shown in a changed layout: its pages are rendered again when next shown.
     */
    public void reloadCollection(Bible bible) {
        for (Book book : bible.getBooks()) {
            book.refreshPages();
        }
    }

    /**
     * The reader swiped to the page at the position among the pages the viewer shows of the
     * current book: its introduction first when it has one, then its pages.
     */
    public void setCurrentPage(Bible bible, int position) {
        Book book = reader.getCurrentBook();
        List<Term> pages = reader.getPages(book);
        boolean intro = (book != null) && book.hasFrontMatter();
        // With an introduction, position 0 is the introduction and position 4 gives pages.get(3);
        // without one, position 4 gives pages.get(4).
        int index = intro ? position - 1 : position;
        Term page = null;
        if (intro && (position == 0)) {
            page = book.getFrontMatter();
        } else if ((pages != null) && (index >= 0) && (index < pages.size())) {
            page = pages.get(index);
        }
        if (page != null) {
            // false keeps swipes out of the navigation history; the reading history records the
            // page instead.
            navigateTo(bible, book, page, false);
            readingHistory.add(book, page);
        }
    }

    /**
     * Keeps the session's state (the reading history) in the preferences now.
     */
    public void updateSession() {
        SharedPreferences.Editor editor = preferences.edit();
        savePreferences(editor);
        editor.apply();
    }

    /**
     * The next queued audio file, else the audio file of the current page, to fetch from its media
     * source; null when nothing is queued and the page has no audio file.
     */
    public AudioRequest getNextRequest() {
        MediaSourceList sources = reader.getAppSettings().getSettingsData();
        if (!audioQueue.isEmpty()) {
            // Items are taken from the front, one per call, so they play in the order queued.
            AudioQueue.Item item = audioQueue.remove(0);
            // The media source is passed as its index in the app's source list, found through its
            // id.
            return new AudioRequest(item.getBible(), item.getBook(), sources.indexOf(sources.findSourceById(item.getSourceId())), item.getFile());
        }
        Book book = reader.getCurrentBook();
        Term page = reader.getCurrentPage();
        Audio audio = ((book != null) && (page != null)) ? book.getSectionFor(page) : null;
        // A page with no audio section, or whose audio names no source, gives no request.
        if ((audio == null) || !audio.hasSource()) {
            return null;
        }
        // The collection is found again as the book's holder, since only the current book is known
        // here.
        return new AudioRequest(reader.findBookOf(book), book, sources.indexOf(sources.findSourceById(audio.getSourceId())), audio.getFile());
    }

    /**
     * The page's audio files queued to play one after the other; getNextRequest takes them in
     * order.
     */
    public void setAudioQueue(AudioQueue queue) {
        audioQueue = queue;
    }

    /**
     * The audio files fetched into the folders of their media sources; made on first use and kept.
     */
    public DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            // Made with the file store as it is at first use; a later setFileStore does not reach
            // it.
            downloadManager = new DownloadManager(fileStore);
        }
        return downloadManager;
    }

    /**
     * Whether the reader has the audio on or off.
     */
    public void setAudioController(AudioController audioController) {
        this.audioController = audioController;
    }

    /**
     * The reader has turned the audio off.
     */
    public boolean isStopped() {
        // setAudioController must have been called first; the audio counts as stopped whenever the
        // controller is off.
        return !audioController.isOn();
    }

    /**
     * The page last read in each book, by book id.
     */
    public static class ReadingHistory extends HashMap<String, Integer> {

        public void add(Book book, Term page) {
            // Keyed by book id, so a later page of the same book replaces the earlier one.
            put(book.getBookId(), page.getNumber());
        }
    }
}

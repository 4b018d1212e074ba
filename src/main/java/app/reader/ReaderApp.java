/*
 * Application object that owns the reader's shared state for the whole process. The library,
 * reading session, user data and audio source store are each made on first request and then
 * reused. Most of them are built on the library, so asking for any of them loads app.xml first. It
 * also keeps the set of URLs being downloaded, which tells whether the app is busy, and a stack of
 * contents item ids that contents screens push when they go deeper and pop when they go back.
 */
package app.reader;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import app.audio.AudioController;
import app.bible.BibleReader;
import app.book.handler.BookXmlHandler;
import app.config.AssetTextLoader;
import app.config.BuildSettings;
import app.drawer.AppContext;
import app.drawer.DrawerState;
import app.drawer.Permissions;
import app.drawer.TextRenderer;
import app.playback.DataSource;
import app.playback.PlaybackListener;

/**
 * The reader's application object (named in the manifest).
 */
public class ReaderApp extends AppContext {
    private BibleReader bibleReader;
    private DocumentSession documentSession;
    private UserData userData;
    /**
     * Last in, first out: push adds on top and poll takes the top, so going back retraces the
     * levels in reverse order.
     */
    private final Deque<String> contentsBackStack = new ArrayDeque<>();
    private PlaybackListener playbackListener;
    private final DataSource playerController = new DataSource();
    /**
     * Made on the same DataSource that getPlayerController returns, so both work on one player.
     */
    private final AudioController audioController = new AudioController(playerController);
    /**
     * A set, so marking a URL twice keeps one entry and a single clear removes it.
     */
    private final Set<String> downloads = new HashSet<>();
    private final DrawerState drawerState = new DrawerState();
    private final ReaderJsInterfaceBuilder jsInterfaceBuilder = new ReaderJsInterfaceBuilder();

    /**
     * Reads the app definition assets/app.xml into a new library whose books load from the assets.
     */
    public static BibleReader loadLibrary(Context context) throws Exception {
        BibleReader reader = new BibleReader(context.getPackageName());
        reader.setTextLoader(new AssetTextLoader(context.getAssets()));
        BookXmlHandler handler = new BookXmlHandler();
        handler.setLibrary(reader);
        // The handler fills the library it was given while SAX parses. The stream is closed even
        // when parsing throws.
        try (InputStream input = context.getAssets().open("app.xml")) {
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
        }
        // The collections of the current layout are the ones shown.
        reader.reloadBooks();
        return reader;
    }

    /**
     * Loaded on first use and kept.
     */
    @Override
    public BibleReader getBibleReader() {
        // Any failure to read the definition becomes an unchecked exception, so every caller can
        // fail this way, whether it calls directly or goes through the session, user data or
        // notification helper. A failed load leaves the field null, so the next call tries again.
        if (bibleReader == null) {
            try {
                bibleReader = loadLibrary(this);
            } catch (Exception e) {
                throw new IllegalStateException("The app definition cannot be read", e);
            }
        }
        return bibleReader;
    }

    /**
     * The reading session on the library, made on first use and kept.
     */
    public DocumentSession getDocumentSession() {
        if (documentSession == null) {
            documentSession = new DocumentSession(getBibleReader());
            // The session is set up only here; every later caller gets this same instance with
            // these collaborators.
            documentSession.setAnnotationController(new AnnotationController(this, getBibleReader()));
            documentSession.getTextRenderer().setAssets(getAssets());
            documentSession.setFileStore(new Permissions(this));
            documentSession.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            documentSession.setAudioController(audioController);
            documentSession.setIllustrations(listIllustrations());
        }
        return documentSession;
    }

    /**
     * The pictures of the assets' illustrations folder, by their paths there: the files the
     * pages' figures name.
     */
    private List<String> listIllustrations() {
        List<String> paths = new ArrayList<>();
        String folder = BuildSettings.getIllustrationsFolder();
        try {
            // Asset names come back relative to the folder, so the folder is put in front: a file
            // a.png gives folder/a.png.
            for (String name : getAssets().list(folder)) {
                paths.add(folder + "/" + name);
            }
        } catch (IOException e) {
            // no illustrations folder: the figures show no picture
        }
        return paths;
    }

    /**
     * Keeps where the remote audio was found; made on first use and kept.
     */
    public PlaybackListener getPlaybackListener() {
        if (playbackListener == null) {
            playbackListener = new AudioSourceStore(this, getBibleReader());
        }
        return playbackListener;
    }

    /**
     * Makes the object the scripts of the pages call.
     */
    public ReaderJsInterfaceBuilder getJsInterfaceBuilder() {
        return jsInterfaceBuilder;
    }

    public DataSource getPlayerController() {
        return playerController;
    }

    /**
     * A device whose smaller side is at least 600 dp.
     */
    public boolean isTabletDevice() {
        // For example, 600 counts as a tablet and 599 does not.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The URLs being downloaded.
     */
    public boolean isDownloading(String url) {
        return downloads.contains(url);
    }

    public void markDownloading(String url) {
        downloads.add(url);
    }

    public void clearDownloading(String url) {
        downloads.remove(url);
    }

    /**
     * True while a file is being downloaded.
     */
    public boolean isBusy() {
        // Stays busy until every URL marked as downloading has been cleared.
        return !downloads.isEmpty();
    }

    @Override
    public TextRenderer getTextRenderer() {
        return getDocumentSession().getTextRenderer();
    }

    @Override
    public boolean isInitialized() {
        // True only after getBibleReader has loaded the library; this method never loads it
        // itself.
        return bibleReader != null;
    }

    /**
     * Whether the reader has the audio on, over the app's playback.
     */
    public AudioController getAudioController() {
        // The controller made with the app; it is never replaced.
        return audioController;
    }

    public UserData getUserData() {
        // Made on first use, like the session, so the first call loads the library if needed.
        if (userData == null) {
            userData = new UserData(this, getBibleReader());
        }
        return userData;
    }

    /**
     * The contents entries left for a deeper level, the last one on top.
     */
    public boolean hasContentsBackStack() {
        return !contentsBackStack.isEmpty();
    }

    /**
     * The id of the entry on top, taken off; null when there is none.
     */
    public String popContentsBackStack() {
        return contentsBackStack.poll();
    }

    public void clearContentsBackStack() {
        contentsBackStack.clear();
    }

    /**
     * The toolbar title is two plain text views unless the web view engine was found loaded for
     * the app's fonts (AppConfig.isGrandroidLoaded); then it is an HTML title bar.
     */
    public boolean isSimpleTitleBar() {
        // Asks the library's app state on every call, which loads the library on first use.
        return !getBibleReader().getAppState().isGrandroidLoaded();
    }

    /**
     * Whether the app's audio plays, as its players tell it.
     */
    public DrawerState getDrawerState() {
        return drawerState;
    }

    /**
     * Records the entry a contents screen leaves for a deeper level (a sub-item or a book).
     */
    public void pushContentsBackStack(String itemId) {
        // ArrayDeque rejects null, so itemId must not be null.
        contentsBackStack.push(itemId);
    }
}

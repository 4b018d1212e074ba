/*
 * Starts MainActivity under Robolectric the way the tests need it. File providers are cleared,
 * background tasks are made to run inline and the media player shadow is given the audio length.
 * The activity is then set up, and the looper is idled so that what the start posted has run.
 * Helpers build on start to open a book from the contents or through onVerseSelected. endProcess
 * nulls the application's in-memory fields so the next start builds them again.
 */
package app.reader;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.TestHost;
import app.reader.fragments.AudioPlayerFragment;

/**
 * Starts the app from its launcher activity on the sample, as the system does (create, start,
 * resume), with the media player's shadow told the sample audio's length.
 */
public final class Launch {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Launch() {
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // File providers registered by an earlier start are cleared first, so each launch
        // registers its own.
        TestHost.clearFileProviders();
        // The app's background tasks (the start's data loading first) run at once, so that the
        // looper idled after them runs what they post back, as on a device after a moment.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before the activity is built, because the start may prepare audio as soon as a book
        // page is shown.
        hearSampleAudio();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what the inline background tasks posted back, so the returned activity already
        // shows its first screen.
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * The app's process ends: what its application object holds in memory (the library with its
     * settings, the reading session, the admin's users) is made anew at the next start; the
     * preferences and files stay.
     */
    public static void endProcess() {
        // These names must match the application class's fields exactly, because reflection sets
        // them and no compiler checks them.
        for (String field : new String[] {"bibleReader", "documentSession", "userData", "adminSession"}) {
            ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), field, null);
        }
    }

    /**
     * The media player's shadow learns the length of the sample's audio files (each is two
     * seconds long, as app.xml says), which it can't read.
     */
    public static void hearSampleAudio() {
        // Every data source gets the same info: a duration of 2000 ms and no preparation delay, so
        // prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Starts the app and opens the start book, Mark 1, from the contents ("Stories", then its
     * first entry), as a reader does.
     */
    public static MainActivity startOnMark() {
        MainActivity app = start().get();
        ListView contents = (ListView) app.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        // Index 0 opens the "Stories" group; after idling, index 0 of the same list is its first
        // book.
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * Starts the app and opens the book of the first collection at the chapter (0: its
     * introduction), as the book selector does: the book viewer.
     */
    public static AudioPlayerFragment openBook(String bookId, int chapter) {
        return openBook(start().get(), bookId, chapter);
    }

    public static AudioPlayerFragment openBook(MainActivity app, String bookId, int chapter) {
        // Bypasses the contents and calls the activity's selection handler with the first
        // collection's book, the given chapter and verse 0.
        app.onVerseSelected(((ReaderApp) app.getApplication()).getBibleReader().getPrimaryBook().findBook(bookId), chapter, 0);
        ShadowLooper.idleMainLooper();
        // The cast holds only when the book viewer is what fills the content area after the
        // selection.
        return (AudioPlayerFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}

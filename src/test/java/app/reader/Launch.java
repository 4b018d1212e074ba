package app.reader;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.reader.fragments.ChapterHost;

/**
 * Starts the app from its launcher activity on the sample, as the system does (create, start,
 * resume), with the media player's shadow told the sample audio's length.
 */
public final class Launch {

    private Launch() {
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        ChapterHost.hearSampleAudio();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * Starts the app and opens the start book, Mark 1, from the contents ("Stories", then its
     * first entry), as a reader does.
     */
    public static MainActivity startOnMark() {
        MainActivity app = start().get();
        ListView contents = (ListView) app.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        contents.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        return app;
    }
}

/*
 * Test helper that loads the library through ReaderApp.loadLibrary with the Robolectric
 * application. Tests that use it need the Robolectric runner.
 */
package app;

import app.bible.BibleReader;
import app.reader.ReaderApp;
import org.robolectric.RuntimeEnvironment;

/**
 * Loads the sample app definition from the assets, as the app does.
 */
public final class SampleData {

    private SampleData() {
    }

    public static BibleReader load() throws Exception {
        return ReaderApp.loadLibrary(RuntimeEnvironment.getApplication());
    }
}

/*
 * Checks, through BibleReader, how BuildSettings names the apk from the base name, program type,
 * app name, version and ABI. Also checks how it expands placeholders in the launch options.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.bible.BibleReader;
import app.caption.Translation;
import org.junit.Test;

public class BuildSettingsTest {

    private static BuildSettings newSettings() {
        return new BibleReader("org.example.reader");
    }

    @Test
    public void buildsFileNames() {
        BuildSettings settings = newSettings();
        // With no changes the name is app-1.0.apk.
        assertEquals("app-1.0.apk", settings.getFileName());
        settings.setBaseName("base");
        settings.setSupportsOffline(false);
        // With offline support off, no version is added.
        assertEquals("base.apk", settings.getFileName());
        settings.getAppNames().putEntry(Translation.DEFAULT_KEY, "My App - Pro?");
        // Trace: the default app name "My App - Pro?" becomes My_App_Pro, and arm64-v8a is
        // shortened to arm64.
        assertEquals("My_App_Pro-arm64.apk", settings.getFileNameFor("arm64-v8a"));
        settings.setProgramType("custom.name");
        settings.setSupportsOffline(true);
        // The type custom.name gives custom, with offline support the version 1.0 comes back, and
        // armeabi-v7a is shortened to arm.
        assertEquals("custom-1.0-arm.apk", settings.getFileNameFor("armeabi-v7a"));
    }

    @Test
    public void expandsPlaceholders() {
        BuildSettings settings = newSettings();
        settings.setProgramVersion("$9.2");
        settings.getAppNames().putEntry(Translation.DEFAULT_KEY, "Reader");
        settings.getLaunchOptions().setText("%app-name% %version-name% (%program-version%) %program-type%%unknown% 100%");
        // Known placeholders are replaced, an unknown one becomes empty, and a lone % stays. The $
        // in the version is kept literally and is not read as a group reference.
        assertEquals("Reader 1.0 ($9.2) org.example.reader 100%", settings.getLaunchOptionValue());
    }
}

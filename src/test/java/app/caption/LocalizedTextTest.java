/*
 * Checks LocalizedText, which stores texts by language and key. Also checks how Translation falls
 * back from a language to the default entry and then to any non-empty text.
 */
package app.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalizedTextTest {

    @Test
    public void putsAndGetsTextsPerLanguage() {
        LocalizedText texts = new LocalizedText();
        // The parser's order: language first, then the key.
        texts.putText("fr", "Menu_Settings", "Paramètres");
        texts.putText("en", "Menu_Settings", "Settings");
        // Keys match regardless of case, so this lowercase key overwrites the French text stored
        // under Menu_Settings.
        texts.putText("fr", "menu_settings", "Réglages");

        assertEquals("Réglages", texts.getText("Menu_Settings", "fr"));
        assertEquals("Settings", texts.getText("MENU_SETTINGS", "en"));
        assertNull(texts.getText("Menu_Settings", "de"));
        assertNull(texts.getText("Unknown", "en"));
        // With these puts, the default text is the French entry, Réglages.
        assertEquals("Réglages", texts.getDefaultText("Menu_Settings"));
        assertTrue(texts.hasText("en"));
        assertFalse(texts.hasText("de"));
    }

    @Test
    public void translationFallsBackToDefaultThenAnyText() {
        Translation translation = new Translation();
        // There is no default entry and no en entry here, so the empty fr text is passed over and
        // the non-empty de text is given.
        translation.addEntry("fr", "");
        translation.addEntry("de", "Hallo");
        assertEquals("Hallo", translation.getTextOrDefault("en"));

        translation.putEntry(Translation.DEFAULT_KEY, "Hello");
        translation.putEntry("fr", "Bonjour");
        assertEquals("Hello", translation.getTextOrDefault("en"));
        assertEquals("Bonjour", translation.getTextOrDefault("fr"));
        // putEntry on a language that already exists replaces its text, so fr, de and the default
        // make three entries.
        assertEquals(3, translation.size());
        // A translation with no entries gives the empty string, not null.
        assertEquals("", new Translation().getTextOrDefault("en"));
    }
}

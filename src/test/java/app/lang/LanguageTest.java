/*
 * Checks language tags and language configs. A LanguageTag can be parsed again in place, and it
 * then reports the parts of its new tag. A LanguageConfigList finds configs by exact tag and
 * empties on clear. A config's writing direction and font name come from its tag.
 */
package app.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.caption.WritingDirection;
import org.junit.Test;

public class LanguageTest {

    @Test
    public void parsesTagsAndFindsConfigsByTag() {
        LanguageTag tag = new LanguageTag("zh-Hant-TW");
        assertTrue(tag.hasScript());
        assertTrue(tag.hasRegion());
        assertFalse(tag.hasVariant());
        // parse reuses the same object, so the script flag set by the first tag must be dropped
        // when the new tag has none.
        tag.parse("de-CH-1996");
        assertTrue(tag.hasVariant());
        assertFalse(tag.hasScript());
        assertEquals("de-CH-1996", tag.getTag());

        LanguageConfigList list = new LanguageConfigList();
        LanguageConfig arabic = new LanguageConfig("ar-EG");
        list.add(arabic);
        // Inserting at index 0 puts the English config before the Arabic one, so the lookup below
        // cannot depend on the Arabic config being first.
        list.add(0, new LanguageConfig("en"));
        assertSame(arabic, list.findByTag("ar-EG"));
        assertTrue(list.containsTag("en"));
        // An empty tag matches no config and gives null rather than throwing.
        assertNull(list.findByTag(""));
        assertEquals(WritingDirection.RIGHT_TO_LEFT, arabic.getDirection());
        // Right-to-left direction is not judged by a tag's bare prefix: "arc" starts with "ar" yet
        // stays left to right.
        assertEquals(WritingDirection.LEFT_TO_RIGHT, new LanguageConfig("arc").getDirection());
        assertEquals("font-ar-EG", arabic.getFontName());
        list.clear();
        assertNull(list.findByTag("en"));
    }
}

/*
 * Checks three caption rules. A ReplacerList applies its enabled regex replacers in order, using
 * backslash group references and escapes, and skips a replacer whose pattern does not compile. A
 * Chapter picks its last cue by verse and then by part. Each ScreenEdge parses back from its
 * lowercase, hyphenated name.
 */
package app.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.regex.Pattern;

import org.junit.Test;

public class CaptionRulesTest {

    @Test
    public void replacersRunInOrderWithGroupReferences() {
        ReplacerList list = new ReplacerList();
        RegexReplacer swap = list.addReplacer("swap");
        swap.setPattern("(\\w+)-(\\w+)");
        swap.setReplacement("\\2 \\1\\n");
        RegexReplacer letter = list.addReplacer("letter");
        letter.setPattern("a");
        letter.setReplacement("X");
        // Trace: swap turns a-b! into "b a\n!", and then letter replaces the remaining a with X,
        // so the order of the replacers matters.
        assertEquals("b X\n!", list.applyReplacers("a-b!", 0));
        // With CASE_INSENSITIVE the flag reaches every replacer: swap gives "B A\n!", and letter
        // then matches the capital A.
        assertEquals("B X\n!", list.applyReplacers("A-B!", Pattern.CASE_INSENSITIVE));

        // An unclosed group does not compile, yet the list does not throw: swap is passed over and
        // only letter applies.
        swap.setPattern("(unclosed");
        assertEquals("X-b", list.applyReplacers("a-b", 0));

        list.setAllEnabled(false);
        assertFalse(swap.isEnabled());
        assertEquals("a-b", list.applyReplacers("a-b", 0));
    }

    @Test
    public void lastCueIsTheHighestVerseThenPart() {
        Chapter chapter = new Chapter("cues");
        chapter.add(new Cue("3", 3, 2));
        Cue last = new Cue("4", 4, 0);
        chapter.add(last);
        chapter.add(new Cue("3b", 3, 5));
        // Cue 3b is added after cue 4 but has a lower verse, so verse decides first and part only
        // breaks ties. An empty chapter gives null.
        assertSame(last, chapter.findLastCue());
        assertSame(last, chapter.findCueAt(4, 0));
        assertNull(new Chapter("empty").findLastCue());
    }

    @Test
    public void borderEdgesParseFromTheirLabels() {
        for (ScreenEdge edge : ScreenEdge.values()) {
            assertSame(edge, ScreenEdge.fromLabel(edge.name().toLowerCase().replace('_', '-')));
        }
    }
}

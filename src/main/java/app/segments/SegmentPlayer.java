/*
 * Fills a page's audio timings, loading them through the library first and, when none load, making
 * even ones from the page text. apply drives this. It asks the spec's library to load; if the
 * timings are still empty and the audio's length is known, it splits the text with split and
 * spreads the duration over the parts by character count. The options decide whether the text is
 * split at all, and the spec decides between word and phrase splitting.
 */
package app.segments;

import app.bible.Audio;
import app.bible.AudioTrack;
import app.bible.Book;
import app.bible.Term;
import app.caption.BookOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gives a page's audio its segments, the times between which each phrase of the page plays, so
 * that the phrase playing can be shown and highlighted.
 */
public class SegmentPlayer {
    private final SegmentSpec spec;
    private final BookOptions options;

    /**
     * The options are the app's audio settings: with "audio-highlight-phrase" off, the page is one
     * segment.
     */
    public SegmentPlayer(SegmentSpec spec, BookOptions options) {
        this.spec = spec;
        this.options = options;
    }

    /**
     * The timings are read from the page's timing file through the library. A page without one
     * gets them from its text: the text is cut into words (at word level) or at the phrase-end
     * characters, and each part plays for a share of the audio's length in proportion to its
     * length, labelled with the page number and a letter ("3a", "3b"). Timings already loaded are
     * left as they are, and so is a page whose audio length is not known.
     */
    public void apply(Book book, Term term) {
        AudioTrack timings = spec.getTimings();
        // Skipping the load keeps timings that are already there. The second isLoaded check below
        // is still needed, because the load may leave the timings empty.
        if (!timings.isLoaded()) {
            spec.getLibrary().loadTimings(book, term);
        }
        Audio audio = book.getSectionFor(term);
        if (!timings.isLoaded() && (audio != null) && (audio.getDuration() > 0)) {
            List<String> parts = split(term.getText());
            // Every part has at least one character, so total is 0 only when there are no parts,
            // and then the loop below never divides.
            int total = 0;
            for (String part : parts) {
                total += part.length();
            }
            List<String> lines = new ArrayList<>();
            long start = 0;
            int done = 0;
            for (int i = 0; i < parts.size(); i++) {
                done += parts.get(i).length();
                // Integer arithmetic on the running count, so the last end is always the full
                // duration. For example, 9000 ms with parts of 4 and 2 characters gives ends 6000
                // and 9000.
                long end = audio.getDuration() * done / total;
                // Each line holds start and end in seconds with three decimals, then the page
                // number and the part's label, separated by tabs. Locale.ROOT keeps the decimal
                // point a dot on every device.
                lines.add(String.format(Locale.ROOT, "%.3f\t%.3f\t%d%s", start / 1000.0, end / 1000.0, term.getNumber(), AudioTrack.getLabel(i)));
                start = end;
            }
            timings.load(lines, term.getNumber());
        }
    }

    /**
     * The parts of the text, each with the spaces and end characters that follow it; none for an
     * empty text.
     */
    private List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        String rest = (text != null) ? text.trim() : "";
        // With phrase highlighting off, the whole trimmed text is one part, or no part when it is
        // empty.
        if (!options.isEnabled("audio-highlight-phrase")) {
            if (!rest.isEmpty()) {
                parts.add(rest);
            }
            return parts;
        }
        StringBuilder part = new StringBuilder();
        boolean ending = false;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            // A part closes only at the first non-space character after an ending character, so
            // trailing spaces stay with it. For example, "Go. Now" with "." as a phrase end gives
            // "Go. " and "Now".
            if (ending && !Character.isWhitespace(c)) {
                parts.add(part.toString());
                part.setLength(0);
                ending = false;
            }
            part.append(c);
            // At word level every whitespace ends a part; otherwise only the spec's phrase-end
            // characters do.
            if (spec.isWordLevel() ? Character.isWhitespace(c) : (spec.getPhraseEndChars().indexOf(c) >= 0)) {
                ending = true;
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString());
        }
        return parts;
    }
}

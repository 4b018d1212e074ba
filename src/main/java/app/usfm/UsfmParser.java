/*
 * Turns lines of marked-up text into Verse items on a page, content items on the book, or quiz
 * questions. Each line is matched against the marker pattern, and verse and chapter lines keep
 * their number apart. Other markers go through addItem, which asks the element type map for the
 * marker's kinds to decide whether the book or the page takes them.
 */
package app.usfm;

import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Term;
import app.bible.Verse;
import app.quiz.BookDataCache;
import app.quiz.QuizAnswer;
import app.quiz.QuizQuestion;
import app.style.ContentKind;
import app.style.ElementTypeMap;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the lines of a book in standard format markup ("\v 16 For God...") into the content
 * items of its pages. The kinds of each marker come from the app's element type map.
 */
public class UsfmParser {

    /**
     * A line's marker and its text. A figure ("\fig ...\fig*") is not a line's marker: its line
     * is text, which the page shows as a picture.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\(?!fig\\s)(\\S+)\\s*(.*)");
    /**
     * The first word of a verse or chapter line is its number and the rest is its text: "16 For
     * God" gives "16" and "For God".
     */
    private static final Pattern VERSE = Pattern.compile("(\\S+)\\s*(.*)");

    private final ElementTypeMap styles;

    public UsfmParser(BibleReader library) {
        this.styles = library.getAppSettings().getElementTypeMap();
    }

    /**
     * The lines take the place of the page's items; the chapter marker ("\c 2") is an item with its
     * number, as a verse is, which the renderer shows as the chapter's number.
     */
    public void parsePage(List<String> lines, Book book, Term page) {
        // The page is emptied first, so parsing the same page twice does not duplicate its items.
        page.getItems().clear();
        for (String line : lines) {
            Matcher matcher = MARKER.matcher(line.trim());
            if (matcher.matches()) {
                String marker = matcher.group(1);
                String text = matcher.group(2);
                if (marker.equals("v") || marker.equals("c")) {
                    Matcher verse = VERSE.matcher(text);
                    verse.matches();
                    page.addItem(new Verse(marker, verse.group(1), verse.group(2)));
                } else {
                    addItem(book, page, marker, text);
                }
            } else if (!line.trim().isEmpty()) {
                // Lines with no marker, figure lines among them, are kept as text under the empty
                // marker; blank lines never reach here.
                addItem(book, page, "", line.trim());
            }
        }
    }

    /**
     * Every marker line goes to the book, since addItem sends all items there when the page is
     * null; lines without a marker are skipped.
     */
    public void parseIntroduction(List<String> lines, Book book) {
        for (String line : lines) {
            Matcher matcher = MARKER.matcher(line.trim());
            if (matcher.matches()) {
                addItem(book, null, matcher.group(1), matcher.group(2));
            }
        }
    }

    /**
     * The questions of a quiz book: "\qu" a question, then its answers, "\ar" the right one and
     * "\aw" a wrong one, and "\ae" the explanation shown once it is answered.
     */
    public void parseQuiz(List<String> lines, BookDataCache quiz) {
        QuizQuestion question = null;
        for (String line : lines) {
            Matcher matcher = MARKER.matcher(line.trim());
            // Lines without a marker get "", which matches none of the quiz markers and so is
            // ignored.
            String marker = matcher.matches() ? matcher.group(1) : "";
            if (marker.equals("qu")) {
                question = new QuizQuestion(matcher.group(2));
                quiz.getQuestions().add(question);
            } else if ((question != null) && (marker.equals("ar") || marker.equals("aw"))) {
                // Answers and explanations that come before the first "\qu" are dropped, since
                // there is no question yet to hold them.
                question.getAnswers().add(new QuizAnswer(matcher.group(2), marker.equals("ar")));
            } else if ((question != null) && marker.equals("ae")) {
                question.setExplanation(matcher.group(2), "");
            }
        }
    }

    /**
     * Header, title, introduction and comment markers are routed by the book; other items go to
     * the page.
     */
    private void addItem(Book book, Term page, String marker, String text) {
        EnumSet<ContentKind> kinds = styles.getKinds(marker);
        // The "id" marker always goes to the book, whatever its kinds; everything else on a page
        // becomes a Verse with no number.
        if ((page == null) || kinds.contains(ContentKind.INTRODUCTION) || kinds.contains(ContentKind.BOOK_HEADER)
                || kinds.contains(ContentKind.COMMENT) || marker.equals("id")) {
            book.addContentItem(page, marker, kinds, text);
        } else {
            page.addItem(new Verse(marker, "", text));
        }
    }
}

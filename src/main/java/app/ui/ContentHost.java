/*
 * Declares what a page-showing host offers: setting and loading what a pane shows, an HTML
 * renderer and a quiz renderer for a given bible and book, a drawable cache shared by name, book
 * titles, and callbacks for edits and annotation changes.
 */
package app.ui;

import java.util.Map;

import app.bible.Bible;
import app.bible.Book;
import app.bible.Term;
import app.playback.AudioSearchListener;
import app.quiz.QuizRenderer;
import app.render.HtmlRenderer;

/**
 * The activity that shows the pages of the books: it loads the books, renders their pages and
 * is told what the reader does on them.
 */
public interface ContentHost {
    /**
     * A pane shows the page of the book (null for its introduction).
     */
    void setDisplayedPage(Bible bible, Book book, Term page);

    /**
     * Told what an audio search of a book found; null when audio is not searched for.
     */
    AudioSearchListener getAudioSearchListener();

    void onAnnotationsChanged();

    /**
     * The text of the book was changed in the editor.
     */
    void onBookEdited(Book book);

    void loadBook(Bible bible, Book book);

    /**
     * A single renderer serves the host, while quiz renderers are requested per bible and book.
     */
    HtmlRenderer getRenderer();

    QuizRenderer getQuizRenderer(Bible bible, Book book);

    /**
     * The pictures already made, by name, kept for all the pages.
     */
    Map<String, Object> getDrawableCache();

    String getBookTitle(Bible bible, Book book);
}

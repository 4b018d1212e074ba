/*
 * One callback, onRender, given the collection, book and term of a rendered page.
 */
package app.render;

import app.bible.Bible;
import app.bible.Book;
import app.bible.Term;

/**
 * Told when a page has been rendered.
 */
public interface RenderListener {

    void onRender(Bible bible, Book book, Term term);
}

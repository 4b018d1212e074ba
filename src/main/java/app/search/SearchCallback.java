package app.search;

import app.bible.Bible;
import app.bible.Book;
import app.bible.SearchResult;
import app.bible.Term;

import app.render.HtmlRenderer;

/**
 * Notify a life cycle object of search events.
 */
public interface SearchCallback
  {
  /**
   * Notify the search target that a book has been opened and is available for reading.
   *
   * @param bible the primary Bible.
   * @param book the book being read.
   */
  void onBookStart (Bible bible, Book book);

  /**
   * Notify the search target that a chapter has been opened and is available for reading.
   *
   * @param bible the primary Bible.
   * @param book the book being read.
   * @param chapter the chapter being read.
   */
  void onChapterStart (Bible bible, Book book, Term chapter);

  /**
   * Report a search result.
   */
  void onResult (SearchResult result);

  /**
   * Provide the callback with access to a text formatter.
   */
  HtmlRenderer getFormatter();
  }

package app.quiz;

import app.caption.BookOptions;

/**
 * The quiz data of a book.
 */
public class BookDataCache {
  private final BookOptions settings = new BookOptions();

  public BookOptions getSettings() {
    return settings;
  }

  public void clear() {
    settings.clear();
  }
}

/*
 * Collects text in pieces and reports it as loaded once any non-empty piece has been added.
 */
package app.store;

/**
 * The concordance text of the library.
 */
public class Store {
  private final StringBuilder text = new StringBuilder();

  public boolean isLoaded() {
    return text.length() > 0;
  }

  public void addText(String value) {
    text.append(value);
  }
}

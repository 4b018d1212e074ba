/*
 * Holds an API key string and an option list.
 */
package app.caption;

/**
 * The settings of the Firebase services: the API key and the "firebase" features.
 */
public class MenuList {
  private String apiKey = "";
  /**
   * Final and returned live; callers add the options through getOptions.
   */
  private final BookOptions options = new BookOptions();

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public BookOptions getOptions() {
    return options;
  }
}

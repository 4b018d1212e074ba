/*
 * Single shared lookup of interface texts. Lookups go to the current LocalizedText, and registered
 * keys keep the text they had when registered until the texts are replaced.
 */
package app.util;

import app.caption.LocalizedText;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the app's texts in the current interface language.
 */
public enum LocalizationHelper {
  INSTANCE;

  private LocalizedText texts = new LocalizedText();
  /**
   * A ConcurrentHashMap, so registering and reading from different threads need no outside lock.
   */
  private final Map<String, String> registered = new ConcurrentHashMap<>();

  public void setTexts(LocalizedText texts) {
    this.texts = texts;
    // Registered texts came from the old texts, so they are dropped with them.
    registered.clear();
  }

  /**
   * Looks the text up now and keeps it, for code that translates it later away from the texts.
   */
  public void register(String key) {
    registered.put(key, lookUp(key));
  }

  /**
   * The text in the current language, else in any language; the key itself when there is none.
   */
  public String translate(String key) {
    String text = registered.get(key);
    // A registered key answers from its saved text; other keys are looked up afresh each time.
    return (text != null) ? text : lookUp(key);
  }

  /**
   * Whether the text has a translation in the language.
   */
  public boolean hasTranslation(String key, String language) {
    return StringUtils.hasText(texts.getText(key, language));
  }

  /**
   * The text in the language; the key itself when there is none.
   */
  public String translate(String key, String language) {
    String text = texts.getText(key, language);
    return StringUtils.isEmpty(text) ? key : text;
  }

  /**
   * The text in any language, for a language that has none; null when there is none at all.
   */
  public String fallbackFor(String key) {
    return texts.getDefaultText(key);
  }

  private String lookUp(String key) {
    // Tries the current language, then the default text, then the key itself, so a non-empty key
    // never gives an empty result.
    String text = texts.getText(key, texts.getLanguage());
    if (StringUtils.isEmpty(text)) {
      text = texts.getDefaultText(key);
    }
    return StringUtils.isEmpty(text) ? key : text;
  }
}

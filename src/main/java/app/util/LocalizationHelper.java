package app.util;

import app.caption.LocalizedText;

/**
 * Looks up the app's texts in the current interface language.
 */
public enum LocalizationHelper {
  INSTANCE;

  private LocalizedText texts = new LocalizedText();

  public void setTexts(LocalizedText texts) {
    this.texts = texts;
  }

  /**
   * The text in the current language, else in any language; the key itself when there is none.
   */
  public String translate(String key) {
    String text = texts.getText(key, texts.getLanguage());
    if (StringUtils.isEmpty(text)) {
      text = texts.getDefaultText(key);
    }
    return StringUtils.isEmpty(text) ? key : text;
  }
}

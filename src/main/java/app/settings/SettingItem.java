/*
 * A mutable record for one entry of the settings page. Its type is fixed when it is built, and
 * every other field starts null or false until a setter fills it. Entries are usually created
 * through SettingsList.addItem and then filled in. The getters return the stored references
 * themselves, so the option arrays passed in stay shared with the caller.
 */
package app.settings;

/**
 * One entry of the settings page.
 */
public class SettingItem {
  /**
   * Set once in the constructor and has no setter, so an entry keeps the type it was created with.
   */
  private final SettingType type;
  private String category;
  private String title;
  private String summary;
  private String key;
  private String value;
  private boolean checked;
  private String[] optionTitles;
  private String[] optionValues;

  public SettingItem(SettingType type) {
    this.type = type;
  }

  public SettingType getType() {
    return type;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public String[] getOptionTitles() {
    return optionTitles;
  }

  public void setOptionTitles(String[] optionTitles) {
    this.optionTitles = optionTitles;
  }

  public String[] getOptionValues() {
    return optionValues;
  }

  public void setOptionValues(String[] optionValues) {
    this.optionValues = optionValues;
  }
}

/*
 * Keeps the app's fonts as a list in insertion order, together with one DeviceCapabilities object
 * that is created with the list and handed out for callers to set.
 */
package app.fonts;

import java.util.ArrayList;

/**
 * The fonts of the app.
 */
public class Config extends ArrayList<Font> {
  private final DeviceCapabilities deviceCapabilities = new DeviceCapabilities();

  /**
   * The app's first font, which stands in where a text names none; null without fonts.
   */
  public Font getDefaults() {
    return isEmpty() ? null : get(0);
  }

  /**
   * The font with the family or id, or null.
   */
  public Font findFont(String name) {
    for (Font font : this) {
      // Matches on family or id, and the first match in list order wins.
      if (font.getFamily().equals(name) || font.getId().equals(name)) {
        return font;
      }
    }
    return null;
  }

  /**
   * Looks up by id only. A missing id is appended at the end, so the first font ever created
   * becomes what getDefaults returns.
   */
  public Font getOrCreateFont(String id) {
    for (Font font : this) {
      if (font.getId().equals(id)) {
        return font;
      }
    }
    Font font = new Font(id);
    add(font);
    return font;
  }

  public DeviceCapabilities getDeviceCapabilities() {
    return deviceCapabilities;
  }
}

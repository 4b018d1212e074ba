package app.fonts;

import java.util.ArrayList;

/**
 * The fonts of the app.
 */
public class Config extends ArrayList<Font> {
  private final DeviceCapabilities deviceCapabilities = new DeviceCapabilities();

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

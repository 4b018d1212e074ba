/*
 * Track kinds AUDIO and VIDEO, each paired with a lowercase label from getLabel; a static block
 * indexes both by label at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TrackType {
  AUDIO("audio"),
  VIDEO("video");

  private static final Map<String, TrackType> byLabel = new HashMap<String, TrackType>();

  static {
    for (TrackType i : EnumSet.allOf(TrackType.class)) {
      byLabel.put(i.getLabel(), i);
    }
  }

  private final String label;

  TrackType(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}

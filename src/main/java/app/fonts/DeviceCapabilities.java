/*
 * Holds flags set while the configuration is read, and answers questions through supportsApi and
 * the two engine getters. All flags start false and the version list starts empty.
 */
package app.fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Which web view engine the app uses, and on which Android versions (API levels) its workaround
 * applies.
 */
public class DeviceCapabilities {
  private boolean crosswalk;
  private boolean geckoView;
  private boolean enabled;
  private boolean allVersions;
  /**
   * getVersionCodes returns this list itself, so callers add API levels directly into it.
   */
  private final List<Integer> versionCodes = new ArrayList<>();

  public void setCrosswalk(boolean crosswalk) {
    this.crosswalk = crosswalk;
  }

  public void setGeckoView(boolean geckoView) {
    this.geckoView = geckoView;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setAllVersions(boolean allVersions) {
    this.allVersions = allVersions;
  }

  public List<Integer> getVersionCodes() {
    return versionCodes;
  }

  /**
   * Whether the workaround applies on the API level: on all versions, or on those listed, and
   * only when enabled.
   */
  public boolean supportsApi(int apiLevel) {
    // With enabled true, allVersions false and a list of [28, 29], level 29 gives true and 30
    // gives false; with enabled false every level gives false.
    return enabled && (allVersions || versionCodes.contains(apiLevel));
  }

  /**
   * Crosswalk's script bridge is given the places of a page's elements one at a time.
   */
  public boolean usesElementIndex() {
    return crosswalk;
  }

  /**
   * GeckoView pages have their colours written into them.
   */
  public boolean rendersColorsInline() {
    return geckoView;
  }
}

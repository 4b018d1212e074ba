/*
 * Holds the licence flag, the analytics-enabled flag and the list of analytics providers.
 */
package app.caption;

/**
 * Licence and usage-data settings of the app.
 */
public class AppInfo {
  private boolean licensed;
  private boolean enabled;
  /**
   * Final; callers add providers to the list returned by getProviders.
   */
  private final EventList providers = new EventList();

  public boolean isLicensed() {
    return licensed;
  }

  /**
   * Usage data is shared when analytics are enabled.
   */
  public boolean isShareUsage() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public EventList getProviders() {
    return providers;
  }
}

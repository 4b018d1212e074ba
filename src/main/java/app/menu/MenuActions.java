/*
 * A holder class that cannot be instantiated and serves to scope the MenuActionCallback interface.
 */
package app.menu;

/**
 * The actions of the app's menus, and the callback that hears of their outcome.
 */
public final class MenuActions {

  private MenuActions() {
  }

  /**
   * Told when a menu action has changed settings, with the id of the settings.
   */
  public interface MenuActionCallback {
    void onSettingsUpdated(int settingsId);
  }
}

/*
 * Callbacks the host implements for moving between screens, reporting the scroll position and
 * receiving a chosen setting; SettingsListDialog calls onSettingSelected.
 */
package app.ui;

import app.settings.SettingItem;

/**
 * The host's side of the screens and dialogs that move the user on: back, a numbered screen,
 * startup done, finish, scrolling and a chosen setting.
 */
public interface NavigationListener {
    void onBack();

    void onNavigationItem(int id);

    void onStartup();

    void onFinish();

    void onScrollChanged(int scrollY);

    void onSettingSelected(SettingItem item);
}

/*
 * One callback that hands over the setting item the reader changed.
 */
package app.common;

import app.settings.SettingItem;

/**
 * Told when the reader changed a setting in a settings dialog.
 */
public interface SettingChangeListener {
    void onSettingChanged(SettingItem setting);
}

package app.ui;

import android.os.Bundle;

import app.settings.SettingItem;
import app.settings.SettingsList;

/**
 * Base of a screen of settings: the settings page of the app, which a subclass adjusts in
 * configureOptions.
 */
public abstract class BaseReaderFragment extends BaseFragment {

    /**
     * The settings screen: the activity applies the settings when it is left with back.
     */
    @Override
    public int getFragmentId() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureOptions();
    }

    protected void configureOptions() {
    }

    /**
     * A setting changed elsewhere, such as in its list dialog: its value is kept in the app's state
     * preferences under its key.
     */
    public void onSettingItemUpdated(SettingItem item) {
        getBuildSettings().getAppState().getStatePrefs().putString(item.getKey(), item.getValue());
    }

    protected SettingsList getSettingsList() {
        return getBuildSettings().getSettings();
    }
}

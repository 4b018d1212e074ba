package app.ui;

import android.os.Bundle;

import app.settings.SettingsList;

/**
 * Base of a screen of settings: the settings page of the app, which a subclass adjusts in
 * configureOptions.
 */
public abstract class BaseReaderFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureOptions();
    }

    protected void configureOptions() {
    }

    protected SettingsList getSettingsList() {
        return getBuildSettings().getSettings();
    }
}

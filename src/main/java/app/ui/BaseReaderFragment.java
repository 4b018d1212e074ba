/*
 * Builds a settings screen as a ListView with one checked-text row per setting, taken from
 * getSettingsList. onCreate first lets a subclass run configureOptions, and onCreateView then
 * fills the rows. A tap either stores a checkbox's new state and passes it to
 * onSettingItemUpdated, or asks the host BaseDrawerActivity to open a list or time dialog.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.drawer.BaseDrawerActivity;
import app.reader.ReaderApp;
import app.settings.SettingItem;
import app.settings.SettingType;
import app.settings.SettingsList;
import app.util.StringUtils;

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
        // Runs before onCreateView, so whatever a subclass changes here is already in place when
        // the rows are built.
        configureOptions();
    }

    protected void configureOptions() {
    }

    /**
     * The settings, one a line: a checkbox setting is toggled by a tap, a list or time setting opens
     * its dialog.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SettingsList settings = getSettingsList();
        final ListView list = new ListView(getActivity());
        List<String> titles = new ArrayList<>();
        for (SettingItem item : settings) {
            titles.add(localize(item.getTitle()));
        }
        // Multiple-choice mode lets each row keep its own checked state, which stands for a
        // checkbox setting's value.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, titles));
        for (int i = 0; i < settings.size(); i++) {
            // Only checkbox settings show a check; list and time rows start unchecked.
            list.setItemChecked(i, settings.get(i).getType() == SettingType.CHECKBOX && settings.get(i).isChecked());
        }
        // In multiple-choice mode the ListView toggles the row before this listener runs, so
        // isItemChecked already holds the new state. The row position is used directly as the
        // index into settings.
        list.setOnItemClickListener((parent, view, position, id) -> {
            SettingItem item = settings.get(position);
            BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
            if (item.getType() == SettingType.CHECKBOX) {
                item.setChecked(list.isItemChecked(position));
                item.setValue(StringUtils.booleanToString(item.isChecked()));
                onSettingItemUpdated(item);
            } else {
                // The tap toggled this row's check as well, so it is cleared again because only
                // checkbox rows show one.
                list.setItemChecked(position, false);
                if (item.getType() == SettingType.LIST) {
                    activity.showSettingsList(item, activity);
                } else {
                    // Any type other than CHECKBOX and LIST is handled as a time setting.
                    activity.showTimeSettings(item, activity);
                }
            }
        });
        return list;
    }

    /**
     * A setting changed here or in its list dialog: its value is kept in the app's options and state
     * preferences under its key, as DocumentSession.applySetting keeps it.
     */
    public void onSettingItemUpdated(SettingItem item) {
        ((ReaderApp) getAppContext()).getDocumentSession().applySetting(item);
    }

    protected SettingsList getSettingsList() {
        return getBuildSettings().getSettings();
    }
}

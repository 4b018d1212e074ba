/*
 * Builds a single-choice dialog from a setting found by index in the app's settings. Option titles
 * are translated for display, and option values are kept in a parallel array. Picking a row stores
 * the value at that position in the setting and passes the setting to the listener, which must be
 * set with setListener beforehand.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import app.drawer.AppContext;
import app.settings.SettingItem;
import app.util.LocalizationHelper;

/**
 * The options of a list setting (given by its index in the app's settings), one to choose; the
 * chosen value goes into the setting and the listener is told.
 */
public class SettingsListDialog extends DialogFragment {
    protected NavigationListener listener;

    public static SettingsListDialog newInstance(int index) {
        return withIndex(new SettingsListDialog(), index);
    }

    /**
     * Generic, so a subclass instance can be given the same index argument and returned as its own
     * type.
     */
    static <T extends SettingsListDialog> T withIndex(T dialog, int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    protected SettingItem getSetting() {
        // Looked up by index on each call, so it always reads the setting object the app currently
        // holds.
        return ((AppContext) requireContext().getApplicationContext()).getBibleReader()
                .getSettings().get(requireArguments().getInt("index"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingItem item = getSetting();
        final String[] values = item.getOptionValues();
        // The preselected row is the position of the current value among the values. If the value
        // is not among them, indexOf gives -1 and no row is checked.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(LocalizationHelper.INSTANCE.translate(item.getTitle()))
                .setSingleChoiceItems(Arrays.stream(item.getOptionTitles()).map(LocalizationHelper.INSTANCE::translate).toArray(String[]::new), Arrays.asList(values).indexOf(item.getValue()),
                        (dialog, which) -> {
                            item.setValue(values[which]);
                            listener.onSettingSelected(item);
                        })
                .create();
    }
}

/*
 * Shows a 24-hour time picker preset from the setting's stored "HH:mm" text. On a pick, it writes
 * the new time back into that setting before telling the listener.
 */
package app.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.settings.SettingItem;
import app.util.StringUtils;

/**
 * A time setting (given by its index in the app's settings) as "HH:mm": the time picked goes into
 * the setting and the listener is told.
 */
public class TimeSettingsDialog extends SettingsListDialog {

    public static TimeSettingsDialog newInstance(int index) {
        return withIndex(new TimeSettingsDialog(), index);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingItem item = getSetting();
        // A value such as "7:5" gives hour 7 and minute 5. An empty value splits into [""] and so
        // gives 0:00, and "9" alone gives minute 0.
        String[] time = StringUtils.orEmpty(item.getValue()).split(":");
        return new TimePickerDialog(requireActivity(), (picker, hour, minute) -> {
            item.setValue(String.format(Locale.ROOT, "%02d:%02d", hour, minute));
            listener.onSettingSelected(item);
        }, StringUtils.toInt(time[0]), time.length > 1 ? StringUtils.toInt(time[1]) : 0, true);
    }
}

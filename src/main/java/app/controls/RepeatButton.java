/*
 * An image button that steps through a list of repeat modes on each click. It shows an on or off
 * icon for the current mode and reports to its listener only the changes a click makes. The list
 * starts as every RepeatMode and can be narrowed with setAvailableRepeatModes.
 */
package app.controls;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.reader.R;
import app.settings.RepeatMode;

/**
 * The audio bar's repeat button: each press moves to the next of the repeat modes offered.
 */
public class RepeatButton extends AppCompatImageButton {
    /**
     * Starts with all modes in their declared order, the order EnumSet.allOf yields them in.
     */
    private final List<RepeatMode> modes = new ArrayList<>(EnumSet.allOf(RepeatMode.class));
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    private RepeatModeListener listener;

    public RepeatButton(Context context) {
        super(context);
        setOnClickListener(view -> {
            // Wraps around to the start: with three modes and the current one at index 2, (2 + 1)
            // % 3 gives 0. A current mode that is not in the list has index -1, so the press picks
            // the first mode.
            int next = (modes.indexOf(repeatMode) + 1) % modes.size();
            setRepeatMode(modes.get(next));
            if (listener != null) {
                listener.onRepeatModeSelected(repeatMode);
            }
        });
        // Calls setRepeatMode so that the icon and description match the default mode from the
        // start.
        setRepeatMode(repeatMode);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Only the selection and page repeat modes show the on icon; every other mode shows off.
        boolean repeats = (repeatMode == RepeatMode.REPEAT_SELECTION) || (repeatMode == RepeatMode.REPEAT_PAGE);
        setImageResource(repeats ? R.drawable.repeat_on : R.drawable.repeat_off);
        // The mode's value becomes the accessibility description. This setter never calls the
        // listener.
        setContentDescription(repeatMode.getValue());
    }

    /**
     * The modes a press goes through, in their order.
     */
    public void setAvailableRepeatModes(EnumSet<RepeatMode> available) {
        modes.clear();
        // EnumSet iterates in declaration order, so presses follow the enum's order. The current
        // mode stays as it is, even if it is no longer offered.
        modes.addAll(available);
    }

    public void setIconColor(int color) {
        setImageTintList(ColorStateList.valueOf(color));
    }

    public void setListener(RepeatModeListener listener) {
        this.listener = listener;
    }
}

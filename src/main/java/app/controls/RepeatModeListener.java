/*
 * One callback the repeat button calls after a press picks the next mode.
 */
package app.controls;

import app.settings.RepeatMode;

/**
 * Told which repeat mode the repeat button was set to.
 */
public interface RepeatModeListener {
    void onRepeatModeSelected(RepeatMode repeatMode);
}

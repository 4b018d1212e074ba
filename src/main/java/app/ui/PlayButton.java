/*
 * Keeps the last playback state and swaps the icon, content description and tint whenever setState
 * is called. Its size in pixels follows the stored ButtonSize.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageButton;

import app.audio.PlaybackState;
import app.caption.ButtonSize;
import app.caption.PlayButtonStyle;
import app.reader.R;
import app.util.UnitUtils;

/**
 * The audio bar's play button: a play arrow, or the pause bars while audio plays.
 */
public class PlayButton extends AppCompatImageButton {
    private PlaybackState audioState = PlaybackState.OFF;
    private PlayButtonStyle buttonStyle = PlayButtonStyle.ARROW;
    private ButtonSize buttonSize = ButtonSize.NORMAL;

    public PlayButton(Context context) {
        super(context);
        // Starts as play, which matches the initial OFF state.
        setImageResource(R.drawable.ic_play);
        setContentDescription("Play");
    }

    /**
     * The arrow is the one style there is.
     */
    public void setButtonStyle(PlayButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setButtonSize(ButtonSize buttonSize) {
        this.buttonSize = buttonSize;
    }

    /**
     * 48 dp, or 64 dp for the large button.
     */
    public int getButtonSizeInPixels() {
        // Converted with the display density; for example, LARGE at a density of 2 gives 128 px.
        int dp = (buttonSize == ButtonSize.LARGE) ? 64 : 48;
        return UnitUtils.dpToPx(getContext(), dp);
    }

    public void setIconColor(int color) {
        setImageTintList(ColorStateList.valueOf(color));
    }

    public PlaybackState getAudioState() {
        return audioState;
    }

    /**
     * Pause while playing (or getting ready to), play otherwise.
     */
    public void setState(PlaybackState state, int color) {
        audioState = state;
        // PREPARING counts as playing, so the pause icon appears while audio is still loading.
        boolean playing = (state == PlaybackState.PLAYING) || (state == PlaybackState.PREPARING);
        setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        setContentDescription(playing ? "Pause" : "Play");
        // The tint is reapplied on every state change, with whatever colour the caller gives.
        setIconColor(color);
    }
}

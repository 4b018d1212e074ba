/*
 * Backs MediaPlayer's getPlaybackParams and setPlaybackParams with one field per shadowed player,
 * so a value that is set is the one the next get returns. Until a set, get returns a fresh default
 * PlaybackParams, never null.
 */
package app.reader.fragments;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player has no playback parameters (the framework reads them natively); the
 * book viewer sets the audio speed through them when the audio starts.
 */
@Implements(MediaPlayer.class)
public class SpeedShadow extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}

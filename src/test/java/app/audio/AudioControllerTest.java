/*
 * Checks how AudioController reports its state from its on switch and from its DataSource, with no
 * Android runner.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.playback.DataSource;

public class AudioControllerTest {

    /** Off: OFF. On and idle: paused. On and in use: the playback's state; paused can go on. */
    @Test
    public void theStateFollowsTheSwitchAndThePlayback() {
        DataSource playback = new DataSource();
        AudioController audio = new AudioController(playback);
        playback.createPlayer();
        playback.setState(PlaybackState.PLAYING);
        // The player is playing, but the controller is off, so OFF is reported.
        assertEquals(PlaybackState.OFF, audio.getState());
        audio.turnOn();
        assertEquals(PlaybackState.PLAYING, audio.getState());
        // Already playing, so there is nothing to resume.
        assertFalse(audio.shouldResume());
        playback.setState(PlaybackState.PAUSED);
        assertTrue(audio.shouldResume());
        // After reset the switch stays on, and the state comes from the playback again.
        audio.reset();
        assertTrue(audio.isOn());
        assertEquals(PlaybackState.PAUSED, audio.getState());
        audio.turnOff();
        assertEquals(PlaybackState.OFF, audio.getState());
        // Once off, a paused playback is no longer offered for resuming.
        assertFalse(audio.shouldResume());
    }
}

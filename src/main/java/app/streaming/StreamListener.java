/*
 * Callbacks for an audio request, when its stream is ready and when it is paused.
 */
package app.streaming;

import app.audio.AudioRequest;

/**
 * Told when the URL of a requested audio file is known, or cannot be had.
 */
public interface StreamListener {

    void onStreamReady(AudioRequest request);

    void onStreamPaused(AudioRequest request);
}

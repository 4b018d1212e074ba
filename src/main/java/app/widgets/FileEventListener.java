/*
 * Four outcomes of looking for an audio file before playback: ready to play, needs streaming,
 * needs downloading, or an error. Each outcome gets its AudioEvent.
 */
package app.widgets;

import app.audio.AudioEvent;

/**
 * Told what was found for an audio file looked for before playback.
 */
public interface FileEventListener {

    void onFileReadyForPlayback(AudioEvent event);

    void onFileNeedsStreaming(AudioEvent event);

    void onFileNeedsDownload(AudioEvent event);

    void onFileError(AudioEvent event);
}

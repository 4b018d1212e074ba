package app.playback;

/**
 * The player controller of the app's audio.
 */
public class DataSource {
}

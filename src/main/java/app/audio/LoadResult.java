/*
 * The outcomes AudioPlayer.load returns: opened and preparing, or failed to open.
 */
package app.audio;

/**
 * How loading an audio file into a player went.
 */
public enum LoadResult {
    LOADED, IO_ERROR
}

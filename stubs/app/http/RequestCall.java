package app.http;

/*
 * Stand-in for a call to the remote audio-location service (see app.remote.AudioLoader).
 */

public interface RequestCall<T> {
}

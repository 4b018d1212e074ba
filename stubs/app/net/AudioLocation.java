package app.net;

/*
 * Stand-in for the response model of the remote audio-location service (see app.remote.AudioLoader).
 */

public class AudioLocation {
}

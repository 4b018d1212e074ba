package app.http;

import java.io.IOException;

/*
 * Stand-in for a response of the remote audio-location service (see app.remote.AudioLoader).
 */

public interface ApiResponse<T> {

    int getCode();

    Body getBody();

    interface Body {
        String readString() throws IOException;
    }
}

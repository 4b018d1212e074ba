package app.http;

/*
 * Stand-in for the callback of a call to the remote audio-location service (see app.remote.AudioLoader).
 */

public interface ResponseCallback<T> {

    void onFailure(RequestCall<T> call, Throwable error);

    void onResponse(RequestCall<T> call, ApiResponse<T> response);
}

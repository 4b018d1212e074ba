package app.auth;

/*
 * Stand-in for the listener of the outside sign-in and user-database service.
 */

/**
 * Told how a request to the sign-in service or user database went.
 */
public abstract class AuthListener {
    public abstract void onError(String code, String message);

    public void onSuccess() {
    }
}

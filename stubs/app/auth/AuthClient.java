package app.auth;

/*
 * Stand-in for the client of the outside sign-in service. There is no service here: the app
 * counts as signed in, and signing in succeeds at once.
 */

public class AuthClient {

    /**
     * The service (and its account screens) is there.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean isSignedIn() {
        return true;
    }

    public void signIn(AuthListener listener) {
        listener.onSuccess();
    }
}

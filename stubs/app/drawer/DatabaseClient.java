package app.drawer;

/*
 * Stand-in for the outside user database. It keeps the users added in memory, while the app
 * runs, and reports each addition as done.
 */

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.access.UserRecord;
import app.auth.AuthClient;
import app.auth.AuthListener;

public class DatabaseClient extends AuthClient {
    private final String userId = UUID.randomUUID().toString();
    private final List<UserRecord> users = new ArrayList<>();

    /**
     * The id the database knows the signed-in user by.
     */
    public String getUserId() {
        return userId;
    }

    public void addUser(UserRecord user, AuthListener listener) {
        users.add(user);
        listener.onSuccess();
    }
}

package app.drawer;

import java.util.Date;

import app.access.UserList;
import app.access.UserRecord;
import app.util.StringUtils;

/**
 * The admin working on this device and the users given access here while the app runs.
 */
public class AdminSession {
    private final String adminId;
    private final UserList userList = new UserList();

    public AdminSession(String adminId) {
        this.adminId = adminId;
    }

    public boolean hasAdminId() {
        return StringUtils.hasText(adminId);
    }

    public String getAdminId() {
        return adminId;
    }

    /**
     * Keeps the user with the time of access.
     */
    public void recordAccess(UserRecord user, Date date) {
        user.setDate(date);
        userList.add(user);
    }

    public UserList getUserList() {
        return userList;
    }
}

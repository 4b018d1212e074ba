/*
 * Ordered user records. addUser appends a new empty record and returns it for the caller to fill.
 */
package app.access;

import java.util.ArrayList;

public class UserList extends ArrayList<UserRecord>
{
    public UserRecord addUser()
    {
        UserRecord user = new UserRecord();
        add( user );
        return user;
    }
}

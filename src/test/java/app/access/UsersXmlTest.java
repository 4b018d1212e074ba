/*
 * Round-trip tests of the users file, with no Android runner. Each test reads XML into a UserList
 * through UserXmlHandlerFactory. One test writes the list back with UserXmlWriter and reads the
 * result again. The other checks which users and details survive bad input.
 */
package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UsersXmlTest {

    /**
     * Parses the text as UTF-8 into a new list; the factory has to be given the list before parse.
     */
    private static UserList read(String xml) throws Exception {
        UserList users = new UserList();
        UserXmlHandlerFactory factory = new UserXmlHandlerFactory();
        factory.setUsers(users);
        factory.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return users;
    }

    @Test
    public void readsUsersAndWritesOneDayBack() throws Exception {
        UserList users = read("<users>"
                + "<user date=\"2024-03-05 10:20:30\"><detail code=\"name\" value=\"Ann &amp; Bo\"/>"
                + "<detail code=\"name\" value=\"Ann\"/><detail code=\"town\" value=\"Lyon\"/></user>"
                + "<user date=\"2024-03-06 08:00:00\"><detail code=\"name\" value=\"Cy\"/></user>"
                + "</users>");

        assertEquals(2, users.size());
        // The user has two "name" details. The later one, "Ann", wins and the user keeps two
        // details, so a repeated code replaces the value instead of adding one.
        assertEquals("Ann", users.get(0).getDetails().getDetailValue("name"));
        assertEquals(2, users.get(0).getDetails().size());

        users.get(0).putDetail("name", "Ann \"A\" <B>");
        // Month 2 is March in GregorianCalendar, so the time given is 2024-03-05 23:00. Only the
        // user dated that day is in the expected output; the 2024-03-06 user is left out.
        String xml = new UserXmlWriter().writeUsers(users, new GregorianCalendar(2024, 2, 5, 23, 0).getTime());
        // Quotes and angle brackets in values are escaped as entities.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<users>\n"
                + "  <user date=\"2024-03-05 10:20:30\">\n"
                + "    <detail code=\"name\" value=\"Ann &quot;A&quot; &lt;B&gt;\"/>\n"
                + "    <detail code=\"town\" value=\"Lyon\"/>\n"
                + "</user>\n</users>\n", xml);
        // The file name comes from the date alone, as u-yyyy-MM-dd.xml.
        assertEquals("u-2024-03-05.xml", UserXmlWriter.fileNameFor(new GregorianCalendar(2024, 2, 5).getTime()));

        UserList again = read(xml);
        // Reading the written text back undoes the escaping.
        assertEquals("Ann \"A\" <B>", again.get(0).getDetails().getDetailValue("name"));
    }

    @Test
    public void dropsEmptyUsersAndIgnoresBadDatesAndStrayDetails() throws Exception {
        // The input holds a detail outside any user, a user with no attributes, a detail with no
        // value, and a detail with an empty value.
        UserList users = read("<users><detail code=\"x\" value=\"1\"/>"
                + "<user/><user date=\"yesterday\"><detail code=\"x\"/></user>"
                + "<user date=\"later\"><detail code=\"a\" value=\"\"/></user></users>");

        // Only one of the three users is kept.
        assertEquals(1, users.size());
        // Neither "yesterday" nor "later" reads as a date, so the user that is kept has none.
        assertFalse(users.get(0).hasDate());
        assertTrue(users.get(0).hasDetails());
        assertFalse(users.get(0).getDetails().hasDetailValue("a"));
        // A detail the user lacks reads as an empty string, not null.
        assertEquals("", users.get(0).getDetails().getDetailValue("missing"));
    }
}

/*
 * Checks the admin's users list screen. addUser records users, each with a name, a place and an
 * access time, on the admin session before launch. The listed device opens the list from drawer
 * item 360, and the page shows each user's details HTML-escaped with a formatted date. The
 * toolbar's share item writes users.csv to the app's cache directory and sends it through a
 * chooser, so the test reads both the intent and the file.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.access.UserRecord;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.drawer.AdminSession;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;

/**
 * The users list of a listed (admin) device, opened from the drawer: it lists the users who were
 * given access, and the toolbar's share item sends them as a CSV file.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersShareFragmentTest {

    private static void addUser(AdminSession session, String name, String place, int day) {
        UserRecord user = new UserRecord();
        user.getDetails().addDetail("name", name);
        user.getDetails().addDetail("place", place);
        // GregorianCalendar months count from 0, so 0 is January. The time is 09:30 in the default
        // time zone, read back in both formats below.
        session.recordAccess(user, new GregorianCalendar(2026, 0, day, 9, 30).getTime());
    }

    @Test
    public void listsTheUsersAndSharesThemAsCsv() throws Exception {
        ReaderApp reader = (ReaderApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(reader.getContentResolver(), Settings.Secure.ANDROID_ID, "admin-7");
        ProjectConfig project = reader.getSettings().getProjectConfig();
        project.setAccessMode(LockMode.CODE_REQUIRED);
        project.getSettings().addItem("").setDeviceId("admin-7");
        // "<A>" tests the escaping on the page and "Bo, North" tests the quoting of a comma in the
        // CSV.
        addUser(reader.getAdminSession(), "Ann <A>", "Bo, North", 2);
        // An empty place must still give an empty CSV field, which shows as ",,".
        addUser(reader.getAdminSession(), "Ben", "", 3);

        MainActivity app = Launch.start().get();
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(360));
        ShadowLooper.idleMainLooper();
        UsersShareFragment fragment = (UsersShareFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        String page = TestHost.page(fragment.getReaderView());
        assertTrue(page.contains("<div class=\"user-detail\">Ann &lt;A&gt;</div>"));
        // Ben's access on 3 January, shown as "dd MMM yyyy | HH:mm".
        assertTrue(page.contains("<div class=\"user-date\">03 Jan 2026 | 09:30</div>"));

        assertTrue(((Toolbar) app.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_share).isVisible());
        shadowOf(app).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The file's Uri is carried in EXTRA_STREAM of the send intent inside the chooser.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("users.csv", uri.getLastPathSegment());
        // Reads the file the share wrote, as UTF-8, straight from the cache directory.
        String csv = new String(Files.readAllBytes(new File(app.getCacheDir(), "users.csv").toPath()), StandardCharsets.UTF_8);
        // No header row; rows are joined by CRLF with no line break after the last one. Only the
        // field with a comma is quoted, "<A>" is left as it is, and times are yyyy-MM-dd HH:mm:ss.
        // Rows follow the order the users were recorded in.
        assertEquals("Ann <A>,\"Bo, North\",2026-01-02 09:30:00\r\nBen,,2026-01-03 09:30:00", csv);
    }
}

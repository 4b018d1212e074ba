package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestHost;
import app.access.UserRecord;
import app.drawer.AdminSession;
import app.reader.ReaderApp;

@RunWith(RobolectricTestRunner.class)
public class UsersShareFragmentTest {

    private static void addUser(AdminSession session, String name, String place, int day) {
        UserRecord user = new UserRecord();
        user.getDetails().addDetail("name", name);
        user.getDetails().addDetail("place", place);
        session.recordAccess(user, new GregorianCalendar(2026, 0, day, 9, 30).getTime());
    }

    @Test
    public void listsTheUsersAndSharesThemAsCsv() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        addUser(app.getAdminSession(), "Ann <A>", "Bo, North", 2);
        addUser(app.getAdminSession(), "Ben", "", 3);

        UsersShareFragment fragment = TestHost.show(UsersShareFragment.newInstance());
        String page = TestHost.page(fragment.getReaderView());
        assertTrue(page.contains("<div class=\"user-detail\">Ann &lt;A&gt;</div>"));
        assertTrue(page.contains("<div class=\"user-date\">03 Jan 2026 | 09:30</div>"));

        fragment.shareUsersCsv();
        Intent chooser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("users.csv", uri.getLastPathSegment());
        String csv = new String(Files.readAllBytes(new File(app.getCacheDir(), "users.csv").toPath()), StandardCharsets.UTF_8);
        assertEquals("Ann <A>,\"Bo, North\",2026-01-02 09:30:00\r\nBen,,2026-01-03 09:30:00", csv);
    }
}

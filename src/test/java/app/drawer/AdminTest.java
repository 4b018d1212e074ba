/*
 * Walks an admin through the drawer on a listed device of a CODE_REQUIRED app. The admin enters
 * the project's PIN and adds a user from the form page. Then the process ends and restarts, and
 * the users are listed and shared as a CSV file in the cache directory. The device is listed and
 * the PIN set before start, since the test configures both before launching.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.caption.LockMode;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.ui.PinEntryFragment;
import app.ui.UserFormFragment;
import app.ui.UsersShareFragment;

/**
 * The admin's drawer items on a listed device of an app that asks for access codes: add a user,
 * list the users and share them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Selects a drawer item as a tap would and idles the main looper so the fragment transaction
     * completes. Returns whatever now fills the content frame.
     */
    private static Fragment open(MainActivity app, int item) {
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theAdminDeviceAddsUsersAndListsThem() throws Exception {
        // Listing this device's id is what makes the admin items available, as AccessGateTest
        // shows when item 350 is absent on an unlisted device.
        AccessGateTest.project().getSettings().addItem("").setDeviceId(AccessGateTest.DEVICE_ID);
        AccessGateTest.project().setPin("2468");
        MainActivity app = AccessGateTest.start(LockMode.CODE_REQUIRED);
        // Add user asks for the project's PIN first.
        Fragment pinEntry = open(app, 350);
        assertTrue(pinEntry instanceof PinEntryFragment);
        PinEntryTest.enter(pinEntry, "2468");
        ShadowLooper.idleMainLooper();
        UserFormFragment form = (UserFormFragment) app.getSupportFragmentManager().findFragmentById(R.id.content);
        // After the right PIN the form fills the content frame, with current fragment id 22.
        assertEquals(22, app.getCurrentFragmentId());
        // The form is sent by pressing a URL whose query carries its fields. input-village is left
        // empty on purpose, for the CSV check below.
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Jo&input-village=&device-id=cd34");
        ShadowLooper.idleMainLooper();

        // The users added are listed after the app's process has ended and started again.
        Launch.endProcess();
        // The device is listed again for the new process before the next start.
        AccessGateTest.project().getSettings().addItem("").setDeviceId(AccessGateTest.DEVICE_ID);
        app = AccessGateTest.start(LockMode.CODE_REQUIRED);
        UsersShareFragment list = (UsersShareFragment) open(app, 360);
        assertEquals(20, app.getCurrentFragmentId());
        assertTrue(TestHost.page(list.getReaderView()).contains("<div class=\"user-detail\">Jo</div>"));
        // Shared as CSV, the village left empty keeps its column: name, village, access code, date.
        shadowOf(app).clickMenuItem(R.id.menu_share);
        // The share action writes users.csv into the app's cache directory, and it is read back as
        // UTF-8.
        String csv = new String(Files.readAllBytes(new File(app.getCacheDir(), "users.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.matches("Jo,,[0-9 ]+,[0-9-]+ [0-9:]+"));
    }
}

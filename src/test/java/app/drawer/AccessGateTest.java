/*
 * Drives the app's start through Launch with a fixed Android device id and each lock mode,
 * checking which fragment or dialog shows: a refusal for an unlisted device, the code dialog
 * driven through its web page's URLs, and the registration form. project() and start() are shared
 * with the other tests in this package. Any project setup must come before start, which sets the
 * mode and then launches.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestHost;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.ui.AccessCodeDialog;
import app.ui.UserFormFragment;

/**
 * The access gate the app goes through at start, in the lock modes LaunchTest does not take (it
 * takes the calculator): listed devices, an access code, a registration.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessGateTest {
    /**
     * Written into Settings.Secure by start. Other tests use it to list this device or to compute
     * its code.
     */
    static final String DEVICE_ID = "1a2b3c4d5e6f7a8b";

    /**
     * Reads the config from the running application on every call, so changes made here are seen
     * by the next start.
     */
    static ProjectConfig project() {
        return ((AppContext) RuntimeEnvironment.getApplication()).getSettings().getProjectConfig();
    }

    /**
     * Sets the device's id and the access mode of the sample, then starts the app from its launcher.
     */
    static MainActivity start(LockMode mode) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        project().setAccessMode(mode);
        return Launch.start().get();
    }

    /**
     * Looks up a fragment by tag. Contents is present only once the gate has let the app open.
     */
    private static Fragment find(MainActivity app, String tag) {
        return app.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void anUnlistedDeviceIsRefusedAndAListedOneOpensTheApp() {
        MainActivity app = start(LockMode.RESTRICTED_DEVICES);
        assertNull(find(app, "Contents"));
        AlertDialog refused = (AlertDialog) app.getMessageFragment().getDialog();
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's callback run, and that finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
        // Back on the refusal closes the app as OK does.
        app = start(LockMode.RESTRICTED_DEVICES);
        app.getMessageFragment().getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());

        // Listing this device's id in the project's settings lets the next start open the
        // contents.
        project().getSettings().addItem("").setDeviceId(DEVICE_ID);
        assertNotNull(find(start(LockMode.RESTRICTED_DEVICES), "Contents"));
    }

    @Test
    public void theCodeDialogTakesTheDevicesCodeWhichThenOpensTheApp() {
        MainActivity app = start(LockMode.CODE_REQUIRED);
        AccessCodeDialog dialog = (AccessCodeDialog) find(app, "Fragment-Users-Input-Access-Code");
        String code = app.computeAccessCode(DEVICE_ID);
        WebView page = dialog.getReaderView();
        // the page's field takes numbers: the code is one
        assertTrue(TestHost.page(dialog.getReaderView()).contains("<input type=\"number\" name=\"code\""));
        // The code is passed as the failure message, so a failed match shows its value.
        assertTrue(code, code.matches("[0-9]{8}"));

        // A leading 0 makes the code wrong: nothing is stored under access-code and the contents
        // stay closed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://access?code=0" + code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", app.getPreferences().getString("access-code", ""));
        assertNull(find(app, "Contents"));

        // The right code is stored in the preferences and the app opens.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://access?code=" + code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, app.getPreferences().getString("access-code", ""));
        assertNotNull(find(app, "Contents"));
        // the admin's items are for listed devices only
        assertNull(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(350));

        // A later start finds the stored code and opens the contents without the dialog.
        assertNotNull(find(start(LockMode.CODE_REQUIRED), "Contents"));
    }

    @Test
    public void registrationShowsTheFormUntilAUserIsRegistered() {
        MainActivity app = start(LockMode.REGISTER);
        assertTrue(find(app, "Fragment-Users-Register") instanceof UserFormFragment);
        assertNull(find(app, "Contents"));

        // Storing a registered-user-id is enough for the next start to skip the form.
        app.getPreferences().edit().putString("registered-user-id", "u-7").apply();
        assertNotNull(find(start(LockMode.REGISTER), "Contents"));
    }
}

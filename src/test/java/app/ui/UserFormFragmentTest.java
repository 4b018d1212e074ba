package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.TestHost;
import app.access.UserRecord;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import app.reader.ReaderApp;

/**
 * The user form: on a listed (admin) device its drawer item adds a user with the access code of
 * the user's device and shows that code; in register mode the gate's form registers the user,
 * and its skip and other links lead on to the contents.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFormFragmentTest {

    private final ReaderApp reader = (ReaderApp) RuntimeEnvironment.getApplication();
    private ProjectConfig config;
    private MainActivity app;

    @Before
    public void configureTheForm() {
        config = reader.getBibleReader().getAppState().getProjectConfig();
        // the sample's fields (name, required, and village) and a phone field
        config.getFormFields().addField("Phone", "phone").setType("tel");
    }

    private Fragment screen() {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theAdminAddsAUserAndIsShownTheUsersAccessCode() {
        Settings.Secure.putString(reader.getContentResolver(), Settings.Secure.ANDROID_ID, "admin-7");
        config.setAccessMode(LockMode.CODE_REQUIRED);
        // Lists this device (the ANDROID_ID set above) so the app treats it as the admin device
        // and offers the user form in the drawer.
        config.getSettings().addItem("").setDeviceId("admin-7");
        app = Launch.start().get();
        // Opens the user form through the drawer's item 350.
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(350));
        ShadowLooper.idleMainLooper();
        UserFormFragment form = (UserFormFragment) screen();
        String page = TestHost.page(form.getReaderView());
        assertTrue(page.contains("<input type=\"tel\" class=\"user-detail-input\" name=\"input-phone\""));
        // the fields' titles of the app definition
        assertTrue(page.contains("<div class=\"user-detail-title\">Your name</div>"));
        assertTrue(page.contains("<div class=\"user-detail-title\">Village</div>"));
        assertTrue(page.contains("name=\"device-id\""));

        // The submission has no name. The toast lists only "Your name", so the phone and village
        // fields are not required.
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-phone=5&device-id=1a2b3c4d5e6f7a8b");
        assertEquals("Please fill in:\nYour name", ShadowToast.getTextOfLatestToast());

        // the code of the default algorithm for this device (AccessCodeAlgorithmTest)
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Jo+Lee%21&input-phone=5&device-id=1a2b3c4d5e6f7a8b");
        UserRecord user = reader.getAdminSession().getUserList().get(0);
        assertEquals("Jo Lee!", user.getDetails().getDetailValue("name"));
        assertEquals("34 45 56 38", user.getDetails().getDetailValue("accessCode"));
        // A form is sent once.
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Al&device-id=cd34");
        assertEquals(1, reader.getAdminSession().getUserList().size());
        ShadowLooper.idleMainLooper();
        // After the add, the contents screen replaces the form and the new user's code appears in
        // a separate fragment.
        assertEquals("Contents", screen().getTag());
        AccessCodeFragment shown = (AccessCodeFragment) app.getSupportFragmentManager()
                .findFragmentByTag("Fragment-Users-Show-Access-Code");
        assertTrue(TestHost.page(shown.getReaderView()).contains("<span class=\"access-code\">34 45 56 38</span>"));

        TestHost.press(shown.getReaderView(), "file:///android_asset/SHARE");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The shared text is "Code: " followed by the code as it is grouped on the page.
        assertEquals("Code: 34 45 56 38", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    private UserFormFragment startAtTheRegisterForm() {
        // In register mode the gate shows the form itself at launch, found by its fragment tag.
        config.setAccessMode(LockMode.REGISTER);
        app = Launch.start().get();
        return (UserFormFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
    }

    @Test
    public void theGatesFormRegistersTheUserAndStartLeadsOn() {
        UserFormFragment form = startAtTheRegisterForm();
        assertTrue(TestHost.page(form.getReaderView()).contains("<div class=\"user-detail-title\">Your name</div>"));
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Jo");
        // Registering stores the database's user id under "registered-user-id" in the default
        // shared preferences.
        assertEquals(reader.getDatabase().getUserId(),
                PreferenceManager.getDefaultSharedPreferences(reader).getString("registered-user-id", null));
        // The page is shown again, now with the registered body class that offers the Start
        // button.
        assertTrue(TestHost.page(form.getReaderView()).contains("<body class=\"user-registered\">"));

        // the page's Start button sends its empty form
        TestHost.press(form.getReaderView(), "file:///android_asset/?");
        ShadowLooper.idleMainLooper();
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register"));
        assertEquals("Contents", screen().getTag());
        // Leaving the form must not leave a progress fragment behind.
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Fragment-Progress"));
    }

    @Test
    public void linksOpenOutsideAndAnyOtherLinkLeadsOn() {
        UserFormFragment form = startAtTheRegisterForm();
        // An https link opens in another app with ACTION_VIEW and the same URL.
        TestHost.press(form.getReaderView(), "https://example.org/help");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/help", intent.getDataString());
        TestHost.press(form.getReaderView(), "tel:+123");
        // A tel: link opens the dialer with ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // Any other asset link leaves the form just as Start does.
        TestHost.press(form.getReaderView(), "file:///android_asset/other");
        ShadowLooper.idleMainLooper();
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register"));
        assertEquals("Contents", screen().getTag());
    }
}

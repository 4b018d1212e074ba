package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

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
import app.reader.ReaderApp;

@RunWith(RobolectricTestRunner.class)
public class UserFormFragmentTest {

    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ProjectConfig config;

    @Before
    public void configureTheForm() {
        config = app.getBibleReader().getAppState().getProjectConfig();
        config.getTracker().addField("Name", "name").setRequired(true);
        config.getTracker().addField("Phone", "phone").setType("tel");
    }

    private UserFormFragment showForm(LockMode mode) {
        config.setAccessMode(mode);
        UserFormFragment form = UserFormFragment.newInstance(22);
        form.setListener(new UserFormFragment.UserFormListener() {
            public void onSkip() { events.add("skip"); }
            public void onDismiss() { events.add("dismiss"); }
            public String translate(String deviceId) { return new StringBuilder(deviceId).reverse().toString(); }
        });
        return TestHost.show(form);
    }

    @Test
    public void addsAUserAndShowsTheAccessCode() {
        UserFormFragment form = showForm(LockMode.CODE_REQUIRED);
        String page = TestHost.page(form.getReaderView());
        assertTrue(page.contains("<input type=\"tel\" class=\"user-detail-input\" name=\"input-phone\""));
        assertTrue(page.contains("name=\"device-id\""));

        TestHost.press(form.getReaderView(), "file:///android_asset/?input-phone=5&device-id=ab12");
        assertEquals("User_Missing_Fields\nName", ShadowToast.getTextOfLatestToast());

        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Jo+Lee%21&input-phone=5&device-id=ab12");
        UserRecord user = app.getAdminSession().getUserList().get(0);
        assertEquals("Jo Lee!", user.getDetails().getDetailValue("name"));
        assertEquals("21 ba", user.getDetails().getDetailValue("accessCode"));
        // A form is sent once.
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Al&device-id=cd34");
        assertEquals(1, app.getAdminSession().getUserList().size());
        ShadowLooper.idleMainLooper();
        AccessCodeFragment shown = (AccessCodeFragment) form.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("Fragment-Users-Show-Access-Code");
        assertTrue(TestHost.page(shown.getReaderView()).contains("<span class=\"access-code\">21 ba</span>"));
    }

    @Test
    public void registersTheUser() {
        UserFormFragment form = showForm(LockMode.REGISTER);
        TestHost.press(form.getReaderView(), "file:///android_asset/?input-name=Jo");
        assertEquals(app.getDatabase().getUserId(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("registered-user-id", null));
        assertTrue(TestHost.page(form.getReaderView()).contains("<body class=\"user-registered\">"));
    }

    @Test
    public void skipsOrOpensLinks() {
        UserFormFragment form = showForm(LockMode.REGISTER);
        TestHost.press(form.getReaderView(), "file:///android_asset/SKIP");
        TestHost.press(form.getReaderView(), "file:///android_asset/other");
        assertEquals(List.of("skip", "dismiss"), events);

        TestHost.press(form.getReaderView(), "https://example.org/help");
        Intent intent = shadowOf(form.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/help", intent.getDataString());
        TestHost.press(form.getReaderView(), "tel:+123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(form.requireActivity()).getNextStartedActivity().getAction());
    }
}

/*
 * Drives the access code dialog that the gate shows at launch. startAtTheGate fixes the device id,
 * requires a code, sets the English text of the wrong-code message, launches the app and finds the
 * dialog by its fragment tag. The tests press URLs in the dialog's ReaderView as its page would: a
 * query string submits a code and SHARE shares the id.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.ReaderApp;

/**
 * The access code dialog the gate shows at start when a code is required and the device is not
 * listed: it shows the device id, tells a wrong code (closing the message closes the app) and
 * shares the id. The right code is AccessGateTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    private MainActivity app;

    private AccessCodeDialog startAtTheGate() {
        ReaderApp reader = (ReaderApp) RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets the page and the shared text be compared. "ab12cd" is shown in
        // pairs as "ab 12 cd" but shared ungrouped.
        Settings.Secure.putString(reader.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12cd");
        ProjectConfig project = reader.getSettings().getProjectConfig();
        project.setAccessMode(LockMode.CODE_REQUIRED);
        // Gives the wrong-code message a known English text to compare against.
        project.getFeatures().putText("en", "Access_Code_Incorrect", "Wrong code");
        app = Launch.start().get();
        // The cast gives null if the gate did not show the dialog, and the tests then fail on
        // their first use of it.
        return (AccessCodeDialog) app.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Input-Access-Code");
    }

    @Test
    public void aWrongCodeIsToldAndClosingTheMessageClosesTheApp() {
        AccessCodeDialog dialog = startAtTheGate();
        assertTrue(TestHost.page(dialog.getReaderView()).contains("<span class=\"device-id\">ab 12 cd</span>"));

        // The code arrives as a query parameter, as the page's form sends it; 1234 is not the
        // right code here.
        TestHost.press(dialog.getReaderView(), "file:///android_asset/?code=1234");
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Wrong code", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // The app stays open while the message shows; only dismissing it closes the app.
        assertFalse(app.isFinishing());
        message.dismiss();
        // Lets the work posted by the dismissal run before the dialog and activity states are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        assertTrue(app.isFinishing());
    }

    @Test
    public void sharesTheDeviceId() {
        AccessCodeDialog dialog = startAtTheGate();
        TestHost.press(dialog.getReaderView(), "file:///android_asset/SHARE");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT; its text is "ID: " and the id
        // without spaces.
        assertEquals("ID: ab12cd", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}

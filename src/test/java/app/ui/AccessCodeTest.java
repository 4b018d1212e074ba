package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.TestHost;
import app.reader.ReaderApp;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    private final List<String> events = new ArrayList<>();

    private static String sharedText(androidx.fragment.app.Fragment fragment) {
        Intent chooser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private AccessCodeDialog showInputDialog() {
        AccessCodeDialog dialog = AccessCodeDialog.newInstance(0);
        dialog.setCallback(new AccessCodeDialog.ShareCallback() {
            public void onDismissed() { events.add("dismissed"); }
            public boolean isValidCode(String accessCode) { return accessCode.equals("4711"); }
            public void onCodeAccepted(String accessCode) { events.add("accepted " + accessCode); }
            public String getShareId() { return "ab12cd"; }
        });
        return TestHost.show(dialog);
    }

    @Test
    public void entersAnAccessCode() {
        ((ReaderApp) RuntimeEnvironment.getApplication()).getBibleReader().getAppState().getProjectConfig()
                .getFeatures().putText("en", "Access_Code_Incorrect", "Wrong code");
        AccessCodeDialog dialog = showInputDialog();
        assertTrue(TestHost.page(dialog.getReaderView()).contains("<span class=\"device-id\">ab 12 cd</span>"));

        TestHost.press(dialog.getReaderView(), "file:///android_asset/?code=1234");
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Wrong code", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("dismissed"), events);

        dialog = showInputDialog();
        TestHost.press(dialog.getReaderView(), "file:///android_asset/?code=4711");
        assertEquals(List.of("dismissed", "accepted 4711"), events);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void sharesTheDeviceId() {
        AccessCodeDialog dialog = showInputDialog();
        TestHost.press(dialog.getReaderView(), "file:///android_asset/SHARE");
        assertEquals("ID: ab12cd", sharedText(dialog));
    }

    @Test
    public void showsAGeneratedCodeAndSharesIt() {
        AccessCodeFragment fragment = TestHost.show(AccessCodeFragment.newInstance("123456"));
        assertTrue(TestHost.page(fragment.getReaderView()).contains("<span class=\"access-code\">12 34 56</span>"));

        TestHost.press(fragment.getReaderView(), "file:///android_asset/SHARE");
        assertEquals("Code: 12 34 56", sharedText(fragment));
    }
}

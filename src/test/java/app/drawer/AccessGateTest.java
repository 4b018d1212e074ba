package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.core.view.GravityCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.reader.R;
import app.ui.AccessCodeDialog;
import app.ui.CalculatorFragment;
import app.ui.MessageDialog;
import app.ui.UserFormFragment;

@RunWith(RobolectricTestRunner.class)
public class AccessGateTest {
    private final List<Boolean> results = new ArrayList<>();

    private DrawerHost check(DrawerHost host) {
        host.checkAccessAndProceed(results::add);
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    private static Fragment find(DrawerHost host, String tag) {
        return host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void anyDevicePassesAndAnUnlistedRestrictedDeviceIsRefused() {
        check(DrawerHost.start(LockMode.ANY_DEVICE));
        DrawerHost host = check(DrawerHost.start(LockMode.RESTRICTED_DEVICES));
        assertEquals(List.of(true, false), results);
        assertTrue(find(host, "Fragment-Message") instanceof MessageDialog);

        host.project().getSettings().addItem("").setDeviceId(DrawerHost.DEVICE_ID);
        check(host);
        assertTrue(results.get(2));
    }

    @Test
    public void aSavedValidCodePassesOtherwiseTheCodeDialogTakesTheRightCode() {
        DrawerHost host = check(DrawerHost.start(LockMode.CODE_REQUIRED));
        AccessCodeDialog dialog = (AccessCodeDialog) find(host, "Fragment-Users-Input-Access-Code");
        String code = host.computeAccessCode(DrawerHost.DEVICE_ID);
        WebView page = dialog.getReaderView();

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://access?code=0" + code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", host.getPreferences().getString("access-code", ""));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://access?code=" + code);
        assertEquals(code, host.getPreferences().getString("access-code", ""));
        assertEquals(1, host.resets);

        check(host);
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void registrationShowsTheFormUntilAUserIsRegistered() {
        DrawerHost host = check(DrawerHost.start(LockMode.REGISTER));
        assertTrue(find(host, "Fragment-Users-Register") instanceof UserFormFragment);

        host.getPreferences().edit().putString("registered-user-id", "u-7").apply();
        check(host);
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void theCalculatorShowsFirstAndItsCodeOpensTheApp() {
        DrawerHost host = DrawerHost.start(LockMode.CALCULATOR);
        host.project().getPreferences().put("calc-code", "12+30");
        check(host);
        assertTrue(find(host, "Fragment-Calculator") instanceof CalculatorFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) host.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));

        host.onDisplayText("12+3");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertNotNull(find(host, "Fragment-Calculator"));
        host.onDisplayText("12+30");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        host.getSupportFragmentManager().executePendingTransactions();
        assertNull(find(host, "Fragment-Calculator"));
        assertEquals(1, host.resets);
        assertFalse(results.get(0));
    }
}

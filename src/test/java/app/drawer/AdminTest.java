package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.ui.UserFormFragment;
import app.ui.UsersShareFragment;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    private static Fragment open(DrawerHost host, int item) {
        host.onNavigationItem(item);
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(host.getFragmentContainerId());
    }

    @Test
    public void theAdminDeviceAddsUsersAndListsThem() {
        DrawerHost host = DrawerHost.start(LockMode.CODE_REQUIRED);
        assertNull(open(host, 1));

        host.project().getSettings().addItem("").setDeviceId(DrawerHost.DEVICE_ID);
        assertTrue(open(host, 1) instanceof UserFormFragment);
        assertEquals(22, host.getCurrentFragmentId());
        assertTrue(open(host, 2) instanceof UsersShareFragment);
        assertEquals(20, host.getCurrentFragmentId());
    }
}

package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.caption.ProjectConfig;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeAlgorithmTest {

    private static String code(DrawerHost host, String algorithm) {
        host.project().getPreferences().put("access-code-algorithm", algorithm);
        return host.computeAccessCode(" " + DrawerHost.DEVICE_ID + " ");
    }

    @Test
    public void eachAlgorithmGivesItsCodeOfTheConfiguredLength() {
        DrawerHost host = DrawerHost.start(LockMode.CODE_REQUIRED);
        ProjectConfig project = host.project();
        assertEquals("21910965", code(host, "A"));
        assertEquals("05699174", code(host, "BB"));
        assertEquals("01KZEE3T", code(host, "C"));
        assertEquals("A2Cx4FG6", project.getSecurity());

        project.getPreferences().put("access-code-length", "4");
        project.setSecurity("key");
        assertEquals(4, code(host, "BB").length());
        assertEquals(code(host, "A"), code(host, "BB"));
    }

    @Test
    public void aCodeIsValidForTheDeviceWithSpacesTyped() {
        DrawerHost host = DrawerHost.start(LockMode.CODE_REQUIRED);
        String code = host.computeAccessCode(DrawerHost.DEVICE_ID);
        assertTrue(BaseDrawerActivity.isAccessCodeValidOf(host, code.substring(0, 4) + " " + code.substring(4)));
        assertFalse(BaseDrawerActivity.isAccessCodeValidOf(host, code.substring(1)));
        assertFalse(BaseDrawerActivity.isAccessCodeValidOf(host, ""));
    }
}

/*
 * Checks MainActivity.computeAccessCode for each algorithm named in the project's preferences.
 * Also checks BaseDrawerActivity.isAccessCodeValidOf against the code of this device. Both tests
 * launch through AccessGateTest.start, so the fixed device id and the CODE_REQUIRED mode are in
 * place first.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.MainActivity;

/**
 * The access codes the app asks for: each algorithm's code of the device, of the configured
 * length; a code typed in groups is valid.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeAlgorithmTest {

    /**
     * Sets the algorithm preference before each computation, so one app instance can be asked for
     * every algorithm in turn. The padded id is what the fixed codes below are computed from.
     */
    private static String code(MainActivity app, String algorithm) {
        AccessGateTest.project().getPreferences().put("access-code-algorithm", algorithm);
        return app.computeAccessCode(" " + AccessGateTest.DEVICE_ID + " ");
    }

    @Test
    public void eachAlgorithmGivesItsCodeOfTheConfiguredLength() {
        MainActivity app = AccessGateTest.start(LockMode.CODE_REQUIRED);
        ProjectConfig project = AccessGateTest.project();
        assertEquals("21910965", code(app, "A"));
        assertEquals("05699174", code(app, "BB"));
        assertEquals("34455638", code(app, "C"));
        // The project's security value is checked after the codes are computed.
        assertEquals("A2Cx4FG6", project.getSecurity());

        // Both the length preference and the security value change before the next codes are
        // computed.
        project.getPreferences().put("access-code-length", "4");
        project.setSecurity("key");
        assertEquals(4, code(app, "BB").length());
        // With length 4 and security set to key, algorithms A and BB give the same code.
        assertEquals(code(app, "A"), code(app, "BB"));
    }

    @Test
    public void aCodeIsValidForTheDeviceWithSpacesTyped() {
        MainActivity app = AccessGateTest.start(LockMode.CODE_REQUIRED);
        String code = app.computeAccessCode(AccessGateTest.DEVICE_ID);
        // A space typed between the two groups is accepted. A code missing its first digit is
        // refused, and so is an empty one.
        assertTrue(BaseDrawerActivity.isAccessCodeValidOf(app, code.substring(0, 4) + " " + code.substring(4)));
        assertFalse(BaseDrawerActivity.isAccessCodeValidOf(app, code.substring(1)));
        assertFalse(BaseDrawerActivity.isAccessCodeValidOf(app, ""));
    }
}

/*
 * Checks that every LockMode round-trips through its code, that codes match case-sensitively, and
 * that an unknown or null code gives null without throwing.
 */
package app.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LockModeTest {

    @Test
    public void parsesEachCodeAndGivesNoModeForUnknownOrMissingCodes() {
        for (LockMode mode : LockMode.values()) {
            assertEquals(mode, LockMode.fromCode(mode.getCode()));
        }
        assertEquals(LockMode.CALCULATOR, LockMode.fromCode("calc"));
        assertNull(LockMode.fromCode("CALC"));
        assertNull(LockMode.fromCode(null));
    }
}

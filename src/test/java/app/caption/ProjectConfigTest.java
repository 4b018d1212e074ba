/*
 * Checks ProjectConfig's defaults. Setting the access mode swaps the contents of its style
 * registry and decides whether an access code is required. Also checks that the generated code is
 * a four-digit number made once and kept.
 */
package app.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectConfigTest {

    @Test
    public void lockModesSetTheRulesAndWhetherACodeIsRequired() {
        ProjectConfig config = new ProjectConfig();
        // A new config opens on any device, asks for no code, has an empty registry, uses a code
        // length of 8 and has an empty calculator code.
        assertEquals(LockMode.ANY_DEVICE, config.getAccessMode());
        assertFalse(config.requiresAccessCode());
        assertTrue(config.getRegistry().isEmpty());
        assertEquals(8, config.getAccessCodeLength());
        assertEquals("", config.getCalcCode());

        // CODE_REQUIRED fills the registry with rules for the code page, including the code input
        // and the device id's 120% font size.
        config.setAccessMode(LockMode.CODE_REQUIRED);
        assertTrue(config.requiresAccessCode());
        assertNotNull(config.getRegistry().findElement("#input-access-code"));
        assertEquals("120%", config.getRegistry().findElement("span.device-id").getString("font-size"));
        config.getRegistry().findElement("div.title").put("font-size", "200%");

        // Moving to REGISTER removes the code-input rule and brings in the skip button's rule.
        config.setAccessMode(LockMode.REGISTER);
        assertFalse(config.requiresAccessCode());
        assertNull(config.getRegistry().findElement("#input-access-code"));
        assertNotNull(config.getRegistry().findElement("#skip-button"));
        // A rule active in both modes keeps its edits.
        assertEquals("200%", config.getRegistry().findElement("div.title").getString("font-size"));

        // RESTRICTED_DEVICES requires a code but leaves the registry empty.
        config.setAccessMode(LockMode.RESTRICTED_DEVICES);
        assertTrue(config.requiresAccessCode());
        assertTrue(config.getRegistry().isEmpty());
    }

    @Test
    public void generatedCodeHasFourDigitsAndIsKept() {
        ProjectConfig config = new ProjectConfig();
        String code = config.getGeneratedCode();
        assertTrue(code.matches("[1-9][0-9]{3}"));
        // The next call returns the same String instance, so the code is not remade. Setting it
        // empty makes a fresh one on the next get.
        assertSame(code, config.getGeneratedCode());
        config.setGeneratedCode("");
        assertTrue(config.getGeneratedCode().matches("[1-9][0-9]{3}"));
    }
}

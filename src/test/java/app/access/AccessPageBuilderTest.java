/*
 * Robolectric tests of the HTML that AccessPageBuilder makes for the sample library. The add-user
 * page shows a skip button and "Sign up" only in register mode with skipping allowed. The
 * registered page fills its placeholders with escaped user details and turns link markup into
 * anchors.
 */
package app.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.SampleData;
import app.bible.BibleReader;
import app.caption.LockMode;
import app.caption.ProjectConfig;

@RunWith(RobolectricTestRunner.class)
public class AccessPageBuilderTest {

    private BibleReader library;
    private ProjectConfig config;

    @Before
    public void loadSample() throws Exception {
        library = SampleData.load();
        config = library.getAppState().getProjectConfig();
    }

    @Test
    public void skippingIsOfferedOnlyWhenRegisteringAllowsIt() {
        config.setAccessMode(LockMode.REGISTER);
        config.getPreferences().putBoolean("register-allow-skip", true);
        String page = new AccessPageBuilder(library).buildAddUserPage();
        assertTrue(page.contains("id=\"skip-button\""));
        assertTrue(page.contains(">Sign up</button>"));

        // The skip preference set above is still true here, so the button is gone because of the
        // mode alone.
        config.setAccessMode(LockMode.CODE_REQUIRED);
        page = new AccessPageBuilder(library).buildAddUserPage();
        assertFalse(page.contains("id=\"skip-button\""));
        assertTrue(page.contains(">Submit</button>"));
    }

    @Test
    public void theRegisteredPageFillsInTheUsersDetails() {
        // %none% names no detail of the user and is expected to vanish. The newline splits the
        // text into two text-line divs.
        config.getFeatures().putText("en", "Access_Registration_Completed_Message",
                "Welcome %name%%none%!\nSee [help](https://example.org/help).");
        UserRecord user = new UserRecord();
        // The angle brackets check that detail values are HTML-escaped in the page.
        user.getDetails().addDetail("name", "<Jo>");
        String page = new AccessPageBuilder(library).buildRegisteredPage(user);
        assertTrue(page.contains("<div class=\"text-line\">Welcome &lt;Jo&gt;!</div>"));
        // The [text](address) markup becomes an anchor inside its line.
        assertTrue(page.contains("<div class=\"text-line\">See <a href=\"https://example.org/help\">help</a>.</div>"));
    }
}

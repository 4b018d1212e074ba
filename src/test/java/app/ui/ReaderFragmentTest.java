package app.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {

    @Test
    public void theAboutPageShowsTheAppsAboutText() {
        ReaderFragment about = TestHost.show(ReaderFragment.newInstance());

        String page = TestHost.page(about.getReaderView());
        assertTrue(page, page.contains("<body class=\"about\">"));
        assertTrue(page, page.contains("Sample Reader shows the sample books."));
        assertTrue(page, page.contains("Its texts are written for the tests."));
    }
}

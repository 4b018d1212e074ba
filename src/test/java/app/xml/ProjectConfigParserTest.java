/*
 * Parses app-definition XML into a new BibleReader through BookXmlHandler and checks the values
 * the app later reads from it. parse() gives each call a new reader, sets it as the handler's
 * library, runs a SAX parser over the XML's UTF-8 bytes and returns the reader, which the tests
 * cast back to BibleReader where they need its own getters. These tests run on the plain JVM, with
 * no Robolectric runner.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import app.bible.BibleReader;
import app.book.handler.BookXmlHandler;
import app.caption.LockMode;
import app.caption.Reference;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.contents.NavigationMode;
import app.contents.StartupMode;
import org.junit.Test;

public class ProjectConfigParserTest {

    private static BuildSettings parse(String xml) throws Exception {
        // A new reader per call, so no parsed state carries over between tests.
        BibleReader project = new BibleReader("app.reader");
        BookXmlHandler parser = new BookXmlHandler();
        parser.setLibrary(project);
        // SAX pushes each element to the handler in document order. Malformed XML throws out of
        // the test.
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        return project;
    }

    @Test
    public void readsTheConfigWhereTheAppReadsIt() throws Exception {
        BuildSettings project = parse("<app-definition type='SAB'>"
                + "<app-name>My Reader</app-name><version code='12' name='2.5'/>"
                + "<colors type='main'><color name='PrimaryColor'><color-mapping theme='Normal' value='#3F51B5'/></color>"
                + "<color name='ActionBarColor'><color-mapping theme='Normal' value='PrimaryColor'/></color></colors>"
                + "<translation-mappings default-lang='fr'><translation-mapping id='Menu_Settings'>"
                + "<translation lang='en'>Settings</translation><translation lang='fr'>Paramètres</translation>"
                + "</translation-mapping></translation-mappings>"
                + "<features type='main'><feature name='audio-download-mode' value='automatic'/></features>"
                + "<security mode='code'><features type='access'><feature name='access-code-length' value='6'/></features>"
                + "<device><device-name>Tablet</device-name><imei>356938035643809</imei></device></security>"
                + "<books id='C01'/></app-definition>");
        AppConfig state = project.getAppState();
        assertEquals("My Reader", project.getAppName());
        assertEquals("2.5", project.getVersionName());
        // ActionBarColor's value names another colour, PrimaryColor, so resolving it for theme
        // Normal follows that name to #3F51B5.
        assertEquals("#3F51B5", state.resolveColor("ActionBarColor", "Normal"));
        // default-lang on translation-mappings sets the selected language to fr.
        assertEquals("fr", state.getLanguageSelector().getLanguage());
        assertEquals("Paramètres", state.getLanguageSelector().getText("Menu_Settings", "fr"));
        // The main feature audio-download-mode with value 'automatic' is read as
        // Reference.AUTOMATIC.
        assertEquals(Reference.AUTOMATIC, state.getAudioDownloadMode());
        // security mode='code' gives CODE_REQUIRED. The access-code-length of 6 comes from the
        // access features inside security.
        assertEquals(LockMode.CODE_REQUIRED, state.getProjectConfig().getAccessMode());
        assertEquals(6, state.getProjectConfig().getAccessCodeLength());
        // The listed device can be found by the text of its imei element.
        assertNotNull(state.getProjectConfig().getSettings().findItem("356938035643809"));
    }

    @Test
    public void readsSpacedVersionLists() throws Exception {
        BuildSettings project = parse("<app-definition><grandroid versions='21, 23'/><books id='C01'/></app-definition>");
        // "21, 23" has a space after the comma, and both numbers are still read.
        assertEquals(Arrays.asList(21, 23), project.getAppState().getPageLinks().getDeviceCapabilities().getVersionCodes());
    }

    @Test
    public void skipsALayoutOfAnUnknownMode() throws Exception {
        BuildSettings project = parse("<app-definition><books id='C01'/><layouts>"
                + "<layout mode='single-pane' enabled='true'><layout-collection id='C01'/></layout>"
                + "<layout mode='four-pane' enabled='true'><layout-collection id='C01'/></layout>"
                + "</layouts></app-definition>");
        // The four-pane layout is dropped, which leaves only single-pane. The layouts then report
        // that they cannot be changed.
        assertFalse(((BibleReader) project).getAppSettings().getLayouts().canChange());
    }

    /**
     * Under the Turkish locale, the upper case of "i" is a dotted İ. Names such as
     * GO_TO_PREVIOUS_REFERENCE and UP_NAVIGATION would not match if the parser changed case by the
     * default locale.
     */
    @Test
    public void readsTheConfigUnderATurkishDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            BibleReader project = (BibleReader) parse("<app-definition><version code='12' name='2.5'/>"
                    + "<contents startup='go-to-previous-reference' navigation='up-navigation'><contents-item id='1'/></contents>"
                    + "<books id='C01'/></app-definition>");
            assertEquals("2.5", project.getVersionName());
            assertNotNull(project.getContentsSettings().getItem("1"));
            assertEquals(StartupMode.GO_TO_PREVIOUS_REFERENCE, project.getContentsSettings().getStartupMode());
            assertEquals(NavigationMode.UP_NAVIGATION, project.getContentsSettings().getNavigationMode());
        } finally {
            // Restores the default locale so that later tests in the same JVM do not run under
            // Turkish.
            Locale.setDefault(locale);
        }
    }
}

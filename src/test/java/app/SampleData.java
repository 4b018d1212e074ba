package app;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import app.bible.BibleReader;
import app.book.handler.BookXmlHandler;
import app.config.AssetTextLoader;
import org.robolectric.RuntimeEnvironment;

/**
 * Loads the sample app definition from the assets, as the app does.
 */
public final class SampleData {

    private SampleData() {
    }

    public static BibleReader load() throws Exception {
        BibleReader reader = new BibleReader("app.reader");
        reader.setTextLoader(new AssetTextLoader(RuntimeEnvironment.getApplication().getAssets()));
        BookXmlHandler handler = new BookXmlHandler();
        handler.setLibrary(reader);
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("app.xml")) {
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
        }
        return reader;
    }
}

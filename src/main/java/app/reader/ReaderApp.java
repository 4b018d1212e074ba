package app.reader;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import app.bible.BibleReader;
import app.book.handler.BookXmlHandler;
import app.config.AssetTextLoader;
import app.drawer.AppContext;

/**
 * The reader's application object (named in the manifest).
 */
public class ReaderApp extends AppContext {
    private BibleReader bibleReader;

    /**
     * Reads the app definition assets/app.xml into a new library whose books load from the assets.
     */
    public static BibleReader loadLibrary(Context context) throws Exception {
        BibleReader reader = new BibleReader(context.getPackageName());
        reader.setTextLoader(new AssetTextLoader(context.getAssets()));
        BookXmlHandler handler = new BookXmlHandler();
        handler.setLibrary(reader);
        try (InputStream input = context.getAssets().open("app.xml")) {
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
        }
        return reader;
    }

    /**
     * Loaded on first use and kept.
     */
    @Override
    public BibleReader getBibleReader() {
        if (bibleReader == null) {
            try {
                bibleReader = loadLibrary(this);
            } catch (Exception e) {
                throw new IllegalStateException("The app definition cannot be read", e);
            }
        }
        return bibleReader;
    }
}

package app.reader.fragments;

import app.reader.DocumentSession;
import app.reader.ReaderApp;
import app.bible.BibleReader;
import app.ui.UserBaseFragment;

public class DocumentFragment extends UserBaseFragment
{
    protected BibleReader library;

    /**
     * Null when there is no ReaderApp host.
     */
    protected DocumentSession getDocumentSession()
    {
        ReaderApp application = getPlaybackHost();
        return (application != null) ? application.getDocumentSession() : null;
    }

    /**
     * Retrieve the libraries for the activity instance, or load it from the holding activity.
     *
     * @return references to the libraries for this application
     */
    protected BibleReader getLibraryOrCreate()
    {
        // Cached once found. When there is no host, null is returned and the lookup runs again
        // next time.
        if (library == null)
        {
            ReaderApp application = getPlaybackHost();
            library = (application != null) ? application.getBibleReader() : null;
        }

        return this.library;
    }

    /**
     * Assumes the app context is a ReaderApp. A null context passes through as null.
     */
    protected ReaderApp getPlaybackHost()
    {
        return (ReaderApp) getAppContext();
    }
}

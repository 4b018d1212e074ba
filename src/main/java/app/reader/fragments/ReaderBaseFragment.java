package app.reader.fragments;

import app.bible.BibleReader;
import app.playback.DataSource;
import app.reader.ReaderApp;
import app.ui.BaseFragment;

public abstract class ReaderBaseFragment extends BaseFragment 
{
	// Member data
	private BibleReader cachedDocument;
	
	// Base methods
	DataSource getDataSource() 
	{
		ReaderApp app = getApp();
		return (app != null ? app.getPlayerController() : null);
	}
	
	/** Get the current document */
	protected BibleReader getLibrary()
	{
		// The first non-null document is cached and returned from then on. A null result is tried
		// again on the next call.
		if (cachedDocument == null)
			cachedDocument = (getApp() != null ? getApp().getBibleReader() : null);
		return cachedDocument;
	}
	
	/** Get the Reader application */
	protected ReaderApp getApp()
	{
		// Returns null while detached, because getActivity() returns null then. The callers' null
		// checks therefore guard that case.
		return (getActivity() != null ? (ReaderApp)getActivity().getApplicationContext() : null);
	}
}

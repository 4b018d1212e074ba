package app.reader.fragments;

import android.app.Activity;
import app.annotations.Annotation;
import app.bible.Bible;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.reader.DocumentSession;
import app.reader.ReaderApp;
import app.ui.ReaderFragment;
import app.util.StringUtils;
import app.video.IndexGroup;

/** 
 * Controls a link popup view.
 */
public class LinkPopupFragment extends ReaderFragment 
{
	// Member variables
	private LinkIndex linkIndex;
	private OnPopupLinkListener linkListener;
	
	private DocumentSession getDocumentSession()
	{
		return ((ReaderApp)getAppContext()).getDocumentSession();
	}

	public static LinkPopupFragment newInstance() 
	{
		return new LinkPopupFragment();
	}
	
	// Methods
	
	/** Called to load the page */
	@Override
	protected void loadContent()
	{
		// Generate HTML, collecting the popup links into a fresh index
		String annotationId = getDocumentSession().getAnnotationId();
		// The index is replaced on every load and filled by buildPopupHtml, so the "R-" numbers in
		// the page always refer to this index. Handling a link before the first load finds it
		// null.
		String html = getDocumentSession().getReader().buildPopupHtml(annotationId, this.linkIndex = new LinkIndex());
		
		// Load HTML
		getReaderView().loadHtml(html);
	}

	/** Called when the fragment attaches to the parent activity */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
        	// The host activity must implement OnPopupLinkListener. Otherwise attaching fails at
        	// once instead of failing later on the first link press.
        	linkListener = (OnPopupLinkListener)activity;
        } 
        catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnPopupLinkListener");
        }
    }
    
	/** Called when a link is pressed */
	@Override
	protected void handleLink(String data) 
	{
		// General Data
		String baseTarget = StringUtils.normalize(data);
		
		// Handle Bible book link
		if (baseTarget.startsWith("R-"))
		{
			// Get link target
			int linkNumber = Integer.parseInt(baseTarget.substring(2));
			// The number after "R-" is the position the link got while the popup HTML was built. A
			// suffix that is not a number makes parseInt throw NumberFormatException.
			LinkTarget target = this.linkIndex.getTarget(linkNumber);

			// Get primary book (from comparison book)
			Bible primaryBook = getDocumentSession().getReader().getPrimaryBook();
			
			// Notify activity of link
			linkListener.onReferenceLink(primaryBook, target, 0);
		}
		
		// Handle normal link
		else
			super.handleLink(data);
	}

	/** The host of the popups: a reference link chosen in a popup is opened there */
	public interface OnPopupLinkListener
	{
		void onReferenceLink(Bible bible, LinkTarget target, int position);

		void onFootnoteLink(Bible bible, int number, LinkIndex links);

		void onEndnoteLink(Bible bible, int number, LinkIndex links);

		void onCrossReferenceLink(Bible bible, int number, LinkIndex links);

		/**
		 * A glossary link: the entry with the number in the collection.
		 */
		void onBibleLink(Bible bible, int number);

		void onImageLink(int number, LinkIndex links);

		void onNoteLink(Annotation annotation);

		/**
		 * The video's file is not on the device: the host fetches it.
		 */
		void onVideoDownloadNeeded(IndexGroup video);
	}
}

package app.reader.fragments;

import android.app.Activity;
import base.ReaderFragment;
import app.bible.Bible;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import popup.PopupLinkListener;
import app.reader.DocumentSession;
import app.reader.ReaderApp;
import utils.StringUtils;

/** 
 * Controls a link popup view.
 */
public class LinkPopupFragment extends ReaderFragment 
{
	// Member variables
	private LinkIndex linkIndex;
	private PopupLinkListener linkListener;
	
	private DocumentSession getDocumentSession()
	{
		return ((ReaderApp)getAppContext()).getDocumentSession();
	}

	public static LinkPopupFragment newInstance() 
	{
		LinkPopupFragment f = new LinkPopupFragment();
		return f;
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
        	// The host activity must implement PopupLinkListener. Otherwise attaching fails at
        	// once instead of failing later on the first link press.
        	linkListener = (PopupLinkListener)activity;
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
		String baseTarget = StringUtils.getBaseTarget(data);
		
		// Handle Bible book link
		if (baseTarget.startsWith("R-"))
		{
			// Get link target
			int linkIndex = Integer.parseInt(baseTarget.substring(2));
			// The number after "R-" is the position the link got while the popup HTML was built. A
			// suffix that is not a number makes parseInt throw NumberFormatException.
			LinkTarget target = this.linkIndex.getTarget(linkIndex);

			// Get primary book (from comparison book)
			Bible primaryBook = getDocumentSession().getComparison().getPrimaryBook();
			
			// Notify activity of link
			linkListener.onPopupLinkClicked(primaryBook, target, 0);
		}
		
		// Handle normal link
		else
			super.handleLink(data);
	}
}

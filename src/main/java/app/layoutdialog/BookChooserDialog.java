/*
 * Shows a centered dialog listing book collections for one pane of a layout, and reports the
 * tapped choice. newInstance packs the layout mode, item index and selected collection name into
 * the fragment arguments, and the private getters read them back. loadContent renders the list
 * through Chapter.buildLayout. handleLink maps an "I-n" link to a library book, dismisses the
 * dialog and calls the listener, so setBible and setListener must be called first.
 */
package app.layoutdialog;

import android.os.Bundle;
import android.view.Gravity;

import app.bible.Bible;
import app.bible.BibleReader;
import app.output.OutputFormat;
import app.render.Chapter;
import app.render.LayoutMode;
import app.ui.DialogBaseFragment;
import app.util.StringUtils;
import app.util.UnitUtils;

import java.util.List;

/**
 * User interface component used to choose which collection is
 * associated with an item index.  When the item index is above
 * one, the first entry clears the selection.
 *  
 */
public class BookChooserDialog extends DialogBaseFragment 
{
	private BibleReader bible;
	private LayoutModeDialog.LayoutModeListener listener;

	
	private LayoutMode getLayoutMode()
	{
		// TWO_PANE is used only when the fragment has no arguments; otherwise the stored key
		// decides.
		LayoutMode layoutMode = LayoutMode.TWO_PANE;
		Bundle args = getArguments();
		
		if (args != null) {
			layoutMode = LayoutMode.fromKey( args.getString( "layout-mode" ) );
		}
		
		return layoutMode;
	}
	
	private Bible getSelectedCollection()
	{
		Bible collection = null;
		Bundle args = getArguments();
		
		if (args != null) {
			String key = args.getString( "selected-book-collection" );
			collection = bible.findBook( key );
		}
		
		return collection;
	}
	
	/**
	 * When this is true, handleLink treats link index 0 as clearing the selection and shifts the
	 * other indexes down by one.
	 */
	private boolean hasMultipleItems()
	{ return getItemIndex() > 1; }
	
	public static BookChooserDialog newInstance( 
			LayoutMode layoutMode, int itemIndex, Bible collection )
	{
		BookChooserDialog dialog = new BookChooserDialog();
		
		Bundle args = new Bundle();
		args.putString( "layout-mode", layoutMode.getKey() );
		args.putInt( "layout-item-index", itemIndex );
		// A null collection is stored as an empty name, so the key is present in every argument
		// bundle.
		String key = collection != null ? collection.getName() : "";
		args.putString( "selected-book-collection", key );
		dialog.setArguments( args );
		
		return dialog; 
	}

	
	private int getItemIndex()
	{
		int index = 0;
		Bundle args = getArguments();
		
		if (args != null) index = args.getInt( "layout-item-index" );
		return index;
	}
	
	public void setBible( BibleReader library )
	{ bible = library; }
	
	public void setListener( LayoutModeDialog.LayoutModeListener l )
	{ listener = l; }
	
	@Override
	protected void loadContent()
	{
		Chapter chapter = new Chapter( getLibrary(), OutputFormat.APP );
		String html = chapter.buildLayout( hasMultipleItems(), getSelectedCollection() );
		
		getReaderView().clear();
		getReaderView().reset();
		getReaderView().loadHtml( html );
	}
	
	
	@Override
	protected String getBodyClass() { return "body.layout"; }

	@Override
	protected int getDialogGravity() { return Gravity.CENTER; }

	@Override
	protected int getDialogWidth() 
	{ 
		// Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives 1080
		// * 70 / 100 = 756.
		return UnitUtils.getScreenWidth( getActivity() ) * 70 / 100;
	}

	@Override
	protected int getDialogHeight() 
	{
		double adj = (double) UnitUtils.getScreenHeight( getActivity() );
		return (int) (adj * 0.95);
	}

	
	@Override
	protected void handleLink( String link )
	{
		String key = StringUtils.normalize( link );
		
		if (key.startsWith( "I-" )) {
			int index = StringUtils.parseInt( key.substring( 2 ) );
			Bible collection = null;
			
			if (hasMultipleItems()) {
				// With item index 2, link "I-0" clears the pane and "I-3" picks books.get(2).
				if (index == 0) {
					collection = null;
				} else {
					List<Bible> books = bible.getBooks();
					collection = books.get( index - 1 );
				}
			} else {
				// With item index 0 or 1 there is no clearing entry, so "I-3" picks books.get(3)
				// directly.
				List<Bible> books = bible.getBooks();
				collection = books.get( index );
			}

			// The reported mode and item index come from the arguments set in newInstance, not
			// from the tapped link.
			dismiss();
			listener.onItemSelected( getLayoutMode(), getItemIndex(), collection );
		}
	}
}

/*
 * Base for the dialog's tab pages, each keeping up to three chosen book collections for one layout
 * mode. loadContent fills empty slots from the layout's saved book entries, then renders the page
 * through the subclass's buildTitle. setCollection replaces one slot, lets the library rebalance
 * the others and re-renders. saveSelection writes the non-null slots back into the saved entries
 * in slot order. A tapped "I-n" link reports a preview of slot n to the listener taken from the
 * host activity in onAttach.
 */
package app.layoutdialog;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.bible.Bible;
import app.output.OutputFormat;
import app.reader.fragments.DocumentFragment;
import app.render.Chapter;
import app.render.LayoutMode;
import app.settings.BookEntry;
import app.settings.BookSelection;
import app.settings.DeviceState;
import app.util.StringUtils;
import app.views.ReaderView;

import java.util.ArrayList;

public abstract class PaneFragment extends DocumentFragment
{
	private LayoutModeDialog.LayoutModeListener listener;
	protected Bible firstCollection;
	protected Bible secondCollection;
	protected Bible thirdCollection;

	// Sub-classes override this to determine what type of chapter is built, and which
	// layout settings to use.
	protected abstract String buildTitle( Chapter chapter );
	protected abstract LayoutMode getLayoutMode();

	
	protected BookSelection getLayoutSettings()
	{
		DeviceState state = getLibraryOrCreate().getAppSettings().getLayouts();
		return state.getLayout( getLayoutMode() );
	}

	
	private Bible collectionAt( int index )
	{
		// Indexes outside 0 to 2 give null.
		return index == 0 ? firstCollection :
			   index == 1 ? secondCollection :
			   index == 2 ? thirdCollection : null;
	}

	
	protected LayoutModeDialog.LayoutModeListener getListener()
	{ return listener; }
	
	
	protected void loadCollections()
	{
		Bible collection;
		BookEntry entry;
		ArrayList<BookEntry> entries = getLayoutSettings().getEntries();

		// Stored entries are read only while the first slot is empty, so a choice already made is
		// not overwritten on reload; three entries fill all slots, while two leave the third
		// unchanged.
		if (firstCollection == null) {
			if (entries.size() > 0) {
				entry = entries.get( 0 );
				collection = getLibraryOrCreate().findBook( entry.getBookId() ); 
				firstCollection = collection;
			}
			if (entries.size() > 1) {
				entry = entries.get( 1 );
				collection = getLibraryOrCreate().findBook( entry.getBookId() ); 
				secondCollection = collection;
			}
			if (entries.size() > 2) {
				entry = entries.get( 2 );
				collection = getLibraryOrCreate().findBook( entry.getBookId() ); 
				thirdCollection = collection;
			}
		}
	}
	

	public void setCollection( int index, Bible collection )
	{
		if (index == 0) {
			firstCollection = collection;
			updateCollections( 0 );
		} else
		if (index == 1) {
			secondCollection = collection;
			updateCollections( 1 );
		} else {
			// Any index other than 0 or 1, such as 5, goes to the third slot.
			thirdCollection = collection;
			updateCollections( 2 );
		}

		loadContent();
	}
	
	
	public void saveSelection()
	{
		BookSelection settings = getLayoutSettings();

		// Entries are rebuilt from scratch and null slots are skipped, so a null first slot with a
		// second slot A saves the single entry A.
		settings.getEntries().clear();

		if (firstCollection != null) {
			settings.getEntries().addBook( firstCollection.getName() );
		}
		if (secondCollection != null) {
			settings.getEntries().addBook( secondCollection.getName() );
		}
		if (thirdCollection != null) {
			settings.getEntries().addBook( thirdCollection.getName() );
		}
	}

	
	protected void updateCollections( int index )
	{
		Bible[] buffer = new Bible[ 3 ];

		buffer[ 0 ] = firstCollection;
		buffer[ 1 ] = secondCollection;
		buffer[ 2 ] = thirdCollection;
		// Other slots are updated only when rebalanceBooks returns true; the slot just set is left
		// alone, and a null buffer value never clears a slot.
		if (getLibraryOrCreate().rebalanceBooks( buffer, index )) {

			if (index != 0) {
				if (buffer[ 0 ] != null) {
					firstCollection = buffer[ 0 ];
				}
			}

			if (index != 1) {
				if (buffer[ 1 ] != null) {
					secondCollection = buffer[ 1 ];
				}
			}

			if (index != 2) {
				if (buffer[ 2 ] != null) {
					thirdCollection = buffer[ 2 ];
				}
			}
		}
	}
	

	//
	// --------------- DocumentFragment Methods ----------------
	//
	
	@Override
	protected void loadContent()
	{
		ReaderView readerView;
		readerView = getReaderView();
		// The view is cleared and reset before loadCollections, so the new HTML replaces the
		// previous rendering.
		readerView.clear();
		readerView.reset();

		loadCollections();

		Chapter chapter = new Chapter( getLibraryOrCreate(), OutputFormat.APP );

		String html = buildTitle( chapter );
		getReaderView().loadHtml( html );
	}

	@Override
	public void onAttach( @NonNull Context context )
	{
		super.onAttach( context );

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (LayoutModeDialog.LayoutModeListener) activity;
			} catch (ClassCastException e) {
				// Hosts that do not implement the listener fail at attach time rather than on the
				// first tap.
				throw new ClassCastException( activity + " must implement OnLayoutListener" );
			}
		}
	}

	@Override
	protected void handleLink( String link )
	{
		String key = StringUtils.normalize( link );
		
		if (key.startsWith( "I-" )) {
			int itemIndex = StringUtils.parseInt( key.substring( 2 ) );
			Bible collection = collectionAt( itemIndex );

			getListener().onItemPreviewed( getLayoutMode(), itemIndex, collection );
		}
	}
}

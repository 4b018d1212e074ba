/*
 * Decides which layout tabs the dialog's pager shows and supplies one fragment per tab. getCount
 * reads the availability of the single-pane, two-pane and verse-by-verse layouts once. It gives
 * each available layout the next position in that fixed order and caches the result. getItem,
 * getModeAt and getPositionOf all translate through those cached positions, and getItem keeps each
 * fragment it creates so setCollectionAt and saveSelections can reach it later.
 */
package app.layoutdialog;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import app.bible.Bible;
import app.bible.BibleReader;
import app.render.LayoutMode;
import app.settings.DeviceState;

/**
 * Contains the view fragments for each layout mode presented
 * in the user interface.  This pager adapter is responsible
 * for determining, which layout tabs should be presented.
 * 
 * @see SinglePaneFragment
 * @see TwoPaneFragment
 */
public class LayoutPagerAdapter extends FragmentPagerAdapter 
{
	private BibleReader bible; 
	/**
	 * Position fields hold -1 until getCount runs, and stay -1 for unavailable layouts, so
	 * getPositionOf returns -1 in both cases.
	 */
	private int singlePaneIndex = -1;
	private int twoPaneIndex = -1;
	private int verseByVerseIndex = -1;
	private SinglePaneFragment singlePaneFragment;
	private TwoPaneFragment twoPaneFragment;
	private VerseByVerseFragment verseByVerseFragment;
	private int count = -1;

	LayoutPagerAdapter( FragmentManager fm )
	{
		super( fm );
	}
	
	private BibleReader getBible()
	{ return bible; }

	
	public LayoutMode getModeAt( int index )
	{
		// Any index matching neither the two-pane nor the verse-by-verse position, including -1,
		// yields SINGLE_PANE.
		return index == twoPaneIndex ? LayoutMode.TWO_PANE : 
			   index == verseByVerseIndex ? LayoutMode.VERSE_BY_VERSE : 
			   LayoutMode.SINGLE_PANE; 
	}
	
	
	int getPositionOf( LayoutMode layoutMode )
	{
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				return verseByVerseIndex;
			case TWO_PANE:
				return twoPaneIndex;
			default:
				return singlePaneIndex;
		}
	}

	
	public void setCollectionAt( LayoutMode layoutMode, int itemIndex, Bible collection )
	{
		switch (layoutMode) {
			case VERSE_BY_VERSE:
				if (verseByVerseFragment != null) {
					verseByVerseFragment.setCollection( itemIndex, collection );
				}
				break;
			case TWO_PANE:
				if (twoPaneFragment != null) {
					twoPaneFragment.setCollection( itemIndex, collection );
				}
				break;
			// Single-pane changes are not forwarded to any fragment.
			default:
				break;
		}
	}
	
	
	void saveSelections()
	{
		if (singlePaneFragment != null) {
			singlePaneFragment.saveSelection();
		}
		if (twoPaneFragment != null) {
			twoPaneFragment.saveSelection();
		}
		if (verseByVerseFragment != null) {
			verseByVerseFragment.saveSelection();
		}
	}
	
	
	public void setBible( BibleReader library )
	{ bible = library; }
	
	@Override
	public int getCount()
	{
		// Computed only on the first call; if setBible has not been called by then, count stays 0
		// for the life of the adapter.
		if (count < 0) {
			count = 0;
			BibleReader library = getBible();
			
			if (library != null) {
				DeviceState state = library.getAppSettings().getLayouts(); 
				if (state.getLayout( LayoutMode.SINGLE_PANE ).isAvailable()) {
					singlePaneIndex = count++;
				} else {
					singlePaneIndex = -1;
				}
				// Example: with single-pane unavailable and the others available, twoPaneIndex
				// becomes 0, verseByVerseIndex becomes 1 and count becomes 2.
				if (state.getLayout( LayoutMode.TWO_PANE ).isAvailable()) {
					twoPaneIndex = count++;
				} else {
					twoPaneIndex = -1;
				}
				if (state.getLayout( LayoutMode.VERSE_BY_VERSE ).isAvailable()) {
					verseByVerseIndex = count++;
				} else {
					verseByVerseIndex = -1;
				}
			}
		}
		
		return count;
	}

	@NonNull
	@Override
	public Fragment getItem( int position )
	{
		PaneFragment fragment = null;
		
		if (position == singlePaneIndex) {
			if (singlePaneFragment == null) {
				singlePaneFragment = SinglePaneFragment.newInstance();
			}
			fragment = singlePaneFragment;
		} else
		if (position == twoPaneIndex) {
			if (twoPaneFragment == null) {
				twoPaneFragment = TwoPaneFragment.newInstance();
			}
			fragment = twoPaneFragment;
		} else 
		if (position == verseByVerseIndex) {
			if (verseByVerseFragment == null) {
				verseByVerseFragment = VerseByVerseFragment.newInstance();
			}
			fragment = verseByVerseFragment;
		}
		
		return fragment;
	}

	/**
	 * POSITION_NONE makes the ViewPager drop and re-request every page after notifyDataSetChanged.
	 */
	@Override
	public int getItemPosition( @NonNull Object object )
	{ return PagerAdapter.POSITION_NONE; }

	/**
	 * Empty titles leave the tabs to show only the icons the host dialog sets.
	 */
	@Override
	public CharSequence getPageTitle( int position )
	{ return ""; }
}

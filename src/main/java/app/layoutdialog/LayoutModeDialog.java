package app.layoutdialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.bible.Bible;
import app.bible.BibleReader;
import app.reader.R;
import app.reader.fragments.BaseAudioFragment;
import app.render.LayoutMode;
import app.settings.DeviceState;
import app.style.FontSettings;

/**
 * User interface dialog used to select the layout mode
 * and the book collections shown in each pane.  The
 * result is reported back to the hosting activity
 * through {@link LayoutModeListener}.
 * This dialog contains a view pager that presents the
 * available layouts to the user.  
 * 
 * @see LayoutPagerAdapter
 */
public class LayoutModeDialog extends BaseAudioFragment 
{
	public interface LayoutModeListener
	{
		void onConfirmChanged( boolean changed );
		void onItemSelected( LayoutMode mode, int itemIndex, Bible collection );
		void onItemPreviewed( LayoutMode mode, int itemIndex, Bible collection );
		void onDialogDismissed();

		/**
		 * The button of a pane that names its collection was pressed.
		 */
		void onViewerButtonClicked();
	}
	
	private LayoutModeListener listener = null;
	private ViewPager viewPager;
	private LayoutPagerAdapter pagerAdapter;

	/**
	 * The indicator color follows the theme from getLibrary's settings, while the icons follow
	 * getAppSettings' theme. Modes without a tab (position -1) get no icon.
	 */
	private void styleTabs( TabLayout tabLayout )
	{
		if (tabLayout != null) {
			int accentColor = getColorSetting( "ui.layouts.tabs", "background-color" );
			tabLayout.setBackgroundColor( accentColor );

			boolean darkTheme = getLibrary().getAppSettings().isDarkTheme();
			tabLayout.setSelectedTabIndicatorColor( darkTheme ? Color.LTGRAY : getColorSetting( "ui.layouts.tabs", "color" ) );

			darkTheme = getAppSettings().isDarkTheme();
			int index = pagerAdapter.getPositionOf( LayoutMode.SINGLE_PANE );
			if (index >= 0) {
				int resId = darkTheme ? R.drawable.single_pane_icon_dark : R.drawable.single_pane_icon;
				setTabIcon( tabLayout, index, resId ); 
			}
			index = pagerAdapter.getPositionOf( LayoutMode.TWO_PANE );
			if (index >= 0) {
				int resId = darkTheme ? R.drawable.two_pane_icon_dark : R.drawable.two_pane_icon;
				setTabIcon( tabLayout, index, resId );
			}
			index = pagerAdapter.getPositionOf( LayoutMode.VERSE_BY_VERSE );
			if (index >= 0) {
				int resId = darkTheme ? R.drawable.verse_by_verse_icon_dark : R.drawable.verse_by_verse_icon;
				setTabIcon( tabLayout, index, resId );
			}
		}
	}

	
	private void setTabIcon( TabLayout parent, int index, int iconId )
	{
		// getTabAt returns null for an out-of-range index, so a missing tab is skipped.
		TabLayout.Tab tab = parent.getTabAt( index );
		if (tab != null) {
			tab.setIcon( iconId );
		}
	}
	
	public static LayoutModeDialog newInstance( BibleReader bible )
	{
		LayoutModeDialog dialog;
		
		dialog = new LayoutModeDialog();
		dialog.setLibrary( bible );
		
		return dialog; 
	}

	
	/**
	 * Reports changed when either the layout mode or the playback state differs from before OK was
	 * pressed.
	 */
	private void commitSelection()
	{
		boolean changed = false;
		
		LayoutMode oldMode = getAppSettings().getLayoutMode(); 
		// Built before saveSelections runs, so equals compares against the state from before the
		// panes write their entries.
		DeviceState oldState = new DeviceState( getAppSettings().getLayouts() );

		int index = viewPager.getCurrentItem();
		LayoutMode newMode = pagerAdapter.getModeAt( index );
		getAppSettings().setLayoutMode( newMode );
		
		// Save the state of the layout items held by the pager's fragments.
		pagerAdapter.saveSelections();
		
		// Check whether the user changed anything in the dialog and
		// report the result to the listener.
		boolean stateUnchanged = oldState.equals( getAppSettings().getLayouts() );
		
		// stateUnchanged is true when the state is unchanged. The result is changed when the mode
		// differs or stateUnchanged is false.
		changed = newMode != oldMode;
		changed = changed ? changed : !stateUnchanged;
		
		listener.onConfirmChanged( changed );
	}
	
	
	@Override
	public int getFragmentId() { return 52; }
	
	/**
	 * Only two pane and verse by verse take per-item choices here; single pane requests are
	 * ignored.
	 */
	public void setItem( LayoutMode layoutMode, int itemIndex, Bible collection )
	{
		pagerAdapter.setCollectionAt( layoutMode, itemIndex, collection );
	}
	
	@Override
	public void onAttach( @NonNull Context context )
	{
		super.onAttach( context );

		// A host activity must implement LayoutModeListener, or a ClassCastException is thrown. A
		// non-Activity context leaves the listener null.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (LayoutModeListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException( activity + " must implement OnLayoutListener" );
			}
		}
	}

	private TabLayout findTabLayout( View fragmentView )
	{
		if (fragmentView != null) {
			return fragmentView.findViewById( R.id.tabLayout );
		}

		return null;
	}
	
	/**
	 * Builds the pager with its tabs and the cancel and OK buttons.
	 * The tab bar is hidden when the layout state counts only one entry.
	 * 
	 * @return view
	 */
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, 
			                  ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.layout_mode_dialog, container, false );

		viewPager = view.findViewById( R.id.viewPager );
		TabLayout tabLayout = findTabLayout( view );
		// The adapter must have the library before setAdapter, since getCount reads layout
		// availability from it and caches the result.
		pagerAdapter = new LayoutPagerAdapter( getChildFragmentManager() );
		pagerAdapter.setBible( getLibrary() );
		viewPager.setAdapter( pagerAdapter );
		tabLayout.setupWithViewPager( viewPager );
		// With one available layout the tab bar is hidden and no tab styling is applied.
		if (getLibrary().getAppSettings().getLayouts().count() == 1) {
			tabLayout.setVisibility( View.GONE );
		} else {
			styleTabs( tabLayout );
			tabLayout.setSelectedTabIndicatorHeight( toPixels( 4 ) );
		}
		
		FontSettings customStyle = getAppSettings().createTextStyle( "ui.dialog.button" ); 
		Typeface typeface = getFontProvider().loadTypeface( getContext(), getLibrary(), customStyle );
		int textColor = getColorSetting( "ui.dialog.button", "color" );
		
		Button btn = view.findViewById( R.id.cancelButton );
		btn.setOnClickListener( new View.OnClickListener()
		{
			// Cancel reports no change and saves nothing.
			@Override
			public void onClick(View view)
			{ listener.onConfirmChanged( false ); }
		} );
		// With no typeface loaded, the button keeps its default font.
		if (typeface != null) {
			btn.setTypeface( typeface );
		}
		btn.setTextColor( textColor );
		btn.setText( localize( "Button_Cancel" ) );

		
		btn = view.findViewById( R.id.okButton );
		btn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{ commitSelection(); } 
		} );
		if (typeface != null) {
			btn.setTypeface( typeface );
		}
		btn.setTextColor( textColor );
		btn.setText( localize( "Button_OK" ) );
		
		// Give a view pager the current layout mode so it will select the proper
		// tab initially...
		LayoutMode lastLayoutMode = getAppSettings().getLayoutMode();
		// pageIndex is -1 when the saved mode has no tab.
		int pageIndex = pagerAdapter.getPositionOf( lastLayoutMode );
		viewPager.setCurrentItem( pageIndex );
		
		applyDialogBackground( view );

		return view;
	}

	
	private void applyDialogBackground( View view )
	{
		String hexColor = getAppSettings().getStringValue( "ui.dialog", "background-color" );
		// Color.parseColor throws IllegalArgumentException if the style value is not a color
		// string such as "#RRGGBB".
		int color = Color.parseColor( hexColor );
		
		view.setBackgroundColor( color );
	}
}

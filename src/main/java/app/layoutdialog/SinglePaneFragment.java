package app.layoutdialog;

import app.render.Chapter;
import app.render.LayoutMode;
import app.util.StringUtils;

/**
 * This tab page hosted by the layout mode dialog will
 * present a simple layout that only has one book collection pane.
 */
public class SinglePaneFragment extends PaneFragment 
{
	public static SinglePaneFragment newInstance()
	{
		SinglePaneFragment fragment;
		
		fragment = new SinglePaneFragment();
		
        return fragment;
	}
	
	@Override
	protected void handleLink( String link )
	{
		String key = StringUtils.normalize( link );
		
		if (key.startsWith( "I-" )) {
			int index = StringUtils.parseInt( key.substring( 2 ) );
			// The choice stays in firstCollection, without rebalancing or redraw, until OK calls
			// saveSelection.
			firstCollection = getLibraryOrCreate().getBooks().get( index );
		}
	}
	
	@Override
	protected String buildTitle( Chapter chapter )
	{ return chapter.buildSingleTitle(); }
	
	@Override
	public LayoutMode getLayoutMode()
	{ return LayoutMode.SINGLE_PANE; }
}

package app.layoutdialog;

import app.render.Chapter;
import app.render.LayoutMode;

/**
 * Tab page hosted by the layout dialog that presents
 * the layout with two book collection panes.
 * 
 * @see LayoutModeDialog
 */
public class TwoPaneFragment extends PaneFragment 
{
	public static TwoPaneFragment newInstance()
	{
		TwoPaneFragment fragment;
		
		fragment = new TwoPaneFragment();
		
        return fragment;
	}
	
	
	@Override
	protected String buildTitle( Chapter chapter )
	{ return chapter.buildTwoTitle( firstCollection, secondCollection ); }

	@Override
	public LayoutMode getLayoutMode()
	{ return LayoutMode.TWO_PANE; }
}

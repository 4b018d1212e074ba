package app.layoutdialog;

import app.render.Chapter;
import app.render.LayoutMode;

/**
 * Composite user interface component that prompts the user
 * for how to select a combination of book items that will be
 * presented side by side.
 */
public class VerseByVerseFragment extends PaneFragment 
{
	public static VerseByVerseFragment newInstance()
	{
		VerseByVerseFragment fragment;
		
		fragment = new VerseByVerseFragment();
		
        return fragment;
	}
	
	
	@Override
	protected String buildTitle( Chapter chapter )
	{ return chapter.buildThreeTitle( firstCollection, secondCollection, thirdCollection ); }

	@Override
	public LayoutMode getLayoutMode()
	{ return LayoutMode.VERSE_BY_VERSE; }
}

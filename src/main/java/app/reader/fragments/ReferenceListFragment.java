/*
 * Declares only the Listener callback, through which a host hears of either a chosen index or a
 * chosen ContentEntry.
 */
package app.reader.fragments;

import app.entries.ContentEntry;

/**
 * A list of references. No screen opens it yet; its host interface is what the reader
 * implements: the book viewer selects the item, or shows the entry, chosen.
 */
public class ReferenceListFragment extends app.ui.BaseFragment {

	public interface Listener
	{
		void onItemSelected(int index);

		void onEntrySelected(ContentEntry entry);
	}
}

/*
 * Holds only the Listener callback, through which an implementer receives the chosen image's index
 * together with a LinkIndex.
 */
package app.reader.fragments;

import app.bible.LinkIndex;

/**
 * The list of a page's images. No screen opens it yet; its host interface is what the reader
 * implements: an image chosen is opened in the image viewer.
 */
public class ImageListFragment extends app.ui.BaseFragment {

	public interface Listener
	{
		void onImageSelected(int index, LinkIndex items);
	}
}

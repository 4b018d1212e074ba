/*
 * Shows the library's reading history as HTML in the reader view and turns taps on its links back
 * into navigation. loadContent clears the view, builds the renderer and renders, so updateHistory
 * works only after loadContent has run. Each read of the history first refreshes it through the
 * document session. The target of a chosen item goes to the hosting activity, which onAttach
 * requires to implement OnHistoryListener.
 */
package app.reader.fragments;

import android.app.Activity;
import android.graphics.Rect;

import app.bible.History;
import app.bible.LinkTarget;
import app.history.HistoryItem;
import app.history.HistoryRenderer;
import app.util.StringUtils;

public class HistoryFragment extends DocumentFragment {

	private HistoryRenderer historyRenderer;

	private OnHistoryListener historyListener;

	/**
	 * Refreshing before the read means an index taken from a link is looked up in the current
	 * history.
	 */
	private History getHistoryList()
	{
		getDocumentSession().refreshHistory();
		return getLibraryOrCreate().getHistory();
	}

	public static HistoryFragment newInstance()
	{
		return new HistoryFragment();
	}

	@Override
	public int getFragmentId()
	{
		return 70;
	}

	@Override
	protected void loadContent()
	{
		getReaderView().clear();
		this.historyRenderer = new HistoryRenderer(getLibraryOrCreate());
		updateHistory();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			this.historyListener = (OnHistoryListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHistoryListener");
		}
	}

	@Override
	protected Rect getContentPadding()
	{
		// Rect order is left, top, right, bottom: 1 at the sides and 3 above and below.
		return new Rect(1, 3, 1, 3);
	}

	@Override
	protected void handleLink(String url)
	{
		// History links have the form "I-<index>"
		String code = StringUtils.normalize(url);
		if (code.startsWith("I-")) {
			// For the link "I-4" the suffix "4" becomes index 4; if the item comes back null,
			// nothing is selected.
			int index = StringUtils.toInt(code.substring(2));
			History list = getHistoryList();
			HistoryItem item = list.get(index);
			if (item != null) {
				this.historyListener.onHistoryItemSelected(item.getTarget());
			}
		}
	}

	public void updateHistory()
	{
		String html = this.historyRenderer.render(getHistoryList());
		getReaderView().loadHtml(html);
	}

	public interface OnHistoryListener {
		void onHistoryItemSelected(LinkTarget target);
	}
}

/*
 * An ArrayAdapter over search results that replaces each row's text with a bold reference followed
 * by the result's snippet as HTML.
 */
package app.songs;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.bible.BibleReader;
import app.bible.SearchResult;

import java.util.List;

/**
 * The search results as a list: each row the reference and the matching text, the match
 * marked.
 */
public class ResultAdapter extends ArrayAdapter<SearchResult> {

	private final BibleReader reader;

	public ResultAdapter(FragmentActivity activity, BibleReader reader, List<SearchResult> results) {
		super(activity, android.R.layout.simple_list_item_1, results);
		this.reader = reader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The simple_list_item_1 row is a TextView, so the base view can be reused and cast.
		TextView view = (TextView) super.getView(position, convertView, parent);
		SearchResult result = getItem(position);
		String reference = reader.formatReference(reader.getPrimaryBook(), result.getReference());
		// The snippet is read as HTML too, so its own markup (such as the marking of the match) is
		// kept. The reference is formatted against the primary book.
		view.setText(Html.fromHtml("<b>" + reference + "</b> " + result.getSnippet()));
		return view;
	}
}

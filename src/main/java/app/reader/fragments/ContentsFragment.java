/*
 * Screen that walks the contents tree one level at a time. Each level lists the titles of the
 * current item's children. Choosing one either shows that child's children in place or hands its
 * reference, with any layout it names, to the host. Before either step, the id of the level being
 * left is pushed on the app's contents back stack, which goBack pops to return. The host activity
 * is cast to Listener on attach and is told each time a level is shown.
 */
package app.reader.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleReader;
import app.bible.LinkTarget;
import app.contents.ContentsItem;
import app.contents.ContentsLinkEvent;
import app.reader.R;
import app.reader.ReaderApp;
import app.render.LayoutMode;
import app.settings.AppSettings;
import app.settings.BookSelection;
import app.ui.BaseFragment;
import app.util.UnitUtils;

/**
 * A contents screen (screen 51): the items under one contents item. An item with items under it
 * opens them here, leaving the item shown on the contents back stack; an item with a reference
 * opens it through the host. The host must implement Listener.
 */
public class ContentsFragment extends BaseFragment {
	private Listener listener;
	private ContentsItem currentItem;
	private ListView listView;

	public static ContentsFragment newInstance(String itemId)
	{
		ContentsFragment fragment = new ContentsFragment();
		Bundle args = new Bundle();
		args.putString("item", itemId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		// Throws ClassCastException when the host activity does not implement Listener.
		listener = (Listener) context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_contents, container, false);
		listView = view.findViewById(R.id.contents_list);
		// The clicked position indexes the children of currentItem at click time, which is the
		// order the titles were listed in.
		listView.setOnItemClickListener((parent, itemView, position, id) ->
				onItemSelected(currentItem.getChildren().get(position)));
		// The view made again (Back from a page) shows the level the reader was on.
		showItem((currentItem != null) ? currentItem : getLibrary().getContentsSettings().getItem(requireArguments().getString("item")));
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Tells the host every time the screen resumes, not only when the level changes.
		listener.onContentsShown();
	}

	@Override
	public int getFragmentId()
	{
		return 51;
	}

	/**
	 * The item whose items are shown; its title is the screen title.
	 */
	public ContentsItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Shows the item left last for a deeper level.
	 */
	public void goBack()
	{
		// Call only when hasContentsBackStack is true; with an empty stack the popped id is null.
		String itemId = getReaderApp().popContentsBackStack();
		showItem(getLibrary().getContentsSettings().getItem(itemId));
		listener.onContentsShown();
	}

	public void onFontSizeChanged()
	{
		showItem(currentItem);
	}

	public void onColorThemeChanged()
	{
		showItem(currentItem);
	}

	private ReaderApp getReaderApp()
	{
		return (ReaderApp) getAppContext();
	}

	private void onItemSelected(ContentsItem item)
	{
		// An item with neither children nor a reference does nothing and pushes nothing.
		if (item.hasChildren()) {
			// Pushed before the level changes, so the stack holds the level being left.
			getReaderApp().pushContentsBackStack(currentItem.getId());
			showItem(item);
			listener.onContentsShown();
		} else if (item.hasReference()) {
			// Pushed here too, so going back after the linked page returns to this level.
			getReaderApp().pushContentsBackStack(currentItem.getId());
			// Stays null when the item names no layout that LayoutMode knows.
			BookSelection layout = null;
			LayoutMode layoutMode = LayoutMode.fromKey(item.getLayout());
			if (layoutMode != null) {
				layout = getLibrary().getAppSettings().getLayouts().getLayout(layoutMode);
			}
			listener.onContentsLinkSelected(new ContentsLinkEvent(new LinkTarget(item.getReference()), layout));
		}
	}

	/**
	 * Lists the titles of the item's items in the interface language, at the contents text size
	 * and in the text colour of the current colour theme.
	 */
	private void showItem(ContentsItem item)
	{
		currentItem = item;
		BibleReader library = getLibrary();
		AppSettings settings = library.getAppSettings();
		// Read on every call, so the font size and theme handlers only need to show the item
		// again.
		final int fontSize = settings.getContentsFontSize();
		// A colour that cannot be parsed falls back to black.
		final int textColor = UnitUtils.parseColor(settings.resolveColor("TextColor", settings.getColorTheme()),
				Color.BLACK);
		List<String> titles = new ArrayList<>();
		for (ContentsItem child : item.getChildren()) {
			titles.add(child.getTitle(library.getLanguage()));
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles) {
			@NonNull
			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent)
			{
				// Size and colour are set on every view handed out, reused ones included.
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				textView.setTextColor(textColor);
				return textView;
			}
		});
	}

	public interface Listener
	{
		void onContentsShown();

		void onContentsLinkSelected(ContentsLinkEvent event);
	}
}

/*
 * Grid picker whose mode, BOOKS or CHAPTERS, is fixed by the "type" argument set in newInstance.
 * onCreateView builds the labels from the library: the book titles of the primary collection, or
 * the chapter numbers of the current book, whose content is loaded first if needed. A tap reports
 * either the position or the chapter's number to the Listener. Then dismiss removes the fragment
 * and tells the DismissListener. Both listeners are cast from the attaching context, so the host
 * activity must implement both interfaces or attaching throws ClassCastException.
 */
package app.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Term;
import app.util.UnitUtils;

/**
 * The book or chapter selector shown from the toolbar title: the current collection's books, or
 * the current book's chapters, to tap. The host must implement Listener and DismissListener.
 */
public class SelectorFragment extends app.ui.BaseFragment {
	public static final int BOOKS = 1;
	public static final int CHAPTERS = 2;

	private Listener listener;
	private DismissListener dismissListener;

	public static SelectorFragment newInstance(int type)
	{
		SelectorFragment fragment = new SelectorFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		listener = (Listener) context;
		dismissListener = (DismissListener) context;
	}

	private boolean isBookSelector()
	{
		return requireArguments().getInt("type") == BOOKS;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		BibleReader library = getLibrary();
		List<String> labels = new ArrayList<>();
		// Kept alongside labels so that a tapped position maps back to the chapter's own number,
		// which need not be position + 1.
		final List<Term> chapters = new ArrayList<>();
		if (isBookSelector()) {
			for (Book book : library.getPrimaryBook().getBooks()) {
				labels.add(book.getTitle());
			}
		} else {
			Book book = library.getCurrentBook();
			// The chapter list comes from loaded content, so an unloaded book is loaded before its
			// pages are read.
			if (!book.hasContent()) {
				library.loadBook(library.findBookOf(book), book);
			}
			for (Term chapter : book.getVisiblePages()) {
				chapters.add(chapter);
				labels.add(Integer.toString(chapter.getNumber()));
			}
		}
		GridView grid = new GridView(getActivity());
		// Books get two fixed columns, while chapter numbers fill as many 56 dp columns as fit.
		grid.setNumColumns(isBookSelector() ? 2 : GridView.AUTO_FIT);
		grid.setColumnWidth(UnitUtils.dpToPx(getActivity(), 56));
		grid.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
		grid.setOnItemClickListener((parent, view, position, id) -> {
			if (isBookSelector()) {
				listener.onBookSelected(position);
			} else {
				listener.onChapterNumberSelected(chapters.get(position).getNumber());
			}
			dismiss();
		});
		return grid;
	}

	public void dismiss()
	{
		// Removes itself with its own transaction rather than popping the back stack, and only
		// then notifies the host.
		getParentFragmentManager().beginTransaction().remove(this).commit();
		dismissListener.onSelectorDismissed(this);
	}

	public interface Listener
	{
		void onBookSelected(int index);

		void onChapterNumberSelected(int chapterNumber);
	}

	public interface DismissListener
	{
		void onSelectorDismissed(SelectorFragment fragment);
	}
}

/*
 * Single list page of one book's songs, sorted by number or by title. newInstance records the book
 * id and sort code in the arguments and hands the library to the instance directly. onCreateView
 * finds the book across all collections, then loads and sorts its search entries. It sizes the
 * number column and binds the entries to a ListView. A tap passes the chosen SearchEntry to the
 * Listener taken from the host context.
 */
package app.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.ParsedEntryList;
import app.bible.SearchEntry;
import app.bible.SortOrder;
import app.songs.SongListAdapter;

import java.util.Comparator;

/**
 * One page of a song book's list: its songs by number or by title. A chosen song goes to the
 * host, which must implement Listener.
 */
public class SongListFragment extends BaseAudioFragment
{
    private Listener listener;

    public static SongListFragment newInstance(BibleReader library, String bookId, SortOrder sortOrder)
    {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("book", bookId);
        args.putString("sort", sortOrder.getCode());
        fragment.setArguments(args);
        fragment.setLibrary(library);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (Listener) context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message that names the missing interface, so a wrong host fails as
            // soon as the fragment attaches.
            throw new ClassCastException(context + " must implement SongListFragment.Listener");
        }
    }

    /**
     * The songs of the book in the page's order; the book is loaded when it has no content yet.
     */
    private ParsedEntryList getSongs(Book book, SortOrder sortOrder)
    {
        Bible bible = getLibrary().findBookOf(book);
        if (!book.hasContent())
        {
            getLibrary().loadBook(bible, book);
        }
        // A fresh list, so sorting it does not reorder the book's own entries.
        ParsedEntryList songs = new ParsedEntryList();
        songs.addAll(book.getSearchEntries());
        if (sortOrder == SortOrder.BY_SONG_TITLE)
        {
            // Sorts by each entry's context text, ignoring case, so "amazing" comes before "Be".
            songs.sort(Comparator.comparing(SearchEntry::getContext, String.CASE_INSENSITIVE_ORDER));
        }
        else
        {
            // Any other order sorts by page, which the number column shows as the song's number.
            songs.sort(Comparator.comparingInt(SearchEntry::getPage));
        }
        return songs;
    }

    /**
     * The first collection holding the id wins; null when no collection holds it.
     */
    private Book findBook(String bookId)
    {
        for (Bible bible : getLibrary().getBooks())
        {
            Book book = bible.findBook(bookId);
            if (book != null)
            {
                return book;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Book book = findBook(requireArguments().getString("book"));
        SortOrder sortOrder = SortOrder.fromCode(requireArguments().getString("sort"));
        final ParsedEntryList songs = getSongs(book, sortOrder);
        SongListAdapter adapter = new SongListAdapter(getActivity(), getLibrary(), book, songs, sortOrder);
        // the numbers' column is as wide as the widest number
        int width = 0;
        TextView probe = new TextView(getActivity());
        for (SearchEntry song : songs)
        {
            width = Math.max(width, (int) Math.ceil(probe.getPaint().measureText(Integer.toString(song.getPage()))));
        }
        adapter.setItemWidth(width);

        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setFastScrollEnabled(true);
        // The position indexes songs directly because the adapter was built from this same sorted
        // list.
        list.setOnItemClickListener((parent, view, position, id) -> listener.onChapterItemSelected(songs.get(position)));
        return list;
    }

    public interface Listener
    {
        void onChapterItemSelected(SearchEntry item);
    }
}

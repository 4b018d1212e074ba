/*
 * Song book screen: a ViewPager backed by a SongListPagerAdapter for the book named by the "book"
 * argument, tied to a TabLayout so that each page gets a tab.
 */
package app.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.reader.R;
import app.songs.SongListPagerAdapter;
import app.ui.BaseFragment;

/**
 * The songs of a song book (screen 53): two tabs listing them by number and by title.
 */
public class SongsFragment extends BaseFragment {

	public static SongsFragment newInstance(String bookCode)
	{
		SongsFragment fragment = new SongsFragment();
		Bundle args = new Bundle();
		args.putString("book", bookCode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_songs, container, false);
		SongListPagerAdapter pages = new SongListPagerAdapter(getChildFragmentManager());
		pages.setSource(getLibrary());
		// The book is looked up only in the primary collection, unlike SongListFragment, which
		// searches every collection.
		pages.setBook(getLibrary().getPrimaryBook().findBook(requireArguments().getString("book")));
		ViewPager pager = view.findViewById(R.id.songs_pager);
		pager.setAdapter(pages);
		((TabLayout) view.findViewById(R.id.songs_tabs)).setupWithViewPager(pager);
		return view;
	}

	@Override
	public int getFragmentId()
	{
		return 53;
	}
}

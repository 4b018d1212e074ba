/*
 * Lists each visible file found one level down in the media folder of the session's file store, as
 * folder/file and sorted as plain strings. The list is read again each time the view is made.
 */
package app.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.reader.ReaderApp;

/**
 * The media files downloaded to the app's storage, by source: "source/file" in order (each
 * source's downloads are in a folder named after it).
 */
public class DownloadsFragment extends app.ui.BaseFragment {

	public static DownloadsFragment newInstance()
	{
		return new DownloadsFragment();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, listDownloads()));
		return list;
	}

	private List<String> listDownloads()
	{
		String media = ((ReaderApp) getAppContext()).getDocumentSession().getFileStore().getFileFor("media");
		List<String> names = new ArrayList<>();
		// listFiles gives null when the path is not a readable folder, which leaves the list
		// empty.
		File[] sources = new File(media).listFiles(File::isDirectory);
		if (sources != null) {
			for (File source : sources) {
				// Only plain, non-hidden files are listed; folders nested deeper are ignored.
				File[] files = source.listFiles(file -> file.isFile() && !file.isHidden());
				if (files != null) {
					for (File file : files) {
						names.add(source.getName() + "/" + file.getName());
					}
				}
			}
		}
		// Sorting the joined names orders them by folder first, then by file name.
		Collections.sort(names);
		return names;
	}
}

/*
 * Edit screen for two strings: newInstance stores the starting text and reference in the
 * arguments, onCreateView copies them into two EditText fields, and the host later reads the
 * current values through getText and getReferenceText.
 */
package app.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.reader.R;
import app.ui.BaseFragment;

/**
 * Edits the text drawn on the image and its reference; the reader takes both back when Done is
 * pressed (screen 77).
 */
public class EditTextOnImageFragment extends BaseFragment {
	private EditText textView;
	private EditText referenceView;

	public static EditTextOnImageFragment newInstance(String text, String referenceText)
	{
		EditTextOnImageFragment fragment = new EditTextOnImageFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("reference-text", referenceText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_edit_text_on_image, container, false);
		textView = view.findViewById(R.id.edit_text);
		referenceView = view.findViewById(R.id.edit_reference_text);
		// The arguments seed the fields only on a fresh creation, so they do not replace text that
		// is restored after a recreation.
		if (savedInstanceState == null) {
			textView.setText(requireArguments().getString("text"));
			referenceView.setText(requireArguments().getString("reference-text"));
		}
		return view;
	}

	@Override
	public int getFragmentId()
	{
		return 77;
	}

	/**
	 * Valid only once the view exists, since textView stays null before onCreateView.
	 */
	public String getText()
	{
		return textView.getText().toString();
	}

	public String getReferenceText()
	{
		return referenceView.getText().toString();
	}
}

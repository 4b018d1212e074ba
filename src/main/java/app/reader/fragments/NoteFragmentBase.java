/*
 * Abstract note editor: onCreateView builds a bare EditText seeded from the "text" argument, and
 * subclasses read the typed text back through getEditorText.
 */
package app.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Edits the text of a note; the note's text comes in the arguments as "text".
 */
public abstract class NoteFragmentBase extends DocumentFragment
{
	private EditText editor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		editor = new EditText(getActivity());
		Bundle args = getArguments();
		// Missing arguments and a missing key both give an empty editor rather than null text.
		editor.setText((args != null) ? args.getString("text", "") : "");
		return editor;
	}

	/**
	 * The text typed for the note.
	 */
	protected String getEditorText()
	{
		return editor.getText().toString();
	}
}

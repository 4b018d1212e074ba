/*
 * Edits one note annotation whose identity travels in the fragment arguments: collection code,
 * book id, chapter number, section id and, for an existing note, its modified time. newNote and
 * newEditNote fill those arguments. saveNote and deleteNote then resolve them to a bible, book and
 * chapter, stopping when a lookup returns null, and find an existing note by type, section id and
 * modified date. The is-new-note flag chooses between creating an annotation and updating the one
 * found.
 */
package app.reader.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.reader.AnnotationController;
import app.search.NamedValue;
import app.util.Clock;

import java.util.Date;

public class NoteFragment extends NoteFragmentBase {

	private String getNoteText()
	{
		return getEditorText();
	}

	/**
	 * Bundle.getLong yields 0 when the key is absent, as it is for undated annotations, so the
	 * date is then the epoch.
	 */
	private Date getDateModified()
	{
		long ticks = getArguments().getLong("date-modified");
		Date date = new Date();
		date.setTime(ticks);
		return date;
	}

	/**
	 * The id is empty only when there are no arguments; a bundle without the key yields null.
	 */
	private String getSectionId()
	{
		String id = "";
		Bundle args = getArguments();
		if (args != null) {
			id = args.getString("section-id");
		}
		return id;
	}

	/**
	 * The subsection's name becomes the section id, which saveNote uses as both the link target's
	 * section and the subsection of the new annotation.
	 */
	public static NoteFragment newNote(Bible bible, Book book, Term chapter, NamedValue subsection)
	{
		NoteFragment fragment = new NoteFragment();
		Bundle args = new Bundle();
		args.putString("bc", bible.getName());
		args.putString("book", book.getBookId());
		args.putInt("chapter", chapter.getNumber());
		args.putString("section-id", subsection.getName());
		args.putBoolean("is-new-note", true);
		fragment.setArguments(args);
		return fragment;
	}

	public static NoteFragment newEditNote(Annotation annotation)
	{
		NoteFragment fragment = new NoteFragment();
		LinkTarget target = annotation.getTarget();
		Bundle args = new Bundle();
		args.putString("bc", target.getCollectionId());
		args.putString("book", target.getBookCode());
		args.putInt("chapter", target.getChapter());
		args.putString("section-id", annotation.getElementId());
		// Only dated annotations store a time, and the edit path later matches the note by this
		// value.
		if (annotation.hasDate()) {
			args.putLong("date-modified", annotation.getDate().getTime());
		}
		args.putString("text", annotation.getText());
		args.putBoolean("is-new-note", false);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getFragmentId()
	{
		return isNewNote() ? 63 : 64;
	}

	public void deleteNote()
	{
		Bundle args = getArguments();
		// A new note has nothing stored yet, so there is nothing to delete.
		if (isNewNote() || args == null) {
			return;
		}
		String subsectionId = getSectionId();
		String bc = args.getString("bc");
		Bible bible = getLibrary().findBookByCode(bc);
		if (bible != null) {
			String bookId = args.getString("book");
			Book book = bible.findBook(bookId);
			if (book != null) {
				getDocumentSession().selectBook(bible, book);
				int chapterNumber = args.getInt("chapter");
				Term chapter = book.findPage(chapterNumber);
				if (chapter != null) {
					Date dateModified = getDateModified();
					// The modified date is part of the lookup key, so this argument must match the
					// note's current date, which saveNote keeps in step.
					Annotation note = chapter.getAnnotations().findAnnotation(AnnotationType.NOTE, subsectionId, dateModified);
					if (note != null) {
						// The note leaves the chapter's annotation list and the chapter is
						// refreshed before the controller's delete runs.
						chapter.getAnnotations().remove(note);
						chapter.refresh();
						AnnotationController controller = new AnnotationController(getActivity(), getLibrary());
						controller.delete(bible, book, chapter, note);
					}
				}
			}
		}
	}

	public boolean isNewNote()
	{
		Bundle args = getArguments();
		return (args != null && args.getBoolean("is-new-note"));
	}

	public void saveNote()
	{
		String subsectionId = getSectionId();
		Bundle args = getArguments();
		String bc = args.getString("bc");
		Bible bible = getLibrary().findBookByCode(bc);
		if (bible != null) {
			String bookId = getArguments().getString("book");
			Book book = bible.findBook(bookId);
			if (book != null) {
				getDocumentSession().selectBook(bible, book);
				Term chapter = book.findPage(getArguments().getInt("chapter"));
				FragmentActivity activity = getActivity();
				if (chapter != null && activity != null) {
					AnnotationController controller = new AnnotationController(activity, getLibrary());
					Annotation note;
					if (isNewNote()) {
						NamedValue subsection = new NamedValue(subsectionId);
						LinkTarget target = new LinkTarget(bible.getName(), book.getBookId(), chapter.getNumber(), subsectionId);
						note = chapter.createAnnotation(target, subsection, getNoteText(), Clock.now());
						controller.save(bible, book, chapter, note);
					}
					else {
						Date dateModified = getDateModified();
						note = chapter.getAnnotations().findAnnotation(AnnotationType.NOTE, subsectionId, dateModified);
						if (note != null) {
							note.setText(getNoteText());
							// A new date changes the note's key, so the argument is rewritten to
							// match and a later save or delete in this fragment still finds the
							// note.
							note.setDate(Clock.now());
							args.putLong("date-modified", note.getDate().getTime());
							controller.save(bible, book, chapter, note);
						}
					}
					// Runs after either branch, including when an edited note was not found.
					getDocumentSession().notifyChanged();
				}
			}
		}
	}
}

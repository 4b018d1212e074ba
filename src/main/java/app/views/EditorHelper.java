/*
 * Keeps an undo stack and a redo stack for a UsfmEditor by watching every text change, recording
 * each one as its start, the removed text and the inserted text. undo and redo replay a record
 * backwards or forwards and move it to the other stack, while the replaying flag stops those
 * replays from being recorded again. A new change by the user empties the redo stack.
 */
package app.views;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayDeque;
import java.util.Deque;

import org.sil.app.android.scripture.components.UsfmEditor;

/**
 * Looks after the text editor of a page: its edits can be undone and redone.
 */
public class EditorHelper {
    private final UsfmEditor editor;
    private final Deque<Edit> undoEdits = new ArrayDeque<>();
    private final Deque<Edit> redoEdits = new ArrayDeque<>();
    /**
     * True only while replace runs, so the watcher ignores the changes that undo and redo make
     * themselves.
     */
    private boolean replaying;

    public EditorHelper(UsfmEditor editor) {
        this.editor = editor;
        editor.addTextChangedListener(new TextWatcher() {
            private String removed;

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // Saved before the change, because the removed characters are gone by the time
                // onTextChanged runs.
                removed = text.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!replaying) {
                    // Each callback becomes its own record, so typing a word leaves one record for
                    // every change the editor reports.
                    undoEdits.push(new Edit(start, removed, text.subSequence(start, start + count).toString()));
                    // Redo records expect the text as it was after the last undo, so they are
                    // dropped once the user changes it.
                    redoEdits.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * After a new text is put in the editor: the cursor goes to its start, where it is read from.
     * There is nothing to undo in the new text.
     */
    public void refresh() {
        editor.setSelection(0);
        editor.scrollTo(0, 0);
        // Call this after putting in the new text: setting the text is itself recorded by the
        // watcher, and clearing here forgets that as well.
        undoEdits.clear();
        redoEdits.clear();
    }

    public boolean canUndo() {
        return !undoEdits.isEmpty();
    }

    public boolean canRedo() {
        return !redoEdits.isEmpty();
    }

    public void undo() {
        // poll takes the record pushed last, so edits are undone newest first.
        Edit edit = undoEdits.poll();
        if (edit != null) {
            // Puts the removed text back in place of the inserted one: record (5, "ab", "x") turns
            // the "x" at 5 back into "ab" and leaves the cursor at 7.
            replace(edit.start, edit.inserted, edit.removed);
            redoEdits.push(edit);
        }
    }

    public void redo() {
        Edit edit = redoEdits.poll();
        if (edit != null) {
            replace(edit.start, edit.removed, edit.inserted);
            undoEdits.push(edit);
        }
    }

    private void replace(int start, String from, String to) {
        replaying = true;
        editor.getText().replace(start, start + from.length(), to);
        // The cursor ends just after the text that was put in.
        editor.setSelection(start + to.length());
        replaying = false;
    }

    /**
     * One change of the text: at the start, the removed text gave way to the inserted one.
     */
    private static class Edit {
        final int start;
        final String removed;
        final String inserted;

        Edit(int start, String removed, String inserted) {
            this.start = start;
            this.removed = removed;
            this.inserted = inserted;
        }
    }
}

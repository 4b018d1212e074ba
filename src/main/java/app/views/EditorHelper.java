package app.views;

import org.sil.app.android.scripture.components.UsfmEditor;

/**
 * Looks after the text editor of a page.
 */
public class EditorHelper {
    private final UsfmEditor editor;

    public EditorHelper(UsfmEditor editor) {
        this.editor = editor;
    }

    /**
     * After a new text is put in the editor: the cursor goes to its start, where it is read from.
     */
    public void refresh() {
        editor.setSelection(0);
        editor.scrollTo(0, 0);
    }
}

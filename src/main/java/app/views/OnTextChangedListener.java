/*
 * The one callback gives no details of what changed or where.
 */
package app.views;

/**
 * Told when the text in the editor changed.
 */
public interface OnTextChangedListener {
    void onTextChanged();
}

/*
 * Offers one callback per dialog event, each with an empty default, so an implementer overrides
 * only the events it needs.
 */
package app.ui;

import app.caption.DialogButton;

/**
 * Told when a message shown to the user is shown, when one of its buttons is pressed and when it
 * goes away.
 */
public interface DialogListener {
    /**
     * MessageDialog passes the screen width in pixels and whether the orientation is landscape.
     */
    default void onShown(MessageDialog dialog, int width, boolean landscape) {
    }

    /**
     * An item of a message's list was checked or unchecked.
     */
    default void onOptionChanged(MessageDialog dialog, int which, boolean isChecked) {
    }

    default void onButtonClicked(MessageDialog dialog, DialogButton button) {
    }

    default void onClosed() {
    }
}

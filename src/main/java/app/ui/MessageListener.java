package app.ui;

import app.caption.DialogButton;

/**
 * Told when a message shown to the user is shown, when one of its buttons is pressed and when it
 * goes away.
 */
public interface MessageListener {
    default void onShown(MessageDialog dialog, int width, boolean landscape) {
    }

    default void onButtonClicked(MessageDialog dialog, DialogButton button) {
    }

    default void onClosed() {
    }
}

package app.ui;

/**
 * Told when a message shown to the user goes away.
 */
public interface MessageListener {
    default void onClosed() {
    }
}

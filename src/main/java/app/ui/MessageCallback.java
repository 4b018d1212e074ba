/*
 * A single-method callback, with no arguments, run on completion.
 */
package app.ui;

/**
 * Called once the user has answered a message.
 */
public interface MessageCallback {
    void onDone();
}

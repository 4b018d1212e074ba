package app.ui;

/**
 * Receives the outcome of a check, such as the access gate.
 */
public interface ResultCallback {
    void onResult(boolean result);
}

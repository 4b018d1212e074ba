/*
 * A single callback that the preparer calls once the thing it was preparing can be used.
 */
package app.common;

/**
 * Told when something that was being prepared (such as a deferred link) is ready.
 */
public interface ReadyCallback {
    void onReady();
}

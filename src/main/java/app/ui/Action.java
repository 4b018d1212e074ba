/*
 * A callback with no arguments and no result, run after some work is done.
 */
package app.ui;

/**
 * Something to do once another thing is done.
 */
public interface Action {
    void perform();
}

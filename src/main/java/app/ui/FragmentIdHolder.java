/*
 * Exposes a single integer id that identifies a fragment's screen.
 */
package app.ui;

/**
 * A screen that tells which screen or mode it is, by the id the activity keeps for it.
 */
public interface FragmentIdHolder {
    int getFragmentId();
}

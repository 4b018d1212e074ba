/*
 * Single and double taps have separate callbacks, and neither gives a position.
 */
package app.views;

/**
 * Told when the page or its picture is tapped.
 */
public interface OnScreenTapListener {
    void onScreenTap();

    void onScreenDoubleTap();
}

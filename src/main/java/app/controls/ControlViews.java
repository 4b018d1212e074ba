/*
 * Holds three views handed in when it is made and returns them unchanged. ControlBar fills them
 * with its root, its button row and its strip.
 */
package app.controls;

import android.view.View;

/**
 * The views of a control bar that take its colours: the bar, its row and its strip.
 */
public class ControlViews {
    /**
     * The fields are final, so a bar's views are fixed once it is made.
     */
    private final View topBar;
    private final View bottomBar;
    private final View shadowView;

    public ControlViews(View topBar, View bottomBar, View shadowView) {
        this.topBar = topBar;
        this.bottomBar = bottomBar;
        this.shadowView = shadowView;
    }

    public View getTopBar() {
        return topBar;
    }

    public View getBottomBar() {
        return bottomBar;
    }

    public View getShadowView() {
        return shadowView;
    }
}

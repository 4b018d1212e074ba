/*
 * Wraps the three views of a button bar and passes them to ControlViews as its top, bottom and
 * shadow views: the root becomes the top bar, the button row the bottom bar and the strip the
 * shadow. Callers add and hide the bar through its root, and add buttons to the row.
 */
package app.controls;

import android.view.View;
import android.widget.LinearLayout;

/**
 * A bar of buttons: a vertical layout holding a colour strip above a row of buttons. The style
 * name is the one the caller coloured the row from.
 */
public class ControlBar extends ControlViews {
    private final LinearLayout rootLayout;
    private final LinearLayout buttonLayout;

    public ControlBar(LinearLayout rootLayout, View stripView, LinearLayout buttonLayout, String styleName) {
        // The order of arguments here decides which ControlViews getter returns which view.
        super(rootLayout, buttonLayout, stripView);
        this.rootLayout = rootLayout;
        this.buttonLayout = buttonLayout;
    }

    /** The whole bar, as it is added to a layout. */
    public LinearLayout getRootLayout() {
        return rootLayout;
    }

    /** The whole bar, shown and hidden as one. */
    public View getContainer() {
        // Returns the same view as getRootLayout.
        return rootLayout;
    }

    /** The row that holds the buttons. */
    public LinearLayout getButtonLayout() {
        return buttonLayout;
    }

    public LinearLayout getLayout() {
        // Returns the same row as getButtonLayout.
        return buttonLayout;
    }

    /** True once buttons have been added to the row. */
    public boolean hasContent() {
        // Counts any child view of the row, not only buttons.
        return buttonLayout.getChildCount() > 0;
    }
}

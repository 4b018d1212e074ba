/*
 * Passes a caller-chosen interpolator to Scroller's constructor and adds nothing else, so
 * scrolling follows that easing curve.
 */
package app.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The pager's scroller, with the interpolator the player screen gives it.
 */
public class PagerScroller extends Scroller {

    public PagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
}

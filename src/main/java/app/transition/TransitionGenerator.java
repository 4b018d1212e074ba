/*
 * Supplies the rectangle shown before any motion and each following pan-and-zoom step, for a given
 * picture and view size.
 */
package app.transition;

import android.graphics.RectF;

/**
 * Gives the pans and zooms of a picture shown in a viewport.
 */
public interface TransitionGenerator {
    Transition generateNextTransition(RectF drawableRect, RectF viewportRect);

    RectF getStartRect(RectF drawableRect, RectF viewportRect);
}

/*
 * Rectangle shape helper; a zero height gives infinity or NaN rather than an exception.
 */
package app.transition;

import android.graphics.RectF;

public final class RectUtils {

    private RectUtils() {
    }

    /**
     * Width to height.
     */
    public static float getRatio(RectF rect) {
        return rect.width() / rect.height();
    }
}

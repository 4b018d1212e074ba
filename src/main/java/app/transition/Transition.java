/*
 * Holds one pan-and-zoom step and computes, for any elapsed time, the rectangle reached between
 * its start and its end.
 */
package app.transition;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * One pan and zoom of a picture: from the start rectangle of the picture to the end one, over the
 * duration, paced by the interpolator.
 */
public class Transition {
    private final RectF start;
    private final RectF end;
    private final long duration;
    private final Interpolator interpolator;

    public Transition(RectF start, RectF end, long duration, Interpolator interpolator) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The part of the picture shown after the elapsed time; the end rectangle once the time is up.
     */
    public RectF getRect(long elapsed) {
        // Elapsed time is clamped to the duration before it reaches the interpolator; a zero or
        // negative duration gives the end at once, without dividing.
        float fraction = (duration > 0) ? interpolator.getInterpolation(Math.min(1.0F, (float) elapsed / duration)) : 1.0F;
        // Each edge moves by the same fraction: duration 1000, elapsed 250 and a linear
        // interpolator give 0.25, so a left edge going from 0 to 100 is at 25.
        return new RectF(start.left + fraction * (end.left - start.left), start.top + fraction * (end.top - start.top),
                start.right + fraction * (end.right - start.right), start.bottom + fraction * (end.bottom - start.bottom));
    }
}

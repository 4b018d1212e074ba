/*
 * Runs a frame loop in onDraw: each frame adds the time since the previous frame to the current
 * transition's elapsed time, maps the rectangle reached onto the whole view through the image
 * matrix, and schedules the next frame. pause stops the clock and the loop, resume restarts both
 * without counting the paused time, and a cleared transition makes the next frame ask the
 * generator for a new one.
 */
package app.transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture that pans and zooms: the generator gives each transition, and the part of the picture
 * it shows at each moment fills the view. It starts from the generator's start rectangle.
 */
public class TransitionImageView extends AppCompatImageView {

    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }

    private TransitionGenerator generator;
    private TransitionListener listener;
    private Transition transition;
    private final Matrix matrix = new Matrix();
    private long elapsed;
    private long lastFrame;
    private boolean paused;

    public TransitionImageView(Context context) {
        super(context);
        // The image matrix set in onDraw is used only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransitionGenerator(TransitionGenerator generator) {
        this.generator = generator;
        // Cleared so that the next frame starts a transition from the new generator.
        transition = null;
        invalidate();
    }

    public void setTransitionListener(TransitionListener listener) {
        this.listener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Resetting the frame time keeps the paused time out of elapsed.
        lastFrame = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Starts again from the first transition.
     */
    public void restart() {
        transition = null;
        resume();
    }

    /**
     * Each frame shows the part of the picture the transition has reached. A transition that has
     * ended is followed by the next one, unless the view was paused when it ended.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable picture = getDrawable();
        if (generator != null && picture != null && getWidth() > 0 && getHeight() > 0) {
            RectF drawableRect = new RectF(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
            RectF viewportRect = new RectF(0, 0, getWidth(), getHeight());
            long now = SystemClock.uptimeMillis();
            if (!paused) {
                // A new transition starts at elapsed 0 and is not advanced in the frame it starts
                // in.
                if (transition == null || elapsed >= transition.getDuration()) {
                    startTransition(drawableRect, viewportRect);
                } else {
                    // Frames at 1000 and 1016 ms add 16 ms.
                    elapsed += now - lastFrame;
                }
            }
            lastFrame = now;
            // There is no transition here only when the view was paused before the first one
            // began, so the start rectangle is shown.
            RectF shown = (transition != null) ? transition.getRect(elapsed) : generator.getStartRect(drawableRect, viewportRect);
            if (!paused) {
                // The end is reported in the frame that reaches the duration; the next unpaused
                // frame starts the following transition.
                if (elapsed >= transition.getDuration() && listener != null) {
                    listener.onTransitionEnd(transition);
                }
                postInvalidateOnAnimation();
            }
            // FILL stretches the rectangle over the whole view, so a rectangle with a ratio unlike
            // the view's distorts the picture.
            matrix.setRectToRect(shown, viewportRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(matrix);
        }
        super.onDraw(canvas);
    }

    private void startTransition(RectF drawableRect, RectF viewportRect) {
        transition = generator.generateNextTransition(drawableRect, viewportRect);
        elapsed = 0;
        if (listener != null) {
            listener.onTransitionStart(transition);
        }
    }
}

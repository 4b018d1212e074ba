/*
 * A View drawn entirely in onDraw. The thumb's radius comes from the height inside the padding,
 * and the bar runs between the thumb's centre at each end. So at progress 0 or 100 the thumb sits
 * against the padding. Touches go back through the same bar geometry to a progress, which is
 * clamped and then reported to the listener.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider from 0 to 100: a bar, filled in the progress colour up to the progress, with a round
 * thumb there. Touching or dragging along it sets the progress.
 */
public class SliderBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barColor = Color.LTGRAY;
    private int progressColor = Color.GRAY;
    private int progress;
    private OnProgressChangeListener listener;

    public SliderBar(Context context) {
        super(context);
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    /**
     * Kept within 0 to 100.
     */
    public void setProgress(int progress) {
        // The clamp also covers touches past either end: a touch left of the bar gives a negative
        // value, which becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSeekBarChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private float getThumbRadius() {
        // The thumb fills the height inside the padding; for example, height 40 with 4 padding top
        // and bottom gives radius 16.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getThumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float middle = getPaddingTop() + radius;
        // For example, left 20, right 220 and progress 50 put the thumb at x = 20 + 200 * 50 / 100
        // = 120.
        float x = left + (right - left) * progress / 100f;
        // The line is half the radius thick, so the bar stays thinner than the thumb.
        paint.setStrokeWidth(radius / 2);
        paint.setColor(barColor);
        canvas.drawLine(left, middle, right, middle, paint);
        paint.setColor(progressColor);
        // Drawn after the full bar, so the progress colour covers the bar up to the thumb.
        canvas.drawLine(left, middle, x, middle, paint);
        canvas.drawCircle(x, middle, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float radius = getThumbRadius();
            float left = getPaddingLeft() + radius;
            float right = getWidth() - getPaddingRight() - radius;
            // This inverts the drawing formula: with left 20 and right 220, a touch at x 170 gives
            // round(150 * 100 / 200) = 75. Math.max(1f, ...) keeps the divisor positive when the
            // view is no wider than its thumb.
            setProgress(Math.round((event.getX() - left) * 100 / Math.max(1f, right - left)));
            if (listener != null) {
                // The listener hears every down, move and up, even when the progress did not
                // change.
                listener.onProgressChanged(this, progress);
            }
            return true;
        }
        // Other actions, such as cancel, are left unhandled.
        return false;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(SliderBar slider, int progress);
    }
}

/*
 * An image view whose touches all go to a GestureDetector, so that single and double taps on it
 * reach an OnScreenTapListener. TapDetector does both jobs: it owns the GestureDetector, and it is
 * also that detector's gesture listener. setOnScreenTapListener only swaps the listener it calls.
 * A listener can be set at any time after the view is built.
 */
package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture above the text of a page; a tap on it counts as a tap on the page.
 */
public class TopImageView extends AppCompatImageView {
    private final TapDetector detector;

    public TopImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // The detector installs itself as the view's touch listener, so taps are caught from the
        // view's first touch on.
        detector = new TapDetector(this);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        detector.setListener(listener);
    }

    /**
     * Passes the taps and double taps of a view to the listener.
     */
    static class TapDetector extends GestureDetector.SimpleOnGestureListener {
        private OnScreenTapListener listener;

        TapDetector(android.view.View view) {
            final GestureDetector gestures = new GestureDetector(view.getContext(), this);
            // This replaces any touch listener the view had, and every touch event now goes to the
            // GestureDetector. Setting another touch listener on the view later would cut off the
            // taps.
            view.setOnTouchListener((touched, event) -> gestures.onTouchEvent(event));
        }

        void setListener(OnScreenTapListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returns true only when a listener is set, so a gesture is claimed only when there is
            // someone to tell of its taps.
            return listener != null;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // This is called only once the wait for a second tap has passed, so a double tap gives
            // onScreenDoubleTap alone and not a single tap as well.
            listener.onScreenTap();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            listener.onScreenDoubleTap();
            return true;
        }
    }
}

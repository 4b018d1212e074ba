/*
 * The tap detector is built on this view as soon as it exists, so a tap listener can be set at any
 * time and is passed straight to the detector.
 */
package app.views;

import android.content.Context;

import app.transition.TransitionImageView;

/**
 * The picture above the text of a page, panning and zooming; a tap on it counts as a tap on the
 * page.
 */
public class AnimatedTopImageView extends TransitionImageView {
    private final TopImageView.TapDetector detector;

    public AnimatedTopImageView(Context context) {
        super(context);
        detector = new TopImageView.TapDetector(this);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        detector.setListener(listener);
    }
}

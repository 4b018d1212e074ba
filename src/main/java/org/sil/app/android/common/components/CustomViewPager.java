/*
 * A ViewPager with a switch for swiping and a hook on size change. With swiping off, both touch
 * methods return false, so the pager neither takes touches from its pages nor turns pages itself.
 * With it on, both behave as in ViewPager.
 */
package org.sil.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of pages that can be kept from swiping, and that tells a listener when its size
 * changes so that the controls around it are laid out again.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Told the pager's new bounds after its size changed.
     */
    public interface LayoutListener {
        void layoutControls(int left, int top, int right, int bottom);
    }

    private boolean swipeable = true;
    private LayoutListener sizeChangedListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setSizeChangedListener(LayoutListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits: with swiping off, super is never called, so the pager never
        // begins a drag.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // super runs first, so the pager's own handling of the new size is done before the
        // listener is told.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeChangedListener != null) {
            // The listener gets the pager's edges in its parent, not the width and height passed
            // in.
            sizeChangedListener.layoutControls(getLeft(), getTop(), getRight(), getBottom());
        }
    }
}

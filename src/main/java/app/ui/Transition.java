/*
 * Gives a ViewPager three kinds of page change by offsetting and fading each page. The type can be
 * swapped at run time, and the next frame uses it.
 */
package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.settings.TransitionType;

/**
 * Moves the pager's pages as they change: a slide (the pager's own), a fade in place, or the next
 * page sliding over the one that stays.
 */
public class Transition implements ViewPager.PageTransformer {
    private TransitionType type;

    public Transition(TransitionType type) {
        this.type = type;
    }

    public void setType(TransitionType type) {
        this.type = type;
    }

    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        switch (type) {
            case FADE:
                // Cancelling the pager's own shift keeps every page at the same place, so only
                // alpha differs: at position 0.5 the page is half faded.
                page.setTranslationX(-position * width);
                page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
                break;
            case SLIDE_OVER:
                // The page on the left stays in place under the one coming in.
                page.setTranslationX(position < 0 ? -position * width : 0f);
                page.setAlpha(1f);
                break;
            default:
                // Translation and alpha stay on the page view, so this clears whatever a type set
                // before left there.
                page.setTranslationX(0f);
                page.setAlpha(1f);
                break;
        }
    }
}

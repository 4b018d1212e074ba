/*
 * Pairs a page's view, fixed at construction, with a position that stays 0 until set.
 */
package app.songs;

import android.view.View;

public class PageItem {
    private int position;
    private View view;

    public PageItem (View attachedView) {
        view = attachedView;
    }

    public int getPosition() {
        return position;
    }

    public View getView() {
        return view;
    }

    public void setPosition(int pos) {
        position = pos;
    }
}

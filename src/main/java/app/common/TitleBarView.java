/*
 * Shows HTML in the toolbar through the ReaderView base and turns link taps into selector
 * callbacks. setup must run once before any tap is passed on.
 */
package app.common;

import android.content.Context;

import app.util.StringUtils;
import app.views.ReaderView;

/**
 * The toolbar's title as HTML: a tap on a selector link gives the selector to the listener.
 */
public class TitleBarView extends ReaderView {
    private SelectorClickListener selectorClickListener;

    public TitleBarView(Context context) {
        super(context);
    }

    public void setup() {
        configure();
        // The lambda reads the listener field when the tap happens, so the listener may be set
        // before or after setup. Taps that arrive while no listener is set are dropped.
        setListener(url -> {
            if (selectorClickListener != null) {
                // The tapped link string goes through StringUtils.normalize before the listener
                // sees it.
                selectorClickListener.onSelectorClicked(StringUtils.normalize(url));
            }
        });
    }

    public void setTitleHtml(String html) {
        loadHtml(html);
    }

    public void setOnSelectorClickListener(SelectorClickListener listener) {
        this.selectorClickListener = listener;
    }
}

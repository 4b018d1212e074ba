package app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view the app's pages load into. Pages are loaded with the assets as their base, so
 * their relative images and styles come from there; where a link or a sent form would go is
 * handed to the listener instead.
 */
public class ReaderView extends WebView {
    public static final String BASE_URL = "file:///android_asset/";

    private ReaderViewListener listener;

    public ReaderView(Context context) {
        super(context);
    }

    /**
     * A configured view that hands its links to the listener.
     */
    public static ReaderView create(Context context, ReaderViewListener listener) {
        ReaderView view = new ReaderView(context);
        view.configure();
        view.setListener(listener);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configure() {
        getSettings().setJavaScriptEnabled(true);
    }

    public void setListener(ReaderViewListener listener) {
        this.listener = listener;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ReaderView.this.listener.onLinkClicked(url);
                return true;
            }
        });
    }

    public void loadHtml(String html) {
        loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }

    /**
     * Runs the script in the page shown.
     */
    public void evaluateScript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * A long press selects text in the page.
     */
    public void enableLongPress() {
        setOnLongClickListener(null);
        setLongClickable(true);
    }

    /**
     * A long press does nothing: text in the page can't be selected.
     */
    public void disableLongPress() {
        setOnLongClickListener(view -> true);
        setLongClickable(false);
    }

    public void clear() {
        loadUrl("about:blank");
    }

    /**
     * Forgets the pages shown before and goes back to the top, ready for a new page.
     */
    public void reset() {
        clearHistory();
        scrollTo(0, 0);
    }
}

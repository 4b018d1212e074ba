/*
 * Extends WebView with the app's wiring. create and setup attach a ReaderViewListener through a
 * WebViewClient that passes link clicks, finished pages and ready layouts to it, and setup also
 * adds a script interface and optional full-screen video. loadHtml clears the ready flag, and
 * onPageFinished sets it again. The other methods switch WebView settings for zoom, long press,
 * focus and scrolling, and release ends the view for good.
 */
package app.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view the app's pages load into. Pages are loaded with the assets as their base, so
 * their relative images and styles come from there; where a link or a sent form would go is
 * handed to the listener instead.
 */
public class ReaderView extends WebView {
    /**
     * The base for loadHtml: relative paths in a page resolve against it, and this file URL points
     * into the app's assets folder.
     */
    public static final String BASE_URL = "file:///android_asset/";

    private ReaderViewListener listener;
    /**
     * Cleared by loadHtml and set in onPageFinished; clear and reset leave it as it is.
     */
    private boolean ready = false;
    private boolean allowFullScreen = false;

    public ReaderView(Context context) {
        super(context);
    }

    /**
     * A configured view that hands its links to the listener.
     */
    public static ReaderView create(Context context, ReaderViewListener listener) {
        // configure runs first, so JavaScript is on before anything loads.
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
        // Each call installs a new WebViewClient. The listener must not be null, because these
        // callbacks call it directly, while only onScrollChanged checks for null.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!ReaderView.this.listener.handlesLinks()) {
                    // Returning false lets the web view follow the link itself; returning true
                    // below keeps the current page and leaves the link to the listener.
                    return false;
                }
                ReaderView.this.listener.onLinkClicked(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set before the listener is told, so isReady already returns true inside
                // onPageLoaded.
                ready = true;
                ReaderView.this.listener.onPageLoaded();
                // onComplete runs once what is drawn reflects the page as it now stands, so
                // onPageLayoutReady comes after onPageLoaded; the request id 0 isn't read.
                postVisualStateCallback(0, new VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        ReaderView.this.listener.onPageLayoutReady();
                    }
                });
            }
        });
    }

    /**
     * Readies the view for a page of the reader: the listener is told of its links and scrolling,
     * its scripts reach the interface object under the name, and its videos may fill the
     * activity's screen where that is allowed.
     */
    @SuppressLint("JavascriptInterface")
    public void setup(ReaderViewListener listener, final Activity activity, Object jsInterface, String jsName) {
        // Calls configure and setListener itself, so a view made with the plain constructor
        // doesn't need create.
        configure();
        setListener(listener);
        // The interface applies to pages loaded after this call.
        addJavascriptInterface(jsInterface, jsName);
        setWebChromeClient(new WebChromeClient() {
            private View fullScreenView;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // allowFullScreen is read when a video asks, so setAllowFullScreen can change it
                // later; the video's view is laid over the whole window's decor view.
                if (allowFullScreen) {
                    fullScreenView = view;
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    // Refusing: the web view is told at once that the custom view has gone.
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public void onHideCustomView() {
                // Only a view added by onShowCustomView is removed, so a hide after a refused
                // request does nothing.
                if (fullScreenView != null) {
                    ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullScreenView);
                    fullScreenView = null;
                }
            }
        });
    }

    /**
     * The page is not zoomed by the view itself: pinching changes the text size instead.
     */
    public void initialize() {
        // Zoom gestures and both kinds of on-screen zoom controls are turned off.
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
    }

    /**
     * Last step of the setup: the view takes the focus, so its page can be scrolled with keys.
     */
    public void finishSetup() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * True once the page last given to loadHtml has finished loading.
     */
    public boolean isReady() {
        return ready;
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public void scrollToY(int y, boolean smooth) {
        if (smooth) {
            // Animates the scrollY property from where the view is now over 300 ms; the jump below
            // keeps the horizontal scroll as it is.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(300).start();
        } else {
            scrollTo(getScrollX(), y);
        }
    }

    /**
     * A fully zoomed out page is shown whole, fitted to the width of the view.
     */
    public void setFullyZoomedOut(boolean zoomedOut) {
        // The two settings go together: a wide viewport follows the page's own width, and overview
        // mode zooms out until that width fits.
        getSettings().setLoadWithOverviewMode(zoomedOut);
        getSettings().setUseWideViewPort(zoomedOut);
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // The web view handles the scroll first; the listener can still be null before setListener
        // has been called.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (listener != null) {
            listener.onScrollChanged();
        }
    }

    /**
     * The view is done with: it leaves its parent and lets its page go.
     */
    public void release() {
        // Loading stops, the view leaves its parent, and only then is it destroyed; the view can't
        // be used again after this.
        stopLoading();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    public void loadHtml(String html) {
        // isReady stays false until this page has finished.
        ready = false;
        loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }

    /**
     * Runs the script in the page shown.
     */
    public void evaluateScript(String script) {
        // No callback is given, so the script's result is dropped.
        evaluateJavascript(script, null);
    }

    /**
     * A long press selects text in the page.
     */
    public void enableLongPress() {
        // With no listener, the web view's own long-press handling returns, and that selects text.
        setOnLongClickListener(null);
        setLongClickable(true);
    }

    /**
     * A long press does nothing: text in the page can't be selected.
     */
    public void disableLongPress() {
        // A listener that returns true uses up the long press before the web view can start a
        // selection.
        setOnLongClickListener(view -> true);
        setLongClickable(false);
    }

    public void clear() {
        // Unlike loadHtml, this leaves the ready flag as it was.
        loadUrl("about:blank");
    }

    /**
     * Forgets the pages shown before and goes back to the top, ready for a new page.
     */
    public void reset() {
        // Clears the back and forward list so earlier pages can't be returned to, then scrolls to
        // the top left.
        clearHistory();
        scrollTo(0, 0);
    }
}

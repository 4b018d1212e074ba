/*
 * Callbacks a ReaderView makes about its page: a link pressed or a form sent, the page loaded, the
 * page laid out, and scrolling. Only onLinkClicked must be written; the others do nothing unless
 * overridden.
 */
package app.views;

/**
 * Told about the page in a ReaderView.
 */
public interface ReaderViewListener {
    /**
     * A link was pressed or a form sent: the address it goes to.
     */
    void onLinkClicked(String url);

    /**
     * False when the page follows its links itself.
     */
    default boolean handlesLinks() {
        // By default the listener takes the page's links, so they reach onLinkClicked.
        return true;
    }

    /**
     * The page has finished loading.
     */
    default void onPageLoaded() {
    }

    /**
     * The loaded page has been laid out, so its elements have their places.
     */
    default void onPageLayoutReady() {
    }

    /**
     * Does nothing by default.
     */
    default void onScrollChanged() {
    }
}

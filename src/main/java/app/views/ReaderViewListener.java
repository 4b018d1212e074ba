package app.views;

/**
 * Told about the page in a ReaderView.
 */
public interface ReaderViewListener {
    /**
     * A link was pressed or a form sent: the address it goes to.
     */
    void onLinkClicked(String url);
}

/*
 * Carries a chosen contents item's target to the screen that opens it, together with an optional
 * layout.
 */
package app.contents;

import app.bible.LinkTarget;
import app.settings.BookSelection;

/**
 * A contents item chosen that links to a reference, with the layout (panes and collections) to
 * show it in when the item names one.
 */
public class ContentsLinkEvent {
    private final LinkTarget reference;
    private final BookSelection layout;

    public ContentsLinkEvent(LinkTarget reference, BookSelection layout) {
        this.reference = reference;
        this.layout = layout;
    }

    public LinkTarget getReference() {
        return reference;
    }

    /**
     * A null layout means the item named no layout.
     */
    public boolean hasLayout() {
        return layout != null;
    }

    public BookSelection getLayout() {
        return layout;
    }
}

/*
 * Holds one LinkTarget, fixed at construction, with no other state.
 */
package app.entries;

import app.bible.LinkTarget;

/**
 * An entry of a reference list: the reference the book viewer shows when it is chosen.
 */
public class ContentEntry {
    private final LinkTarget reference;

    public ContentEntry(LinkTarget reference) {
        this.reference = reference;
    }

    public LinkTarget getReference() {
        return reference;
    }
}

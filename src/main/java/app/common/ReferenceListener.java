/*
 * Two callbacks split link following by kind. Scripture links also carry where the tap came from,
 * while collection links carry only the collection and the target.
 */
package app.common;

import app.bible.Bible;
import app.bible.LinkTarget;

/**
 * The host that follows a reference link: a scripture reference (from the page, source 0, or from
 * a popup) or a reference into another collection.
 */
public interface ReferenceListener {
    void onScriptureReferenceSelected(Bible collection, LinkTarget target, int source);

    void onCollectionReferenceSelected(Bible collection, LinkTarget target);
}

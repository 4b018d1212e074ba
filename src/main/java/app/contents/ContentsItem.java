/*
 * A node of the contents tree. Each item holds its id, its titles per language, an optional
 * reference and layout key, and its child items in the order they were added. ContentsSettings
 * keeps items by id and takes the first one as the root. A screen reads an item's title and
 * children to list it, and its reference and layout to open it.
 */
package app.contents;

import java.util.ArrayList;
import java.util.List;

import app.caption.Translation;
import app.util.StringUtils;

/**
 * An item of the contents tree of a contents app; a contents screen shows one item and what is
 * under it.
 */
public class ContentsItem {
    private final String id;
    private final Translation titles = new Translation();
    /**
     * Children keep the order they were added in. getChildren hands out this live list, so changes
     * made through it change the tree.
     */
    private final List<ContentsItem> children = new ArrayList<>();
    private String reference;
    private String layout;

    public ContentsItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The titles by language tag.
     */
    public Translation getTitles() {
        return titles;
    }

    /**
     * The title in the language, or else in the default or any language.
     */
    public String getTitle(String language) {
        return titles.getTextOrDefault(language);
    }

    /**
     * The items shown under this one, in document order.
     */
    public List<ContentsItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void addChild(ContentsItem item) {
        children.add(item);
    }

    /**
     * The reference the item opens, such as "C01|MRK.1"; null for an item that only holds others.
     */
    public String getReference() {
        return reference;
    }

    public boolean hasReference() {
        // An empty reference string counts as no reference, so hasReference can be false while
        // getReference is not null.
        return StringUtils.hasText(reference);
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * The key of the layout mode the reference is shown in, such as "two-pane"; null to keep the
     * current layout.
     */
    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}

/*
 * Holds the parsed contents of an app. Items go in through addItem, which makes the first one the
 * root and indexes every item by id for later lookup. The startup and navigation modes default to
 * showing the contents and to back navigation until a setter changes them. getTitle chooses
 * between an item's own title and a title the caller passes in.
 */
package app.contents;

import java.util.HashMap;
import java.util.Map;

import app.caption.BookOptions;

/**
 * The contents of a contents app, read from the app definition's contents element: the tree of
 * items, what the app opens at start, how the home button goes back, and the contents features.
 */
public class ContentsSettings {
    /**
     * Keyed by item id. Adding a second item with the same id replaces the first one in this map,
     * while root stays the first item ever added.
     */
    private final Map<String, ContentsItem> items = new HashMap<>();
    private final BookOptions features = new BookOptions();
    private ContentsItem root;
    private StartupMode startupMode = StartupMode.SHOW_CONTENTS;
    private NavigationMode navigationMode = NavigationMode.BACK_NAVIGATION;

    /**
     * The first item read, which holds the others; null when the app has no contents.
     */
    public ContentsItem getRoot() {
        return root;
    }

    public void addItem(ContentsItem item) {
        if (root == null) {
            root = item;
        }
        items.put(item.getId(), item);
    }

    /**
     * Null for an unknown id.
     */
    public ContentsItem getItem(String id) {
        return items.get(id);
    }

    public StartupMode getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(StartupMode startupMode) {
        this.startupMode = startupMode;
    }

    public NavigationMode getNavigationMode() {
        return navigationMode;
    }

    public void setNavigationMode(NavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }

    /**
     * The features of type "contents", such as show-text-size-button.
     */
    public BookOptions getFeatures() {
        return features;
    }

    /**
     * The screen title for the item: its own title in the language, or the given title for an
     * item without one (or no item).
     */
    public String getTitle(ContentsItem item, String title, String language) {
        // Example: a null item, or an item whose titles hold no text, gives back the passed title
        // unchanged. Otherwise the item's language lookup decides the title.
        return (item != null && item.getTitles().hasNonEmptyText()) ? item.getTitle(language) : title;
    }
}

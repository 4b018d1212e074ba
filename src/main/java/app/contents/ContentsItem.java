package app.contents;

/**
 * An item of the contents tree of a contents app; a contents screen shows one item and what is
 * under it.
 */
public class ContentsItem {
    private final String id;

    public ContentsItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/*
 * An ordered list of popup menu entries: add(id, iconId, title) wraps the three values in an
 * immutable Item and appends it, so the list order is the order the menu shows them in.
 */
package app.menus;

import java.util.ArrayList;

/**
 * The entries of a popup menu, in order: each with the id given back when it is chosen, its icon
 * and its title.
 */
public class MenuItems extends ArrayList<MenuItems.Item> {

    public void add(int id, int iconId, String title) {
        add(new Item(id, iconId, title));
    }

    public static class Item {
        private final int id;
        private final int iconId;
        private final String title;

        /**
         * Package-private, so code outside the package creates items only through MenuItems.add.
         */
        Item(int id, int iconId, String title) {
            this.id = id;
            this.iconId = iconId;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public int getIconId() {
            return iconId;
        }

        public String getTitle() {
            return title;
        }
    }
}

package app.images;

import app.menu.MenuItemConfig;

import java.util.ArrayList;

/**
 * The links of the drawer menu.
 */
public class ImageSetList extends ArrayList<MenuItemConfig> {
}

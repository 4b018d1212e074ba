package app.menu;

/**
 * A link configured for the drawer menu.
 */
public class MenuItemConfig {
}

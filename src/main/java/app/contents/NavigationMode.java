package app.contents;

/**
 * How the home button of a contents app goes back: UP_NAVIGATION moves up the contents tree.
 */
public enum NavigationMode {
    BACK_NAVIGATION,
    UP_NAVIGATION
}

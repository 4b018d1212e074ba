/*
 * Holds the search's title, fixed at construction and returned unchanged by getTitle.
 */
package app.options;

/**
 * The search the app definition sets up for the library; while it is active its title heads the
 * search screen.
 */
public class SearchConfig {
    private final String title;

    public SearchConfig(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

package app.bible;

import java.util.ArrayList;

/**
 * Lines of information kept for an export, such as the epub information.
 */
public class Preferences extends ArrayList<String> {
}

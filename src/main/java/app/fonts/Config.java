package app.fonts;

import java.util.ArrayList;

/**
 * The fonts of the app.
 */
public class Config extends ArrayList<Font> {
}

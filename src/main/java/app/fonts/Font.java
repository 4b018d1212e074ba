package app.fonts;

/**
 * One font face.
 */
public class Font {
}

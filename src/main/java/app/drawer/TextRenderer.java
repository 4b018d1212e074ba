package app.drawer;

/**
 * Draws the app's texts into pictures (text on images, notifications).
 */
public class TextRenderer {
}

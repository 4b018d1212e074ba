/*
 * Enumerates font flags, of which APP_LEVEL is the only one.
 */
package app.fonts;

public enum FontFlag {
  APP_LEVEL
}

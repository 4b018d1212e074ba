/*
 * Two values that select which kind of line spacing a style setting applies to.
 */
package app.style;

/**
 * Whether a style's line spacing is for single or for several lines.
 */
public enum LineMode {
  SINGLE_LINE,
  MULTI_LINE
}

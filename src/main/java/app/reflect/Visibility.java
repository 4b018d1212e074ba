/*
 * Enumerates the four visibility levels that a callable member's getVisibility reports.
 */
package app.reflect;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}

/*
 * An empty class with no fields or methods.
 */
package app.screens;

public class Position {
}

/*
 * An empty class with no fields or methods.
 */
package app.caption;

public class Stub {
}

/*
 * An empty type with no fields or behaviour.
 */
package app.caption;

public class BundleInfo {
}

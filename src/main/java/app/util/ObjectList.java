/*
 * Untyped ArrayList of objects with no added behavior.
 */
package app.util;

import java.util.ArrayList;

public class ObjectList extends ArrayList<Object> {
}

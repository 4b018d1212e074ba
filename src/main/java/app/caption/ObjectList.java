/*
 * An ArrayList of plain Object that adds no members of its own.
 */
package app.caption;

import java.util.ArrayList;

public class ObjectList extends ArrayList<Object> {

}

/*
 * An ordered list of annotation groups with no behaviour of its own.
 */
package app.caption;

import java.util.ArrayList;

public class AnnotationList extends ArrayList<AnnotationGroup> {
}

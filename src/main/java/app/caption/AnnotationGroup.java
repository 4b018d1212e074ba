/*
 * A named group of annotations, kept in a mutable list that callers fill.
 */
package app.caption;

import app.annotations.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotations shown together at their places in the text, under the group's name.
 */
public class AnnotationGroup {
	private final String name;
	/**
	 * getAnnotations returns this list itself, so adding to the returned list changes the group.
	 */
	private final List<Annotation> annotations = new ArrayList<Annotation>();

	public AnnotationGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Annotation> getAnnotations() {
		return annotations;
	}
}

/*
 * Carries one annotation's kind, verse and reference, plus fields edited later: label, text,
 * colour, date and hook point. Identity, type and verse are fixed at construction. AnnotationList
 * picks annotations out by type and verse, and AnnotationRepository sorts and renders them from
 * these getters.
 */
package app.annotations;

import app.bible.LinkTarget;
import app.util.StringUtils;
import app.video.HookPoint;

import java.util.Date;

/**
 * A bookmark, highlight or note on one verse of a page.
 */
public class Annotation {

	private final String id;
	private final AnnotationType type;
	private final String elementId;
	/**
	 * Left non-final so setReference can replace it; null means no reference, which hasReference
	 * reports.
	 */
	private LinkTarget target;
	private String label = "";
	private String text = "";
	/**
	 * Null until setDate is called; the date sort puts undated annotations last, and
	 * findAnnotation never matches them.
	 */
	private Date date = null;
	private int color = 0;
	private HookPoint hookPoint = HookPoint.AFTER;

	public Annotation(String id, AnnotationType type, String elementId, LinkTarget target) {
		this.id = id;
		this.type = type;
		this.elementId = elementId;
		this.target = target;
	}

	public String getId() {
		return id;
	}

	public AnnotationType getType() {
		return type;
	}

	/**
	 * The verse the annotation is on.
	 */
	public String getElementId() {
		return elementId;
	}

	public LinkTarget getTarget() {
		return target;
	}

	public boolean hasReference() {
		return target != null;
	}

	public void setReference(LinkTarget target) {
		this.target = target;
	}

	public String getLabel() {
		return label;
	}

	public boolean hasLabel() {
		return StringUtils.hasText(label);
	}

	public HookPoint getHookPoint() {
		return hookPoint;
	}

	public String getText() {
		return text;
	}

	public boolean hasText() {
		return StringUtils.hasText(text);
	}

	public void setText(String text) {
		this.text = StringUtils.orEmpty(text);
	}

	/**
	 * The colour of a highlight.
	 */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * When the annotation was last changed; null when not known.
	 */
	public Date getDate() {
		return date;
	}

	public boolean hasDate() {
		return date != null;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}

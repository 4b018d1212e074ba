/*
 * Builds the popup HTML for one annotation: a reference block formatted by its own
 * AnnotationRepository over the library, then the note text when there is any.
 */
package app.annotations;

import android.text.TextUtils;

import app.bible.BibleReader;

/**
 * The popup page of one annotation: its reference and its text.
 */
public class AnnotationHtmlBuilder {

	private final AnnotationRepository repository;

	public AnnotationHtmlBuilder(BibleReader library) {
		this.repository = new AnnotationRepository(library);
	}

	public String build(Annotation annotation) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body class=\"popup\">")
				.append("<div class=\"annotation-reference\">").append(repository.getReference(annotation)).append("</div>");
		if (annotation.hasText()) {
			// The text is HTML-encoded, so markup characters a reader typed show as text rather
			// than shaping the page.
			html.append("<div class=\"annotation-text\">").append(TextUtils.htmlEncode(annotation.getText())).append("</div>");
		}
		return html.append("</body></html>").toString();
	}
}

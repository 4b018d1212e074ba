/*
 * A Term fixed at id 0 and number 0 that can be emptied and filled again.
 */
package app.bible;

/**
 * The introduction of a book, page 0.
 */
public class FrontMatterPage extends Term {

	public FrontMatterPage() {
		super(0, 0);
	}

	/**
	 * Only the items and text are emptied; setText also drops the cached rendering.
	 */
	public void clear() {
		getItems().clear();
		setText("");
	}
}

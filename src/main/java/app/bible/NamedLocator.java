/*
 * Adds a free-form label to a Locator position, null until set.
 */
package app.bible;

public class NamedLocator extends Locator {

	private String label;

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

}

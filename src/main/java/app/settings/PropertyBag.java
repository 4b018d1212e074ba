package app.settings;

import app.caption.TextDirection2;

/**
 * The text settings of a collection or of one book: font, size, direction and numerals.
 */
public class PropertyBag {

	private boolean locked;
	private boolean dirty;
	private TextDirection2 direction;

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public TextDirection2 getDirection() {
		return direction;
	}

	public void setTextDirection(TextDirection2 direction) {
		this.direction = direction;
	}

	/**
	 * True when nothing is set, so the settings of the collection apply.
	 */
	public boolean isEmpty() {
		return direction == null;
	}

	/**
	 * True for right-to-left text, which needs direction marks around separators.
	 */
	public boolean isActive() {
		return (direction != null) && direction.isRightToLeft();
	}

	/**
	 * The text of a number or key as it is shown in this text.
	 */
	public String get(String key) {
		return key;
	}
}

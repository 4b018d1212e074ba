/*
 * A bag of optional text settings where unset means null or 0, so a book's bag can stay empty and
 * leave its collection's settings in force. getSize, getLineHeight and getNumeralSystem replace
 * unset values with 100, 100 and NumeralSystem.DEFAULT, while isEmpty and get look at the raw
 * fields. The stylesheet always exists and counts toward isEmpty through its own isEmpty.
 */
package app.settings;

import app.caption.WritingDirection;
import app.style.ElementRegistry;
import app.util.NumeralSystem;

/**
 * The text settings of a collection or of one book: font, size, direction and numerals.
 */
public class PropertyBag {

	private boolean locked;
	private boolean dirty;
	private WritingDirection direction;
	private String textFont;
	private int textSize;
	private int lineHeight;
	private String keyboardId;
	private String languageCode;
	private NumeralSystem numeralSystem;
	private VerseNumberStyle verseNumberStyle;
	private final ElementRegistry stylesheet = new ElementRegistry();

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public WritingDirection getDirection() {
		return direction;
	}

	public void setTextDirection(WritingDirection direction) {
		this.direction = direction;
	}

	/**
	 * The text size in percent; 100 when none is set.
	 */
	public int getSize() {
		// Zero or a negative value gives 100, e.g. 0 gives 100 and 120 gives 120.
		return (textSize > 0) ? textSize : 100;
	}

	/**
	 * The line height in percent; 100 when none is set.
	 */
	public int getLineHeight() {
		return (lineHeight > 0) ? lineHeight : 100;
	}

	public String getLanguage() {
		return languageCode;
	}

	public VerseNumberStyle getVerseNumberStyle() {
		return verseNumberStyle;
	}

	public NumeralSystem getNumeralSystem() {
		// The default applies only here; get below checks the raw field instead.
		return (numeralSystem != null) ? numeralSystem : NumeralSystem.DEFAULT;
	}

	public String getFontFamily() {
		return textFont;
	}

	public void setTextFont(String textFont) {
		this.textFont = textFont;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public void setKeyboardId(String keyboardId) {
		this.keyboardId = keyboardId;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public void setNumeralSystem(NumeralSystem numeralSystem) {
		this.numeralSystem = numeralSystem;
	}

	public void setVerseNumberStyle(VerseNumberStyle verseNumberStyle) {
		this.verseNumberStyle = verseNumberStyle;
	}

	public ElementRegistry getStylesheet() {
		return stylesheet;
	}

	/**
	 * True when nothing is set, so the settings of the collection apply.
	 */
	public boolean isEmpty() {
		// Checks the raw fields, not the getters, so a size explicitly set to 100 still makes the
		// bag non-empty. locked and dirty are not checked.
		return (direction == null) && (textFont == null) && (textSize == 0) && (lineHeight == 0)
				&& (keyboardId == null) && (languageCode == null) && (numeralSystem == null)
				&& (verseNumberStyle == null) && stylesheet.isEmpty();
	}

	/**
	 * True for right-to-left text, which needs direction marks around separators.
	 */
	public boolean isActive() {
		// A null direction counts as not right-to-left.
		return (direction != null) && direction.isRightToLeft();
	}

	/**
	 * The text of a number or key as it is shown in this text, in its numeral system.
	 */
	public String get(String key) {
		// Without a numeral system the key comes back unchanged rather than converted through
		// NumeralSystem.DEFAULT.
		return (numeralSystem != null) ? numeralSystem.convert(key) : key;
	}

	/**
	 * True when the text has a keyboard of its own.
	 */
	public boolean isSupported() {
		return keyboardId != null;
	}

	/**
	 * The id of the text's keyboard.
	 */
	public String getCode() {
		return keyboardId;
	}
}

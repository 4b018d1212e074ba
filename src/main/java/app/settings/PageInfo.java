/*
 * Per-page data from the app definition: a page number fixed at construction, texts that can be
 * replaced and a list of motions. The text fields start as empty strings rather than null, so a
 * page given none of them reads as empty. Motions accumulate in the order they are added, but
 * getMotion only ever returns the first.
 */
package app.settings;

import app.caption.ColorSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app definition says of one page of a book; it outlives the pages built from the text.
 */
public class PageInfo {

	private final int page;
	private String label = "";
	private String text = "";
	private String caption = "";
	private String altCaption = "";
	private String character = "";
	/**
	 * addMotion keeps appending, so motions after the first are stored but never returned by
	 * getMotion.
	 */
	private final List<ColorSettings> motions = new ArrayList<>();

	public PageInfo(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAltCaption() {
		return altCaption;
	}

	public void setAltCaption(String altCaption) {
		this.altCaption = altCaption;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public void addMotion(ColorSettings motion) {
		motions.add(motion);
	}

	/**
	 * How the page's picture pans and zooms: the first motion given; null when none is.
	 */
	public ColorSettings getMotion() {
		return motions.isEmpty() ? null : motions.get(0);
	}
}

/*
 * Holds what one tab kind needs: its id, its own style rules, its picture collection and its
 * layout. Whether the picture collection is empty decides if the tab shows an image or text. The
 * tab's text comes from a translation lookup keyed by the id.
 */
package app.settings;

import app.caption.Chapter;
import app.lang.LanguageConfig;
import app.style.ElementRegistry;
import app.tabs.BookTabType;
import app.util.LocalizationHelper;

/**
 * One kind of book tab: its styles, its icons and how it lays out its items.
 */
public class TabSettings {

	private final String id;
	/**
	 * Each tab kind gets its own empty rule list, so a change here does not reach other tab kinds.
	 */
	private final ElementRegistry style = new ElementRegistry();
	/**
	 * Starts as a new collection named "tab"; hasImage and getType depend only on whether it holds
	 * anything.
	 */
	private final Chapter chapter = new Chapter("tab");
	/**
	 * LIST is used until setBlockList is called.
	 */
	private BlockList blockList = BlockList.LIST;

	public TabSettings(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ElementRegistry getStyle() {
		return style;
	}

	public Chapter getChapter() {
		return chapter;
	}

	public void setBlockList(BlockList blockList) {
		this.blockList = blockList;
	}

	/**
	 * True when the app definition gives the tab kind an image.
	 */
	public boolean hasImage() {
		// Empty before the definition adds a picture, so a new tab kind counts as text.
		return !chapter.isEmpty();
	}

	/**
	 * A tab kind with an image shows it; the others show their text.
	 */
	public BookTabType getType() {
		return hasImage() ? BookTabType.IMAGE : BookTabType.TEXT;
	}

	/**
	 * The text a tab of this kind shows: the app's text with the tab kind's id as key, in the
	 * language (in the current interface language when there is none); the id when there is no text.
	 */
	public String getText(LanguageConfig language) {
		return (language != null) ? LocalizationHelper.INSTANCE.translate(id, language.getTag()) : LocalizationHelper.INSTANCE.translate(id);
	}
}

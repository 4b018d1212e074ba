/*
 * A list of layout selections plus the default layout mode, which starts as SINGLE_PANE. getLayout
 * searches the list by mode and adds an empty, unavailable selection when none matches, so reading
 * a layout can grow the list. count and canChange consider only the available selections, e.g. two
 * available selections of three give canChange true.
 */
package app.settings;

import app.render.LayoutMode;

import java.util.ArrayList;

/**
 * The layouts of the app, one for each layout mode.
 */
public class DeviceState extends ArrayList<BookSelection> {

	private LayoutMode defaultLayout = LayoutMode.SINGLE_PANE;

	public DeviceState() {
	}

	/**
	 * A copy of the layouts as they are now (see BookSelection's copy).
	 */
	public DeviceState(DeviceState other) {
		// Each selection is copied, so later changes to the original's entries do not reach this
		// copy.
		for (BookSelection selection : other) {
			add(new BookSelection(selection));
		}
		defaultLayout = other.defaultLayout;
	}

	public LayoutMode getDefaultLayout() {
		return defaultLayout;
	}

	public void setDefaultLayout(LayoutMode defaultLayout) {
		this.defaultLayout = defaultLayout;
	}

	/**
	 * The layout of the mode, created (and not offered) when there is none.
	 */
	public BookSelection getLayout(LayoutMode mode) {
		// The first selection with the mode is returned, even if the list holds more than one.
		for (BookSelection selection : this) {
			if (selection.getLayout() == mode) {
				return selection;
			}
		}
		BookSelection selection = new BookSelection(mode);
		add(selection);
		return selection;
	}

	/**
	 * The number of layouts offered.
	 */
	public int count() {
		int count = 0;
		for (BookSelection selection : this) {
			if (selection.isAvailable()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when the reader has more than one layout to choose from.
	 */
	public boolean canChange() {
		return count() > 1;
	}

	/**
	 * The two-pane layout (see getLayout).
	 */
	public BookSelection getTwoPane() {
		return getLayout(LayoutMode.TWO_PANE);
	}
}

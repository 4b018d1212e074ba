package app.settings;

import app.render.LayoutMode;

import java.util.ArrayList;

/**
 * The layouts of the app, one for each layout mode.
 */
public class DeviceState extends ArrayList<BookSelection> {

	private LayoutMode defaultLayout = LayoutMode.SINGLE_PANE;

	public LayoutMode getDefaultLayout() {
		return defaultLayout;
	}

	public void setDefaultLayout(LayoutMode defaultLayout) {
		this.defaultLayout = defaultLayout;
	}

	/**
	 * The layout of the mode, created when there is none.
	 */
	public BookSelection getLayout(LayoutMode mode) {
		for (BookSelection selection : this) {
			if (selection.getLayout() == mode) {
				return selection;
			}
		}
		BookSelection selection = new BookSelection(mode);
		add(selection);
		return selection;
	}
}

/*
 * Names the four corners where a watermark can go and places one inside a picture. Callers turn a
 * stored key into a corner with fromString, then pass it with the sizes and margin to getPosition.
 */
package app.settings;

import android.graphics.Point;

/**
 * The corner of a picture its watermark is put in.
 */
public enum WatermarkPosition {
	TOP_LEFT("top-left"),
	TOP_RIGHT("top-right"),
	BOTTOM_LEFT("bottom-left"),
	BOTTOM_RIGHT("bottom-right");

	private final String key;

	WatermarkPosition(String key) {
		this.key = key;
	}

	/**
	 * The position of the key, such as "top-left"; the bottom right corner for any other.
	 */
	public static WatermarkPosition fromString(String key) {
		for (WatermarkPosition position : values()) {
			// The constant's key is the receiver, so a null key matches nothing and gives
			// BOTTOM_RIGHT.
			if (position.key.equals(key)) {
				return position;
			}
		}
		return BOTTOM_RIGHT;
	}

	/**
	 * Where the watermark's top left corner goes in the picture, the margin (in percent of the
	 * picture's width) from its corner's edges.
	 */
	public static Point getPosition(WatermarkPosition position, int imageWidth, int imageHeight, int width, int height, int marginPercent) {
		// The margin comes from the width alone and is used on both axes. Integer division
		// truncates: 1010 px at 5 % gives 50.
		int margin = imageWidth * marginPercent / 100;
		boolean left = (position == TOP_LEFT) || (position == BOTTOM_LEFT);
		boolean top = (position == TOP_LEFT) || (position == TOP_RIGHT);
		// Example: a 1000×800 picture, a 200×100 mark, a 5 % margin (50) and BOTTOM_RIGHT give x =
		// 1000-200-50 = 750 and y = 800-100-50 = 650. TOP_LEFT gives (50, 50).
		return new Point(left ? margin : imageWidth - width - margin, top ? margin : imageHeight - height - margin);
	}
}

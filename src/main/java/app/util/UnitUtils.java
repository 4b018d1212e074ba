package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Static helpers for screen sizes and colours.
 */
public final class UnitUtils {

  private UnitUtils() {
  }

  public static int getScreenWidth(Activity activity) {
    return getMetrics(activity).widthPixels;
  }

  public static int getScreenHeight(Activity activity) {
    return getMetrics(activity).heightPixels;
  }

  private static DisplayMetrics getMetrics(Activity activity) {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics;
  }

  /**
   * A colour such as "#f0f0f0"; the default when the text is no colour.
   */
  public static int parseColor(String color, int defaultColor) {
    try {
      return Color.parseColor(color);
    } catch (IllegalArgumentException | NullPointerException e) {
      return defaultColor;
    }
  }

  /**
   * The first colour in the light theme, the second in the dark one.
   */
  public static int pickThemeColor(String lightColor, String darkColor) {
    boolean dark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    return parseColor(dark ? darkColor : lightColor, Color.GRAY);
  }

  public static void applyColor(View view, int color) {
    view.setBackgroundColor(color);
  }
}

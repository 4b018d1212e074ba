/*
 * Static helpers for Android display and graphics work: screen sizes and dp conversion, colours
 * parsed from text with fallbacks, tinted and spanned icons and titles, and bitmap editing and
 * saving. The methods share no state. Several build on parseColor, which turns unreadable colour
 * text into a given default instead of throwing. adjustColors returns a new picture, replaceColor
 * changes the one given in place, and the write methods store it as JPEG at a file path or in the
 * shared pictures collection.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for screen sizes and colours.
 */
public final class UnitUtils {

  private UnitUtils() {
  }

  public static int getScreenWidth(Activity activity) {
    return getMetrics(activity).widthPixels;
  }

  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(Activity activity) {
    return getMetrics(activity).heightPixels;
  }

  /**
   * A fresh DisplayMetrics is filled from the window's default display on every call; nothing is
   * cached, so a rotation shows in the next call.
   */
  private static DisplayMetrics getMetrics(Activity activity) {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics;
  }

  /**
   * A colour such as "#f0f0f0"; the default when the text is no colour.
   */
  public static int parseColor(String color, int defaultColor) {
    // Color.parseColor accepts forms like "#f0f0f0", "#80f0f0f0" or a colour name. Null, malformed
    // text and text too short to read all give the default, so "#zz" gives defaultColor.
    try {
      return Color.parseColor(color);
    } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
      return defaultColor;
    }
  }

  public static ColorDrawable parseColorDrawable(String color, int defaultColor) {
    return new ColorDrawable(parseColor(color, defaultColor));
  }

  public static Drawable colorDrawable(String color, int defaultColor) {
    return parseColorDrawable(color, defaultColor);
  }

  /**
   * A menu title led by the icon, at the icon's own size.
   */
  public static CharSequence textWithIcon(Drawable icon, String title) {
    // The two leading spaces give the icon a character to replace (the first) and a gap before the
    // title (the second).
    SpannableString text = new SpannableString("  " + title);
    // ImageSpan draws the drawable at its bounds, so an icon with unset bounds would take no room;
    // the bounds set here stay on the caller's drawable.
    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    text.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return text;
  }

  /**
   * Rounds to the nearest pixel: 3 dp at density 1.75 is 5.25 and gives 5, while the float
   * overload further down keeps 5.25.
   */
  public static int dpToPx(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * An image of the assets, or null when it cannot be read.
   */
  public static Bitmap loadBitmap(AssetManager assets, String path) {
    // The stream is closed on every path; a file that exists but isn't an image also gives null,
    // since decodeStream returns null for it.
    try (InputStream input = assets.open(path)) {
      return BitmapFactory.decodeStream(input);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * A drawable of the resources, tinted in the colour.
   */
  public static Drawable loadDrawable(Context context, int resource, int color) {
    // mutate gives this drawable its own state, so the tint doesn't carry over to other drawables
    // loaded from the same resource.
    Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resource).mutate());
    DrawableCompat.setTint(drawable, color);
    return drawable;
  }

  /**
   * The first colour in the light theme, the second in the dark one.
   */
  public static int pickThemeColor(String lightColor, String darkColor) {
    // Only an explicit night mode counts as dark; follow-system or auto settings take the light
    // colour. Unreadable colour text gives grey.
    boolean dark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    return parseColor(dark ? darkColor : lightColor, Color.GRAY);
  }

  public static void applyColor(View view, int color) {
    view.setBackgroundColor(color);
  }

  public static void setBackground(View view, Drawable background) {
    view.setBackground(background);
  }

  /**
   * The colour the context's theme gives the attribute; the default when it gives none.
   */
  public static int resolveColor(Context context, int attribute, int defaultColor) {
    TypedValue value = new TypedValue();
    // Passing true follows references, so an attribute that points to a colour resource still
    // resolves to its value.
    boolean found = context.getTheme().resolveAttribute(attribute, value, true);
    // An attribute that resolves to a non-colour type, such as a dimension or a string, gives the
    // default just as a missing one does.
    return (found && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) ? value.data : defaultColor;
  }

  /**
   * A menu title in the colour.
   */
  public static CharSequence styleTitle(int color, String title) {
    SpannableString text = new SpannableString(title);
    // The span covers the title from its first character to its last.
    text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return text;
  }

  /**
   * A bar's background that fades from the shadow colour at its top into the background colour.
   */
  public static Drawable createShadow(String backgroundColor, String shadowColor) {
    // The first array entry is drawn at the top, so the shadow sits above the background;
    // unreadable colours fall back to grey and white.
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {parseColor(shadowColor, Color.GRAY), parseColor(backgroundColor, Color.WHITE)});
  }

  /**
   * Gives the pixels of the bitmap whose colour is within the threshold of the searched colour (in
   * each of red, green and blue) the replacing colour, keeping their alpha.
   */
  public static void replaceColor(Bitmap bitmap, int search, int replace, int threshold) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // All pixels are copied out once, row after row with a stride of the width, changed in the
    // array and written back in one call; setPixels needs a mutable bitmap.
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      int pixel = pixels[i];
      // Alpha plays no part in the match, and each channel is checked on its own: searching
      // 0x808080 with threshold 10, the pixel 0x80857F88 differs by 5, 1 and 8, so it matches.
      if (Math.abs(Color.red(pixel) - Color.red(search)) <= threshold && Math.abs(Color.green(pixel) - Color.green(search)) <= threshold
          && Math.abs(Color.blue(pixel) - Color.blue(search)) <= threshold) {
        // The pixel keeps its own alpha byte and takes the rest from the replacing colour: with
        // replace 0xFFFF0000 that pixel becomes 0x80FF0000.
        pixels[i] = (pixel & 0xFF000000) | (replace & 0x00FFFFFF);
      }
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  public static float dpToPx(Context context, float dp) {
    return dp * context.getResources().getDisplayMetrics().density;
  }

  /**
   * A copy of the drawable in the colour.
   */
  public static Drawable tint(Drawable drawable, int color) {
    // mutate separates this drawable's state from others of the same resource, and the tint is
    // then set through the compat wrapper.
    Drawable tinted = DrawableCompat.wrap(drawable.mutate());
    DrawableCompat.setTint(tinted, color);
    return tinted;
  }

  /**
   * A copy of the picture with its contrast, brightness and saturation changed, each from -100
   * to 100 (0 leaves it as it is).
   */
  public static Bitmap adjustColors(Bitmap source, int contrast, int brightness, int saturation) {
    // Contrast scales each channel around mid-grey 128, which the shift keeps in place, and
    // brightness adds up to 255. Contrast 50 and brightness 20 give a scale of 1.5 and a shift of
    // -64 + 51 = -13, so 128 becomes 179 and 0 is clamped to 0.
    float scale = 1 + contrast / 100f;
    float shift = 128 * (1 - scale) + brightness * 255 / 100f;
    ColorMatrix matrix = new ColorMatrix();
    // Saturation 0 gives factor 1 and no change; -100 gives grey and 100 doubles the saturation.
    matrix.setSaturation(1 + saturation / 100f);
    // postConcat applies this matrix after the saturation one, so colours are desaturated before
    // contrast and brightness act.
    matrix.postConcat(new ColorMatrix(new float[] {
        scale, 0, 0, 0, shift,
        0, scale, 0, 0, shift,
        0, 0, scale, 0, shift,
        0, 0, 0, 1, 0}));
    // Drawing through the filtered paint onto a new ARGB_8888 bitmap leaves the source as it was.
    Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    new Canvas(result).drawBitmap(source, 0, 0, paint);
    return result;
  }

  /**
   * Writes the picture as a JPEG of the quality (0 to 100) to the file; false when it cannot.
   */
  public static boolean writeToFile(Bitmap bitmap, String path, int quality) {
    // The file is created or overwritten, and the stream is closed on every path; compress reports
    // its own failure through its return value.
    try (OutputStream out = new FileOutputStream(path)) {
      return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Adds the picture as a JPEG of the quality to the device's pictures, under the display name;
   * its address there, or null when it cannot be written. The file name is only its title.
   */
  public static Uri writeToUri(Context context, Bitmap bitmap, String fileName, int quality, String displayName) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
    values.put(MediaStore.Images.Media.TITLE, fileName);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    ContentResolver resolver = context.getContentResolver();
    // insert returns null when the media store can't add the row, and then nothing is written.
    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (uri != null) {
      // An IOException while opening, writing or closing the stream turns the result into null.
      try (OutputStream out = resolver.openOutputStream(uri)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
      } catch (IOException e) {
        uri = null;
      }
    }
    return uri;
  }
}

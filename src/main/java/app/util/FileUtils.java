/*
 * Builds slash-joined paths and creates, checks and fills files; the asset copy uses the shared
 * copy loop.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths and files on the device.
 */
public class FileUtils {

  /**
   * The two parts with one "/" between them.
   */
  public static String joinPath(String folder, String name) {
    // Only one slash is removed on each side: "a/" and "/b" give "a/b", but "a//" and "b" give
    // "a//b".
    if (folder.endsWith("/")) {
      folder = folder.substring(0, folder.length() - 1);
    }
    return folder + "/" + (name.startsWith("/") ? name.substring(1) : name);
  }

  public static String buildPath(String root, String folder, String name) {
    // For example "root", "books/" and "x.txt" give "root/books/x.txt".
    return joinPath(joinPath(root, folder), name);
  }

  public static boolean exists(String path) {
    return (path != null) && new File(path).exists();
  }

  /**
   * Creates the folder and its parents where missing.
   */
  public static boolean ensureFolder(String path) {
    File folder = new File(path);
    // True when the folder was already there or has now been made.
    return folder.isDirectory() || folder.mkdirs();
  }

  /**
   * Copies a file of the app's assets to the path, making its folder; false when it cannot be read or written.
   */
  public static boolean copyAsset(Context context, String assetName, String path) {
    ensureFolder(new File(path).getParent());
    // Both streams are closed by try-with-resources, whether the copy ends or fails.
    try (InputStream input = context.getAssets().open(assetName);
         OutputStream output = new FileOutputStream(path)) {
      copy(input, output);
      return true;
    } catch (IOException e) {
      Log.e("AB-Files", "Cannot copy asset " + assetName + ": " + e.getMessage());
      return false;
    }
  }

  public static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    // Reads until the stream reports its end. The streams stay open, as the caller owns them.
    while ((count = input.read(buffer)) > 0) {
      output.write(buffer, 0, count);
    }
  }

  /**
   * The path of the file a content address stands for, or null when the provider gives none.
   */
  public static String getPath(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
      // The try block closes the cursor; the path is the DATA column of the first row.
      return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
    }
  }
}

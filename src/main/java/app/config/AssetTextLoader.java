/*
 * Reads text assets through the AssetManager and gives back their whole content, or null on any
 * read failure. loadText chooses between the inherited gzip reader and a plain UTF-8 read.
 * loadLines goes through resolveContent and splits what it gets into lines.
 */
package app.config;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.util.StringUtils;

/**
 * Loads the text resources that ship in the app's assets. A file without an extension is stored
 * compressed and goes through readGzipText.
 */
public class AssetTextLoader extends TextResourceLoader {
  private final AssetManager assets;

  public AssetTextLoader(AssetManager assets) {
    this.assets = assets;
  }

  /**
   * Null when the asset is missing or cannot be read.
   */
  @Override
  public StringBuilder loadText(String filePath, boolean extensionless) {
    // The try-with-resources closes the asset stream on every path. A missing asset throws an
    // IOException here, which ends in null.
    try (InputStream input = assets.open(filePath)) {
      if (extensionless) {
        String text = readGzipText(input);
        return (text != null) ? new StringBuilder(text) : null;
      }
      // Plain assets are gathered in 1024-byte chunks and decoded as UTF-8 only once all bytes are
      // in. A multi-byte character split across two chunks therefore still decodes correctly.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      return new StringBuilder(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public List<String> loadLines(String filePath, boolean extensionless) {
    String text = resolveContent(filePath);
    // Null content stays null rather than becoming an empty list.
    return (text != null) ? StringUtils.splitLines(text) : null;
  }

  @Override
  public String resolveContent(String filePath) {
    return loadTextSafe(filePath);
  }
}

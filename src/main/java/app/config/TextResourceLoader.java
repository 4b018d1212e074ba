/*
 * Loads text resources. Subclasses supply loadText, loadLines and resolveContent, and the shared
 * methods build on them or read straight from files or streams. readFileText and readFileLines
 * read UTF-8 files line by line. readGzipText passes each chunk through BufferCodec.decode,
 * decompresses the gathered bytes and decodes them as UTF-8. On an IOException the stack trace is
 * printed: the file readers return what they gathered so far, and readGzipText returns null.
 */
package app.config;

import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public abstract class TextResourceLoader {
  public TextResourceLoader() {
  }

  public abstract StringBuilder loadText(String filePath, boolean extensionless);

  public abstract List<String> loadLines(String filePath, boolean extensionless);

  public abstract String resolveContent(String filePath);

  /**
   * Returns null when resolveContent finds nothing, rather than an empty list.
   */
  public List<String> loadLinesFor(String filePath) {
    List<String> lines = null;
    String content = this.resolveContent(filePath);
    if (content != null) {
      lines = StringUtils.splitLines(content);
    }

    return lines;
  }

  /**
   * Any dot anywhere counts, so dir.v2/file is not extensionless; a null path gives false.
   */
  public static boolean isExtensionless(String filePath) {
    return filePath != null && !filePath.contains(".");
  }

  /**
   * Each line is followed by a newline, so a final newline appears even when the file lacked one.
   */
  public static StringBuilder readFileText(String filePath) {
    StringBuilder sb = new StringBuilder();

    try {
      FileInputStream fis = new FileInputStream(filePath);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));

      while(true) {
        String receiveString = reader.readLine();
        if (receiveString == null) {
          fis.close();
          break;
        }

        sb.append(receiveString).append("\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return sb;
  }

  /**
   * A null or empty path, or a null result from loadText, gives null.
   */
  protected String loadTextSafe(String filePath) {
    if (StringUtils.hasText(filePath)) {
      StringBuilder content = this.loadText(filePath, isExtensionless(filePath));
      if (content != null) {
        return content.toString();
      }
    }

    return null;
  }

  public static List<String> readFileLines(String filePath) {
    List<String> lines = new ArrayList<>();

    try {
      FileInputStream fis = new FileInputStream(filePath);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));

      while(true) {
        String receiveString = reader.readLine();
        if (receiveString == null) {
          fis.close();
          break;
        }

        lines.add(receiveString);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return lines;
  }

  public static String readGzipText(InputStream inputStream) {
    String content = null;

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // This 1024-byte buffer is reused by both the reading loop and the decompression loop.
      byte[] byteBuff = new byte[1024];

      while(true) {
        int bytesRead = inputStream.read(byteBuff);
        if (bytesRead == -1) {
          break;
        }

        // the stored bytes are decoded in place before they are decompressed
        org.sil.app.lib.common.codec.BufferCodec.decode(byteBuff, bytesRead);
        baos.write(byteBuff, 0, bytesRead);
      }

      inputStream.close();
      // All input is read and decoded before decompression starts, so the whole compressed payload
      // is held in memory.
      byte[] compressed = baos.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
      GZIPInputStream gis = new GZIPInputStream(bais);
      ByteArrayOutputStream decompressed = new ByteArrayOutputStream();

      while(true) {
        int bytesRead = gis.read(byteBuff);
        if (bytesRead == -1) {
          break;
        }

        decompressed.write(byteBuff, 0, bytesRead);
      }

      byte[] writeBuff = decompressed.toByteArray();
      content = new String(writeBuff, "UTF-8");
      gis.close();
      baos.close();
      decompressed.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return content;
  }
}

/*
 * Holds the fixed facts of one download, set at construction, plus a local path that can be set
 * later.
 */
package app.util;

/**
 * A media file to fetch: its URL, the name it is stored under and the index of its media source
 * in the app's list of sources.
 */
public class DownloadItem {
  private final String url;
  private final String fileName;
  private final int sourceIndex;
  private String localPath;

  /**
   * Protected, so items are made in this package or by subclasses.
   */
  protected DownloadItem(String url, String fileName, int sourceIndex) {
    this.url = url;
    this.fileName = fileName;
    this.sourceIndex = sourceIndex;
  }

  public String getUrl() {
    return url;
  }

  public String getFileName() {
    return fileName;
  }

  public int getSourceIndex() {
    return sourceIndex;
  }

  /**
   * An item that already has a URL: the URL may be a time-limited one.
   */
  public boolean needsExpiryCheck() {
    // A null, empty or all-space URL gives false.
    return StringUtils.isNotBlank(url);
  }

  /**
   * Where the file is stored on the device.
   */
  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }
}

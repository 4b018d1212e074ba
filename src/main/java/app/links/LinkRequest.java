/*
 * A DownloadItem built from a Link, passing the parent constructor its URL, a file name from
 * StringUtils.getFileName and the source index.
 */
package app.links;

import app.util.DownloadItem;
import app.util.StringUtils;

/**
 * The video file behind a link, to fetch; it is stored under the last part of its URL.
 */
public class LinkRequest extends DownloadItem {

  public LinkRequest(Link link, int sourceIndex) {
    super(link.getUrl(), StringUtils.getFileName(link.getUrl()), sourceIndex);
  }
}

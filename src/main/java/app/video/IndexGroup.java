/*
 * Holds one video's settings, filled in through setters, and works out from them how the video
 * plays. getUrl prefers the online address over the stored file, getType sorts the video by its
 * addresses and its file, and buildUrl adds play options to an address. Every text field starts
 * empty rather than null. The device file is made on the first request and kept, and the video's
 * placements in the text live in a ChildList that it owns.
 */
package app.video;

import app.caption.Device;

import app.lang.LanguageConfig;
import app.util.StringUtils;

/**
 * One video.
 */
public class IndexGroup {
  private String videoId = "";
  private String source = "";
  private String url = "";
  private String onlineUrl = "";
  private String title = "";
  private String thumbnail = "";
  private int width;
  private int height;
  private int frame;
  private final ChildList childList = new ChildList();
  /**
   * Stays null until getFile is first called.
   */
  private Device file = null;

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setOnlineUrl(String onlineUrl) {
    this.onlineUrl = onlineUrl;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  public String getVideoId() {
    return videoId;
  }

  /**
   * Where the video comes from: a file name or an address.
   */
  public String getSource() {
    return source;
  }

  public String getTitle() {
    return title;
  }

  public boolean hasTitle() {
    return StringUtils.hasText(title);
  }

  public String getThumbnail() {
    return thumbnail;
  }

  /**
   * A video with an address to play it from online.
   */
  public boolean isOnline() {
    // Only onlineUrl decides this; a source address alone doesn't make the video online.
    return StringUtils.hasText(onlineUrl);
  }

  /**
   * A video whose file is kept in the app.
   */
  public boolean isStoredLocally() {
    return StringUtils.hasText(url);
  }

  /**
   * A stored file counts only when there is no online address, because getUrl would pick that
   * address first.
   */
  public boolean isFile() {
    return !isOnline() && isStoredLocally();
  }

  /**
   * The file format, such as "mp4".
   */
  public String getFormat() {
    return StringUtils.getExtension(url);
  }

  /**
   * The name of the video's file.
   */
  public String getFileName() {
    return url;
  }

  /**
   * Where the video is played from: its online address, or else its file.
   */
  public String getUrl() {
    return isOnline() ? onlineUrl : url;
  }

  /**
   * The video's file, as it is looked for on the device.
   */
  public Device getFile() {
    // Made once and named by the file name in url; later calls return the same object, so a path
    // found for it stays available to hasPath and getPath.
    if (file == null) {
      file = new Device();
      file.setAlias(url);
    }
    return file;
  }

  /**
   * True once the video's file was found on the device.
   */
  public boolean hasPath() {
    // False until getFile has been called, since no Device exists before that.
    return (file != null) && file.hasFilePath();
  }

  public String getPath() {
    return hasPath() ? file.getFilePath() : null;
  }

  /**
   * A video with something to play.
   */
  public boolean isActive() {
    // Unlike isOnline and isStoredLocally, a source alone is enough here.
    return StringUtils.hasText(source) || isOnline() || isStoredLocally();
  }

  /**
   * The kind of video, from the service its address names, or from its file.
   */
  public VideoType getType() {
    // Both addresses are searched together in lower case, so a slug may come from either one: an
    // online address containing "Vimeo" gives VIMEO.
    String address = (onlineUrl + " " + source).toLowerCase();
    for (VideoType type : VideoType.values()) {
      // Slugs are tried in enum order and the first one found wins; MP4, OTHER and NONE are left
      // out because the checks below decide them, while "hls" can still match here.
      if ((type != VideoType.OTHER) && (type != VideoType.NONE) && (type != VideoType.MP4) && address.contains(type.getSlug())) {
        return type;
      }
    }
    // Reached only when no slug matched: a source "clip.m3u8" gives HLS_PLAYLIST.
    if (address.contains(".m3u8")) {
      return VideoType.HLS_PLAYLIST;
    }
    // A local file with no online address, or a url whose extension is mp4 in any case, gives MP4.
    if (isFile() || getFormat().equalsIgnoreCase("mp4")) {
      return VideoType.MP4;
    }
    // What is left is OTHER when the video still has something to play, and NONE when it has
    // nothing.
    return isActive() ? VideoType.OTHER : VideoType.NONE;
  }

  /**
   * The address to play a video from, asking for it to start at once where autoplay is set, and
   * in the language where one is given.
   */
  public static String buildUrl(String source, boolean autoplay, LanguageConfig language) {
    StringBuilder url = new StringBuilder(StringUtils.orEmpty(source));
    // The joining character depends on whether the address already has a query.
    String separator = (url.indexOf("?") >= 0) ? "&" : "?";
    if (autoplay) {
      url.append(separator).append("autoplay=1");
      // After one parameter the next must join with "&": source "player?id=3" with autoplay and a
      // language tagged "fr" gives "player?id=3&autoplay=1&lang=fr".
      separator = "&";
    }
    if (language != null) {
      // The tag is appended as it comes, with no URL encoding.
      url.append(separator).append("lang=").append(language.getTag());
    }
    return url.toString();
  }

  /**
   * Where the video is placed in the text.
   */
  public ChildList getChildList() {
    return childList;
  }
}

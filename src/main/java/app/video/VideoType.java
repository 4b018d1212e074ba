/*
 * Lists the kinds of video source, each with a lowercase slug; IndexGroup.getType matches most of
 * these slugs against a video's addresses, in declaration order.
 */
package app.video;

/**
 * Where a video comes from.
 */
public enum VideoType {
  MP4("mp4"),
  YOUTUBE("youtube"),
  VIMEO("vimeo"),
  DAILY_MOTION("dailymotion"),
  HLS_PLAYLIST("hls"),
  GOSPEL_FILM("gospel-film"),
  OTHER("other"),
  JESUS("jesus"),
  NONE("none");

  private final String slug;

  VideoType(String slug) {
    this.slug = slug;
  }

  public String getSlug() {
    return slug;
  }
}

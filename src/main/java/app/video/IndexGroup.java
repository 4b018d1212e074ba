package app.video;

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

  /**
   * Where the video is placed in the text.
   */
  public ChildList getChildList() {
    return childList;
  }
}

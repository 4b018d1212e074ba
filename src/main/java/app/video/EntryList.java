/*
 * Holds the videos in the order they were added. findVideo returns the first one with an equal id,
 * or null; createVideo appends a blank video for the caller to fill.
 */
package app.video;

import java.util.ArrayList;

/**
 * The videos of the app.
 */
public class EntryList extends ArrayList<IndexGroup> {

  public boolean isEnabled() {
    return !isEmpty();
  }

  public IndexGroup findVideo(String videoId) {
    for (IndexGroup video : this) {
      if (video.getVideoId().equals(videoId)) {
        return video;
      }
    }
    return null;
  }

  public IndexGroup createVideo() {
    IndexGroup video = new IndexGroup();
    add(video);
    return video;
  }
}

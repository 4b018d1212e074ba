package app.video;

import java.util.ArrayList;

/**
 * The videos of the app.
 */
public class EntryList extends ArrayList<IndexGroup> {

  public IndexGroup createVideo() {
    IndexGroup video = new IndexGroup();
    add(video);
    return video;
  }
}

package app.video;

/**
 * One video.
 */
public class IndexGroup {
}

package app.video;

/**
 * Where a video or illustration is hooked into the text.
 */
public class IndexTerm {
}

package app.caption;

/**
 * The audio file options of the whole library.
 */
public class JobQueue extends ExtraDataMap {
}

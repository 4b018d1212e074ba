package app.events;

/**
 * Something that happened in the app, queued to be handled in turn.
 */
public class Event {
}

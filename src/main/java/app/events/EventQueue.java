package app.events;

import java.util.ArrayDeque;

/**
 * Events waiting to be handled, oldest first.
 */
public class EventQueue extends ArrayDeque<Event> {
}

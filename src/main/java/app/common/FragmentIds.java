/*
 * Hands out process-wide ids counting up from 1.
 */
package app.common;

/**
 * Gives each fragment that asks an id of its own.
 */
public final class FragmentIds {
    private static int lastId = 0;

    private FragmentIds() {
    }

    /**
     * Synchronized, so callers on different threads always get distinct ids.
     */
    public static synchronized int nextId() {
        return ++lastId;
    }
}

/*
 * Keeps the library's reading history across runs as one preference string of references separated
 * by newlines. The saved places are merged into the in-memory history only once, on the first
 * getHistory call. save writes back the whole history, both the kept places and the new ones.
 */
package app.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleReader;
import app.bible.History;
import app.bible.LinkTarget;
import app.history.HistoryItem;

/**
 * The reader's own data kept between runs: the places read (the library's history), kept in the
 * app's preferences one reference a line, oldest first.
 */
public class UserData {

    private final SharedPreferences store;
    private final BibleReader library;
    /**
     * Set before the merge so the kept places are added only once for each UserData.
     */
    private boolean loaded;

    public UserData(Context context, BibleReader library) {
        this.library = library;
        this.store = context.getSharedPreferences(library.getAppState().getAppId() + "-user-data", Context.MODE_PRIVATE);
    }

    /**
     * The library's history; on first use the places kept from earlier runs go before those read
     * since the start.
     */
    public History getHistory() {
        History history = library.getHistory();
        if (!loaded) {
            loaded = true;
            List<HistoryItem> kept = new ArrayList<>();
            // An empty or missing preference splits into one empty string, and blank lines are
            // skipped, so no empty reference is ever made.
            for (String ref : store.getString("history", "").split("\n")) {
                if (!ref.isEmpty()) {
                    kept.add(new HistoryItem(new LinkTarget(ref)));
                }
            }
            history.addAll(0, kept);
        }
        return history;
    }

    public void clearHistory() {
        getHistory().clear();
        save();
    }

    public void save() {
        StringBuilder refs = new StringBuilder();
        // Going through getHistory merges the kept places first, so a save before any read still
        // writes them back instead of overwriting them with only this run's places.
        for (HistoryItem item : getHistory()) {
            refs.append(item.getTarget().getRef()).append('\n');
        }
        // apply writes in the background. The trailing newline is dropped by the split when
        // loading.
        store.edit().putString("history", refs.toString()).apply();
    }
}

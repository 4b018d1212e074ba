/*
 * Calls from a page's scripts arrive on a thread of the web view, not the main thread. So each
 * method of Bridge posts its work to the activity's main thread with runOnUiThread before it
 * touches the fragment. Only methods marked @JavascriptInterface can be called from the page.
 * Positions arrive as strings and go to the fragment unchanged.
 */
package org.sil.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.fragments.ChapterFragment;

/**
 * Makes the object a page's scripts call (as JsInterface, or as ParentProxy in the Bloom player):
 * it hands each call to the fragment that shows the page, on the main thread.
 */
public class ReaderJsInterfaceBuilder {

    /**
     * Returns Object because callers only hand it to the web view. Each call makes a new Bridge
     * tied to one activity and one fragment.
     */
    public Object build(Activity activity, ChapterFragment fragment) {
        return new Bridge(activity, fragment);
    }

    public static class Bridge {
        private final Activity activity;
        private final ChapterFragment fragment;

        Bridge(Activity activity, ChapterFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(final String id, final String yTop, final String yBottom) {
            // The id and both y values are passed on as the page sent them.
            activity.runOnUiThread(() -> fragment.addSectionHeadingPosition(id, yTop, yBottom));
        }

        @JavascriptInterface
        public void addVersePosition(final String id, final String yTop, final String yBottom) {
            activity.runOnUiThread(() -> fragment.addVersePosition(id, yTop, yBottom));
        }

        /**
         * All the places at once: a JSON list of {id, top, bottom}.
         */
        @JavascriptInterface
        public void addVersePositions(final String json) {
            // The whole list is handled in one runnable, so all the positions are added and the
            // finish is reported with nothing else run on the main thread in between.
            activity.runOnUiThread(() -> {
                try {
                    JSONArray items = new JSONArray(json);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        fragment.addVersePosition(item.getString("id"), item.getString("top"), item.getString("bottom"));
                    }
                } catch (JSONException e) {
                    // A malformed list or a missing key stops reading at that item. Positions
                    // already added stay added.
                    fragment.logDebug("Verse positions not read: " + e.getMessage());
                }
                // Outside the try, so the fragment is told the update is finished even when the
                // JSON could not be read.
                fragment.finishedUpdatingVersePositions();
            });
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            activity.runOnUiThread(fragment::finishedUpdatingVersePositions);
        }

        @JavascriptInterface
        public void scrollToYPos(final String yTop, final String yBottom) {
            activity.runOnUiThread(() -> fragment.scrollToYPos(yTop, yBottom));
        }

        @JavascriptInterface
        public void retrievedSelectedText(String text, int requestCode) {
            // requestCode is handed back unchanged with the selected text.
            activity.runOnUiThread(() -> fragment.retrievedSelectedText(text, requestCode));
        }

        /**
         * A message of the Bloom player.
         */
        @JavascriptInterface
        public void receiveMessage(String json) {
            // The message text goes to the fragment unparsed.
            activity.runOnUiThread(() -> fragment.receiveBloomMessage(json));
        }
    }
}

/*
 * Persists each page's annotations as a JSON array string in a preferences file of their own, one
 * entry per page, keyed by a reference built from collection name, book id and page number. The
 * page-based changes (save, addAnnotations, removeAnnotations, the four-argument delete) edit the
 * page's live list first and then write that whole list back through write. load works the other
 * way, replacing the live list from storage. The id-based delete edits the stored list directly
 * and then, if the page can be found in the library, its live list too. read and toJson are the
 * two halves of one format, so a field added to one belongs in the other.
 */
package app.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationType;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;

/**
 * Keeps the annotations of each page in the app's preferences, one JSON list per page.
 */
public class AnnotationController {

    private final SharedPreferences store;
    private final BibleReader library;

    public AnnotationController(Context context, BibleReader library) {
        this.library = library;
        // The file name carries the app id, so each app built from this code keeps its own
        // annotations; MODE_PRIVATE limits the file to this app.
        this.store = context.getSharedPreferences(library.getAppState().getAppId() + "-annotations", Context.MODE_PRIVATE);
    }

    private static String keyOf(Bible bible, Book book, Term page) {
        // The same three values always give the same key, so load and write of one page meet on
        // one entry.
        return new LinkTarget(bible.getName(), book.getBookId(), page.getNumber()).getRef();
    }

    /**
     * The stored annotations of every page.
     */
    public AnnotationList getAnnotations() {
        AnnotationList annotations = new AnnotationList();
        // Every entry of this file is one page's list, so reading them in turn gathers all
        // annotations of all pages; a list that fails to parse adds only the items read before the
        // failure.
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            read(String.valueOf(entry.getValue()), annotations);
        }
        return annotations;
    }

    /**
     * Deletes the annotation from its page, whether the page is loaded or not.
     */
    public void delete(Annotation annotation) {
        LinkTarget target = annotation.getTarget();
        // Rebuilt from the target's collection, book and chapter the way keyOf builds it, so the
        // stored list of a page that is not loaded can still be edited; a page with no entry reads
        // as an empty list.
        String key = new LinkTarget(target.getCollectionId(), target.getBookCode(), target.getChapter()).getRef();
        AnnotationList stored = new AnnotationList();
        read(store.getString(key, "[]"), stored);
        // Matching is by id rather than equals, so an annotation object made elsewhere with the
        // same id still removes the stored one.
        stored.removeIf(item -> item.getId().equals(annotation.getId()));
        store.edit().putString(key, toJson(stored)).apply();
        Bible bible = library.findBook(target.getCollectionId());
        Book book = (bible != null) ? bible.findBook(target.getBookCode()) : null;
        Term page = (book != null) ? book.findPage(target.getChapter()) : null;
        if (page != null) {
            page.getAnnotations().removeIf(item -> item.getId().equals(annotation.getId()));
            page.refresh();
        }
    }

    public void save(Bible bible, Book book, Term page, Annotation annotation) {
        // The contains check keeps an annotation already on the page from appearing twice; either
        // way the whole list is written again, so changes to an existing annotation are saved too.
        if (!page.getAnnotations().contains(annotation)) {
            page.getAnnotations().add(annotation);
        }
        write(bible, book, page);
    }

    public void addAnnotations(Bible bible, Book book, Term page, AnnotationList annotations) {
        for (Annotation annotation : annotations) {
            if (!page.getAnnotations().contains(annotation)) {
                page.getAnnotations().add(annotation);
            }
        }
        write(bible, book, page);
    }

    public void removeAnnotations(Bible bible, Book book, Term page, AnnotationList annotations) {
        // Removes by equals from the live list, then overwrites the stored list with what remains.
        page.getAnnotations().removeAll(annotations);
        write(bible, book, page);
    }

    public void delete(Bible bible, Book book, Term page, Annotation annotation) {
        page.getAnnotations().remove(annotation);
        write(bible, book, page);
    }

    /**
     * Puts the stored annotations of the page in its list.
     */
    public void load(Bible bible, Book book, Term page) {
        AnnotationList annotations = page.getAnnotations();
        // Clearing first makes the live list an exact copy of storage; without it a second load
        // would duplicate every annotation.
        annotations.clear();
        read(store.getString(keyOf(bible, book, page), "[]"), annotations);
        page.refresh();
    }

    private static void read(String json, AnnotationList annotations) {
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A missing id, type, element or target makes getString throw and ends the read;
                // text and color are optional and fall back to an empty string and 0.
                Annotation annotation = new Annotation(item.getString("id"), AnnotationType.valueOf(item.getString("type")),
                        item.getString("element"), new LinkTarget(item.getString("target")));
                annotation.setText(item.optString("text"));
                annotation.setColor(item.optInt("color"));
                // A date is written only when the annotation has one, so its absence leaves the
                // date unset rather than at 0.
                if (item.has("date")) {
                    annotation.setDate(new Date(item.getLong("date")));
                }
                annotations.add(annotation);
            }
        } catch (JSONException e) {
            // a page whose stored list cannot be read keeps what was read of it
        }
    }

    private void write(Bible bible, Book book, Term page) {
        store.edit().putString(keyOf(bible, book, page), toJson(page.getAnnotations())).apply();
    }

    private static String toJson(AnnotationList annotations) {
        JSONArray items = new JSONArray();
        try {
            for (Annotation annotation : annotations) {
                JSONObject item = new JSONObject();
                item.put("id", annotation.getId());
                item.put("type", annotation.getType().name());
                item.put("element", annotation.getElementId());
                item.put("target", annotation.getTarget().getRef());
                item.put("text", annotation.getText());
                item.put("color", annotation.getColor());
                if (annotation.hasDate()) {
                    item.put("date", annotation.getDate().getTime());
                }
                items.put(item);
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so a failing item aborts the whole write instead of storing part
            // of the list.
            throw new IllegalStateException(e);
        }
        return items.toString();
    }

    /**
     * Each change is written as it is made, in the background; this waits until they are all on
     * the device's storage.
     */
    public void save() {
        store.edit().commit();
    }
}

/*
 * Checks list and picture rules that need no screen, using the application's library. Annotation
 * lists are filtered by type and sorted by date, and the song list is split into sections.
 * Watermarks are placed in a corner, a one-pixel blur averages neighbours, and a text style counts
 * as adjusted once blurred.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationRepository;
import app.annotations.AnnotationType;
import app.annotations.SortOrder;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.ParsedEntryList;
import app.caption.TextStyle;
import app.reader.ReaderApp;
import app.settings.WatermarkPosition;
import app.songs.AnnotationSortAdapter;
import app.songs.SongListAdapter;
import app.util.BlurTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderListRulesTest {

    /**
     * The application and its library are shared by every helper below; each test gets fresh ones
     * from Robolectric.
     */
    private final ReaderApp host = (ReaderApp) RuntimeEnvironment.getApplication();
    private final BibleReader reader = host.getBibleReader();

    private Annotation note(String ref, Long time) {
        // Each note's id and its target are the reference string itself, so ids double as
        // references in the assertions.
        Annotation note = new Annotation(ref, AnnotationType.NOTE, "1", new LinkTarget(ref));
        note.setText("On " + ref);
        // A null time leaves the note undated, which is what sends it to the end of a date-sorted
        // list.
        note.setDate(time == null ? null : new Date(time));
        return note;
    }

    @Test
    public void undatedAnnotationsComeLastAndOnlyTheAskedTypeIsListed() {
        AnnotationList all = new AnnotationList();
        all.add(note("C01|JUD.1.1", null));
        all.add(note("C01|MRK.1.1", 1000L));
        all.add(note("C01|MRK.2.1", 2000L));
        all.add(new Annotation("b", AnnotationType.BOOKMARK, "1", new LinkTarget("C01|MRK.1.1")));
        AnnotationRepository repository = new AnnotationRepository(reader);
        // Filtering by note type drops the bookmark. The dated notes come newest first, 2000
        // before 1000, and the undated Jude note last.
        AnnotationList notes = repository.filter(all, AnnotationType.NOTE, SortOrder.DATE_MODIFIED);
        assertEquals(List.of("C01|MRK.2.1", "C01|MRK.1.1", "C01|JUD.1.1"), List.of(notes.get(0).getId(), notes.get(1).getId(), notes.get(2).getId()));
        // the date only when asked for and known
        assertEquals("Mark 2:1\n1970-01-01 00:00\nOn C01|MRK.2.1", repository.getShareText(notes.get(0), true));
        // The Jude note has no date, so its text line is just the reference, a tab, and the text,
        // even with dates asked for.
        assertEquals("Jude 1:1\tOn C01|JUD.1.1", repository.toTextLines(notes, true).get(2));
        // highlights sort by colour too, bookmarks and notes by reference or date
        assertEquals(3, new AnnotationSortAdapter(host, reader, 61).getCount());
        assertEquals(2, new AnnotationSortAdapter(host, reader, 62).getCount());
        assertEquals(SortOrder.COLOR, new AnnotationSortAdapter(host, reader, 61).toSortMode(2));
    }

    @Test
    public void songSectionsStartAtEachTenthSongOfLongListsByNumber() {
        Book songs = reader.findBook("C01").findBook("SNG");
        ParsedEntryList list = new ParsedEntryList();
        list.parseLines(List.of("1\tA", "2\tB", "3\tC", "10\tD"));
        // Four songs numbered up to 10 are too few for sections.
        assertEquals(0, new SongListAdapter(host, reader, songs, list, app.bible.SortOrder.BY_SONG_NUMBER).getSections().length);
        // The second parse adds to the list already parsed, giving seven songs, 1 to 21.
        list.parseLines(List.of("11\tE", "20\tF", "21\tG"));
        SongListAdapter adapter = new SongListAdapter(host, reader, songs, list, app.bible.SortOrder.BY_SONG_NUMBER);
        // Sections are named by their starting number, 10 and 20, so the songs below 10 belong to
        // no section of their own.
        assertEquals(List.of("10", "20"), List.of(adapter.getSections()));
        // a section's first song still counts in the section before it
        assertEquals(0, adapter.getSectionForPosition(5));
        assertEquals(1, adapter.getSectionForPosition(6));
        assertEquals(5, adapter.getPositionForSection(7));
        // Sections exist only when the list is sorted by number; sorted by title, it has none.
        assertEquals(0, new SongListAdapter(host, reader, songs, list, app.bible.SortOrder.BY_SONG_TITLE).getSections().length);
    }

    @Test
    public void watermarkGoesInItsCornerAndBlurAveragesNeighbours() {
        // Both corners sit 10 pixels from the edges for a 40 by 20 mark on 200 by 100: 200 − 40 −
        // 10 = 150 and 100 − 20 − 10 = 70. An unknown name therefore lands in the bottom-right
        // corner.
        assertEquals(new Point(10, 10), WatermarkPosition.getPosition(WatermarkPosition.fromString("top-left"), 200, 100, 40, 20, 5));
        assertEquals(new Point(150, 70), WatermarkPosition.getPosition(WatermarkPosition.fromString("other"), 200, 100, 40, 20, 5));

        Bitmap line = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        line.setPixels(new int[] {Color.BLACK, Color.WHITE, Color.BLACK}, 0, 3, 0, 0, 3, 1);
        // With radius 1, the edge pixel averages itself and its one neighbour: (0 + 255) / 2 =
        // 127. The middle pixel averages all three: 255 / 3 = 85.
        Bitmap blurred = new BlurTransformation(1).transform(host, BitmapResource.obtain(line, new BitmapPoolAdapter()), 3, 1).get();
        assertEquals(Color.rgb(127, 127, 127), blurred.getPixel(0, 0));
        assertEquals(Color.rgb(85, 85, 85), blurred.getPixel(1, 0));

        TextStyle style = new TextStyle();
        assertFalse(style.isImageAdjusted());
        style.setBlur(1);
        assertTrue(style.isImageAdjusted());
    }
}

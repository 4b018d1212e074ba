/*
 * List adapter that shows songs as number and title rows and gives sections for fast scrolling.
 * The constructor resolves the owning collection through the reader and builds the section tables
 * once. Sections are built only when the list is sorted by song number and has more than four
 * songs. getView styles a new row from app settings and caches its views in a holder, then fills
 * both texts from the entry.
 */
package app.songs;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.ParsedEntryList;
import app.bible.SearchEntry;
import app.bible.SortOrder;
import app.drawer.SettingsStore;
import app.reader.R;
import app.render.HtmlRenderer;
import app.settings.AppSettings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.style.FontSettings;

import app.util.UnitUtils;

import java.util.ArrayList;

public class SongListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Stored as the row's tag so recycled rows skip the view lookups and styling.
     */
    protected class ViewHolder {
        TextView number;
        TextView title;
    }

    private Context context;
    private BibleReader source;
    private Book book;
    private Bible collection;
    private LayoutInflater inflater;
    private ParsedEntryList songs;
    private SortOrder sortMode;
    /**
     * Width of the number column. It starts at 0 and is only read when a row is first created, so
     * set it before rows are built.
     */
    private int itemWidth;
    private ArrayList<Integer> sectionPositions;
    private ArrayList<String> sectionLabels;

    // Constructors/initialization

    public SongListAdapter(Context context, BibleReader source, Book book, ParsedEntryList songs, SortOrder sortMode) {
        this.context = context;
        this.source = source;
        this.book = book;
        // Looked up once here; used to format the number when an entry has no text of its own.
        this.collection = source.findBookOf(book);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.songs = songs;
        this.sortMode = sortMode;
        sectionPositions = new ArrayList<>();
        sectionLabels = new ArrayList<>();
        buildSections();
    }

    private SettingsStore textRenderer() {
        return SettingsStore.INSTANCE;
    }

    // Internal operations

    private void buildSections() {
        // Skip section header generation for small lists.
        sectionPositions.clear();
        sectionLabels.clear();
        // Lists of four or fewer songs, and every other sort mode, get no sections, leaving both
        // tables empty.
        if (songs.size() > 4) {
            switch (sortMode) {
                case BY_SONG_NUMBER:
                    // section headers for every song number divisible by 10
                    for (int pos = 0; pos < songs.size(); pos++) {
                        int number = songs.get(pos).getPage();
                        // For pages 1 to 25 this adds sections at the rows of pages 10 and 20,
                        // labelled "10" and "20"; page 0 would also start a section.
                        if (number % 10 == 0) {
                            sectionPositions.add(pos);
                            sectionLabels.add(Integer.toString(number));
                        }
                    }
                    break;
            }
        }
    }

    // Public methods

    public BibleReader getSource() {
        return source;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    // Inherited methods

    @Override
    public int getCount() {
        return songs != null ? songs.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // An out-of-range position or null list returns null instead of throwing.
        return (songs != null && pos >= 0 && pos < getCount() ? songs.get(pos) : null);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getPositionForSection(int section) {
        // position of the section's first song (the last section when out of range)
        int pos = 0;
        if (this.sectionPositions.size() > 0) {
            // With section starts [3, 13], section 0 gives 3 and section 5 gives 13, the last one;
            // with no sections the result is 0.
            pos = (section < sectionPositions.size() ? sectionPositions.get(section) : sectionPositions.get(sectionPositions.size() - 1));
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        // last section whose first song lies before the given position
        int section = 0;
        if (sectionPositions.size() > 0) {
            for (int ii = 0; ii < sectionPositions.size(); ii++) {
                int pos = sectionPositions.get(ii);
                // The comparison is strict. With section starts [3, 13], position 13 gives section
                // 0, position 14 gives 1, and positions up to 3 give 0.
                if (pos < position) {
                    section = ii;
                }
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        return sectionLabels.toArray();
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) { // create row
            view = inflater.inflate(R.layout.song_list_item, parent, false);
            holder = new ViewHolder();
            AppSettings settings = getSource().getAppSettings();
            // format style for the song number
            holder.number = view.findViewById(R.id.song_number);
            // The number column is itemWidth pixels wide and wraps its height, with 16dp margins
            // converted to pixels on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = UnitUtils.dpToPx(context, 16);
            params.setMargins(margin, 0, margin, 0);
            holder.number.setLayoutParams(params);
            holder.number.setMaxLines(1);
            FontSettings eNumber = settings.createTextStyle("ui.song.number");
            textRenderer().applyFont(getSource(), holder.number, eNumber, parent.getContext());
            // format style for the song title
            holder.title = view.findViewById(R.id.song_title);
            FontSettings eTitle = settings.createTextStyle("ui.song.title");
            textRenderer().applyFont(getSource(), holder.title, eTitle, parent.getContext());
            // apply line border color
            View divider = view.findViewById(R.id.song_border);
            // Color.LTGRAY is passed as the default when the border setting is read.
            divider.setBackgroundColor(UnitUtils.parseColor(settings.getTextFromSource("ui.song.border", "background-color"), Color.LTGRAY));
            view.setTag(holder);
        } else { // re-use row
            holder = (ViewHolder) view.getTag();
        }
        SearchEntry entry = songs.get(index);
        // A null entry leaves a recycled row's previous texts in place.
        if (entry != null) {
            // The entry's own text wins. Otherwise the number is formatted from the collection,
            // book and page.
            String number = (entry.hasText() ? entry.getText()
                    : HtmlRenderer.formatIndexed(collection, book, entry.getPage()));
            holder.number.setText(number);
            String title = HtmlRenderer.tildeToSpace(entry.getContext());
            holder.title.setText(title);
        }
        return view;
    }

}

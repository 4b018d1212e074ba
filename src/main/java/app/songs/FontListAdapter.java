/*
 * Lists the fonts from the library's app state as rows drawn in their own typeface. The selected
 * name is coloured differently and the list scrolls to it. A click selects the font, which redraws
 * every row and scrolls, and then notifies the listener with the name. setSelectedFont can also be
 * called from outside to show an existing choice.
 */
package app.songs;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.BibleReader;
import app.drawer.SettingsStore;
import app.fonts.Font;
import app.util.UnitUtils;

import java.util.List;

/**
 * The app's fonts to draw a text in, each name shown in its font; the chosen one in the
 * highlight colour.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.Holder> {
    private final RecyclerView listView;
    private final FragmentActivity activity;
    private final BibleReader library;
    private final List<Font> fonts;
    private int textColor;
    private int highlightColor;
    private String selectedFont;
    private OnFontSelectedListener listener;

    public FontListAdapter(RecyclerView listView, FragmentActivity activity, BibleReader library) {
        this.listView = listView;
        this.activity = activity;
        this.library = library;
        // The list is read once here, so fonts added to the state later show only if the same list
        // object is changed and the adapter is notified.
        this.fonts = library.getAppState().getFontSettings();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the font and scrolls the list to it.
     */
    public void setSelectedFont(String name) {
        selectedFont = name;
        // Redraws all rows, because the previous selection's position is not kept.
        notifyDataSetChanged();
        // The loop does not stop at a match, so with duplicate names the list scrolls to the last.
        // A name not in the list causes no scroll.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getName().equals(name)) {
                listView.scrollToPosition(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = UnitUtils.dpToPx(activity, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        String name = fonts.get(position).getName();
        view.setText(name);
        // The typeface is loaded on every bind, so each row shows its own font.
        view.setTypeface(SettingsStore.INSTANCE.loadFont(activity, library, name).getTypeface());
        // Both colours are set each time because rows are recycled. Until setTextColor and
        // setHighlightColor are called, both are 0.
        view.setTextColor(name.equals(selectedFont) ? highlightColor : textColor);
        view.setOnClickListener(clicked -> {
            // Selection is updated before the listener runs, so the listener sees the list already
            // redrawn.
            setSelectedFont(name);
            if (listener != null) {
                listener.onFontSelected(clicked, name);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    public interface OnFontSelectedListener {
        void onFontSelected(View view, String fontName);
    }
}

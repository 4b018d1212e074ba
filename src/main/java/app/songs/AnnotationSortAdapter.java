/*
 * Spinner adapter whose labels are fixed at construction from the fragment id and localized
 * through LocalizationHelper. toSortMode turns a selected position back into a SortOrder, relying
 * on the label order chosen in sortOptions. getView inflates the row and applies the shared menu
 * font from SettingsStore each time it is called.
 */
package app.songs;

import app.bible.BibleReader;
import app.drawer.SettingsStore;
import app.reader.R;

import app.util.LocalizationHelper;

import app.annotations.SortOrder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter for annotation sort options. Which options appear depends on the fragment id
 * passed in.
 */
public class AnnotationSortAdapter extends ArrayAdapter<String> {
    private Context context;
    private BibleReader source;

    public AnnotationSortAdapter(Context context, BibleReader source, int fragmentId) {
        // The superclass needs the item array before the fields are set, so the labels come from
        // the static helpers.
        super(context, R.layout.sort_spinner_item, sortOptions(fragmentId));
        this.context = context;
        this.source = source;
    }

    private SettingsStore textRenderer() {
        return SettingsStore.INSTANCE;
    }

    /**
     * Fragment 61 gives three options, 60 and 62 give two, and any other fragment gives an empty list.
     */
    private static String[] sortOptions(int fragmentId) {
        String[] items;
        switch (fragmentId) {
            case 61:
                String reference = localize("Annotation_Sort_Order_Reference");
                String date = localize("Annotation_Sort_Order_Date");
                String color = localize("Annotation_Sort_Order_Color");
                items = new String[]{reference, date, color};
                break;
            case 60:
            case 62:
                // reference and date were declared in the case above and share the switch scope,
                // so they are assigned here rather than redeclared.
                reference = localize("Annotation_Sort_Order_Reference");
                date = localize("Annotation_Sort_Order_Date");
                items = new String[]{reference, date};
                break;
            default:
                items = new String[0];
                break;
        }
        return (items);
    }

    private static String localize(String text) {
        return (LocalizationHelper.INSTANCE.translate(text));
    }

    /**
     * Positions follow the label order: 0 reference, 1 date, 2 color. Any other position gives
     * REFERENCE. Fragments 60 and 62 only offer positions 0 and 1.
     */
    public SortOrder toSortMode(int position) {
        return switch (position) {
            case 1 -> SortOrder.DATE_MODIFIED;
            case 2 -> SortOrder.COLOR;
            default -> SortOrder.REFERENCE;
        };
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException on the first new row.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.sort_spinner_item, parent, false);
        }
        TextView v = view.findViewById(R.id.sort_spinner_text);
        // The font is loaded and applied on every call, recycled rows included.
        Typeface typeface = textRenderer().loadFont(source, "ui.menu", context);
        textRenderer().applyTypeface(source, v, "ui.menu", typeface);
        v.setText(getItem(pos));
        return (view);
    }
}

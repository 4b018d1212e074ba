/*
 * A simple list adapter whose rows are the translated option titles of the library's "audio-speed"
 * setting, collected once when the adapter is built.
 */
package app.songs;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleReader;
import app.settings.SettingItem;
import app.util.LocalizationHelper;

/**
 * The audio speeds the library's "audio-speed" setting offers, as the reader reads them; none when
 * the library has no such setting.
 */
public class AudioSpeedAdapter extends ArrayAdapter<String> {

    public AudioSpeedAdapter(Context context, BibleReader library) {
        super(context, android.R.layout.simple_list_item_1, speedTitles(library));
    }

    private static List<String> speedTitles(BibleReader library) {
        List<String> titles = new ArrayList<>();
        // Every entry keyed "audio-speed" adds its titles in order, so two such entries would list
        // both sets. Example: titles "0.5x" and "1x" give two rows after translation.
        for (SettingItem item : library.getSettings()) {
            if ("audio-speed".equals(item.getKey())) {
                for (String title : item.getOptionTitles()) {
                    titles.add(LocalizationHelper.INSTANCE.translate(title));
                }
            }
        }
        return titles;
    }
}

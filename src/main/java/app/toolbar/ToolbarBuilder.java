/*
 * Builds and shows the reader toolbar's popups on top of the popup handling of its base class,
 * plus a selector fragment added over the activity's content. Popups and the selector share one
 * dismiss path, so opening any of them first closes whatever was open. Choices made in them, such
 * as reference links, slider moves and theme buttons, go straight to the activity as Listener. The
 * fragment manager must be set before isShowing, dismiss or a selector is used.
 */
package app.toolbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.function.IntConsumer;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.LinkIndex;
import app.common.ReferenceListener;
import app.index.IndexField;
import app.palette.EntryList;
import app.popup.PopupBuilder;
import app.popup.TextAppearanceOptions;
import app.reader.fragments.SelectorFragment;
import app.settings.AppSettings;
import app.util.StringUtils;
import app.util.UnitUtils;
import app.views.ReaderView;
import app.views.ReaderViewListener;

/**
 * The popups of the reader's toolbar: note and reference popups, the book and chapter selectors
 * and the text appearance sliders and theme buttons. The activity must implement Listener.
 */
public class ToolbarBuilder extends PopupBuilder {
    /**
     * Gives the primary book for reference links and the settings for the sliders and the theme
     * list.
     */
    private final BibleReader library;
    private final Listener listener;
    private FragmentManager fragmentManager;
    /**
     * A zoom level between the settings' smallest and largest; it sets where the font size slider
     * starts.
     */
    private int textSize;
    private boolean textSelectionMode;

    public ToolbarBuilder(Activity activity, BibleReader library) {
        super(activity);
        this.library = library;
        // The cast throws ClassCastException when the activity does not implement Listener.
        this.listener = (Listener) activity;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * A popup or the book or chapter selector is open.
     */
    @Override
    public boolean isShowing() {
        // "Selector" is the tag that showSelector adds the fragment under.
        return super.isShowing() || fragmentManager.findFragmentByTag("Selector") != null;
    }

    /**
     * Closes the popup and the selector.
     */
    @Override
    public void dismiss() {
        Fragment selector = fragmentManager.findFragmentByTag("Selector");
        if (selector != null) {
            // commitNowAllowingStateLoss removes the fragment at once, even after the activity's
            // state was saved, so both the popup and the selector are gone when dismiss returns.
            fragmentManager.beginTransaction().remove(selector).commitNowAllowingStateLoss();
        }
        super.dismiss();
    }

    /**
     * Whether text in the popups can be selected by a long press.
     */
    public void setTextSelectionMode(boolean textSelectionMode) {
        this.textSelectionMode = textSelectionMode;
    }

    /**
     * The text size the font size slider starts at.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The HTML of a note, a glossary entry or references, across the window. A reference link
     * "R-n" in it is the target n of the items: it closes the popup and goes to the listener with
     * source 1 (a popup), in the collection given or else the primary one.
     */
    public void showPopup(String html, final LinkIndex items, final Bible collection) {
        ReaderView view = ReaderView.create(activity, new ReaderViewListener() {
            @Override
            public void onLinkClicked(String url) {
                // For example "R-12" gives target 12 of items; other links are ignored here.
                String link = StringUtils.normalize(url);
                if (link.startsWith("R-")) {
                    // The popup is closed before the listener runs, so anything the listener opens
                    // is not closed right after.
                    dismiss();
                    Bible bible = collection != null ? collection : library.getPrimaryBook();
                    listener.onScriptureReferenceSelected(bible, items.getTarget(Integer.parseInt(link.substring(2))), 1);
                }
            }
        });
        // The mode is read when the popup is built, so a later setTextSelectionMode affects only
        // later popups.
        if (textSelectionMode) {
            view.enableLongPress();
        } else {
            view.disableLongPress();
        }
        view.loadHtml(html);
        show(view, ViewGroup.LayoutParams.MATCH_PARENT, 0, null);
    }

    public void showBookSelector() {
        showSelector(SelectorFragment.BOOKS, Color.WHITE);
    }

    public void showChapterSelector(int backgroundColor) {
        showSelector(SelectorFragment.CHAPTERS, backgroundColor);
    }

    /**
     * Over the activity's content; the selector removes itself when a choice is made.
     */
    private void showSelector(int type, int backgroundColor) {
        // Closing first keeps a single popup or selector open at a time.
        dismiss();
        SelectorFragment fragment = SelectorFragment.newInstance(type);
        // commitNow creates the fragment's view right away, which requireView on the next line
        // needs.
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, "Selector").commitNow();
        fragment.requireView().setBackgroundColor(backgroundColor);
    }

    /**
     * A slider for the font size, from the smallest to the largest zoom level, and one for the
     * line height, from the default to twice that (percent), as the options enable them. Moving
     * one gives the value to the listener. With more than one theme enabled, a button for each
     * closes the popup and gives its theme to the listener.
     */
    public void showTextAppearance(TextAppearanceOptions options) {
        AppSettings settings = library.getAppSettings();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(options.getThemeColor());
        int padding = UnitUtils.dpToPx(activity, 16);
        layout.setPadding(padding, padding, padding, padding);
        if (options.isFontSizeSliderEnabled()) {
            final int min = settings.getMinZoomLevel();
            // The slider counts from zero: with zoom levels 8 to 40 and text size 18 it has max 32
            // and starts at 10, and moving it to 15 calls changeFontSize(23).
            layout.addView(createSlider(settings.getMaxZoomLevel() - min, textSize - min, value -> listener.changeFontSize(min + value)));
        }
        if (options.isLineHeightSliderEnabled()) {
            final int min = settings.getDefaultLineHeight();
            // The same offset scheme, with the default as both offset and range: default 100 and
            // line height 150 give max 100 and a start at 50, and moving to 70 gives
            // changeLineHeight(170).
            layout.addView(createSlider(min, settings.getLineHeight() - min, value -> listener.changeLineHeight(min + value)));
        }
        EntryList themes = settings.getEnabledColorThemes();
        // A single theme gives no buttons, since there is nothing to switch to.
        if (themes.size() > 1) {
            // LinearLayout is horizontal by default, so the buttons form one row.
            LinearLayout buttons = new LinearLayout(activity);
            for (IndexField theme : themes) {
                final String name = theme.getName();
                Button button = new Button(activity);
                button.setText(name);
                button.setOnClickListener(view -> {
                    dismiss();
                    listener.changeColorTheme(name);
                });
                buttons.addView(button);
            }
            layout.addView(buttons);
        }
        show(layout, ViewGroup.LayoutParams.MATCH_PARENT, 0, null);
    }

    private View createSlider(int max, int progress, final IntConsumer valueListener) {
        SeekBar slider = new SeekBar(activity);
        slider.setMax(max);
        slider.setProgress(progress);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the user's moves are passed on, so progress set in code calls no listener.
                if (fromUser) {
                    valueListener.accept(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return slider;
    }

    /**
     * The activity: told of the popups' menu items, closing and reference links, and of the text
     * appearance chosen; the toolbar's home button and commands.
     */
    public interface Listener extends PopupBuilder.Listener, ReferenceListener {
        void onHomePressed();

        void onToolbarCommand(int command);

        /**
         * A zoom level between the settings' smallest and largest.
         */
        void changeFontSize(int size);

        /**
         * A line height in percent, from the default up to twice it.
         */
        void changeLineHeight(int lineHeight);

        /**
         * The name of one of the enabled colour themes.
         */
        void changeColorTheme(String theme);
    }
}

/*
 * Hosts every reader screen in one fragment container and tracks which one is shown through a
 * numeric screen mode (the current fragment id). That mode drives the toolbar title, the options
 * menu, the drawer and Back handling. Startup runs from onCreate, through onResume or
 * onInitialized, into checkAccessAndStart, then handleDeepLink, then initializeReader, which picks
 * the first screen. Navigation methods such as openBookAt, onChapterSelected and applyReference
 * update the shared session (current book, page and highlight), swap tagged fragments, then call
 * onFragmentChanged to rebuild the title, menu and drawer. Preferences and user data are saved at
 * navigation points and on pause.
 */
package app.reader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.annotations.Annotation;
import app.annotations.AnnotationHtmlBuilder;
import app.annotations.AnnotationType;
import app.annotations.SortOrder;
import app.audio.AudioController;
import app.audio.AudioListener;
import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.BookCatalog;
import app.bible.Bookmark;
import app.bible.ExtraText;
import app.bible.Footnote;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.SearchEntry;
import app.bible.SearchResult;
import app.bible.Term;
import app.caption.BookOptions;
import app.common.BookNavigationListener;
import app.common.ReadyCallback;
import app.common.ReferenceListener;
import app.common.SelectorClickListener;
import app.common.SettingChangeListener;
import app.common.TitleBarView;
import app.common.ViewerListener;
import app.contents.ContentsItem;
import app.contents.ContentsLinkEvent;
import app.contents.NavigationMode;
import app.contents.StartupMode;
import app.drawer.BaseDrawerActivity;
import app.entries.ContentEntry;
import app.html.TitleBuilder;
import app.layoutdialog.BookChooserDialog;
import app.layoutdialog.LayoutModeDialog;
import app.links.Config;
import app.links.Link;
import app.media.PlaybackService;
import app.menus.MenuItems;
import app.options.SearchConfig;
import app.output.OutputFormat;
import app.popup.PopupBuilder;
import app.popup.TextAppearanceOptions;
import app.reader.fragments.AnnotationsFragment;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.BaseAudioFragment;
import app.reader.fragments.ContentsFragment;
import app.reader.fragments.CropImageFragment;
import app.reader.fragments.DownloadsFragment;
import app.reader.fragments.EditTextOnImageFragment;
import app.reader.fragments.HistoryFragment;
import app.reader.fragments.ImageListFragment;
import app.reader.fragments.NoteFragment;
import app.reader.fragments.PlaybackSpeedFragment;
import app.reader.fragments.ReferenceListFragment;
import app.reader.fragments.SearchFragment;
import app.reader.fragments.SearchTask;
import app.reader.fragments.SelectorFragment;
import app.reader.fragments.SongListFragment;
import app.reader.fragments.SongsFragment;
import app.reader.fragments.TextOnImageFragment;
import app.render.HtmlRenderer;
import app.render.LayoutMode;
import app.search.SortedNameList;
import app.settings.AppSettings;
import app.settings.BookSelection;
import app.settings.SettingItem;
import app.songs.AnnotationSortAdapter;
import app.songs.AudioSpeedAdapter;
import app.style.FontSettings;
import app.palette.EntryList;
import app.toolbar.ToolbarBuilder;
import app.ui.ReaderFragment;
import app.ui.ResultCallback;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.UnitUtils;
import app.views.EditorHelper;

public abstract class ReaderActivity extends BaseDrawerActivity implements SelectorFragment.Listener, BookNavigationListener,
        ViewPager.OnPageChangeListener, AnnotationsFragment.AnnotationListener, HistoryFragment.OnHistoryListener,
        AudioListener, ContentsFragment.Listener, SongListFragment.Listener, BaseAudioFragment.ChapterListener,
        ImageListFragment.Listener, LayoutModeDialog.LayoutModeListener, NavigationView.OnNavigationItemSelectedListener,
        SelectorFragment.DismissListener, ViewerListener, ReferenceListener, ToolbarBuilder.Listener,
        ReferenceListFragment.Listener, BaseAudioFragment.PopupListener, BaseAudioFragment.LinkListener,
        BaseAudioFragment.MediaListener, MenuItem.OnMenuItemClickListener {

    private TextView titleText;
    /**
     * Replaced on each showSortPopup call; the item listener reads this field and sortAdapter, so
     * both always belong to the popup most recently shown.
     */
    private ListPopupWindow sortPopup;
    private ListPopupWindow audioSpeedPopup;
    private AnnotationSortAdapter sortAdapter;
    /**
     * Saved instance state from onCreate, kept only when the app was already initialized;
     * onInitialized clears it, so a start after async loading is treated as fresh and
     * initializeReader picks a first screen.
     */
    private Bundle savedState;
    private TitleBarView titleBarView;
    /**
     * Set by onActivityResult after an image is picked; onResume opens the crop screen on it and
     * then clears it, so each pick opens the crop screen once.
     */
    private String pendingImagePath;
    /**
     * True only when onCreate found the app already initialized; onResume then runs
     * checkAccessAndStart once and resets it. Otherwise onInitialized starts the reader instead.
     */
    private boolean firstLaunch;
    private View rootView;
    private View actionBarView;
    private TextView bookNameView;
    private TextView chapterNameView;
    private TextView screenTitleView;
    private Button doneButton;
    /**
     * True while the app data loads asynchronously; onPrepareOptionsMenu does nothing until
     * onInitialized clears it.
     */
    private boolean loading = false;
    /**
     * Raised by openBookAt and onChapterSelected for their whole run so that onPageSelected
     * ignores the pager moves they cause and does not reset audio, save or add history a second
     * time.
     */
    private boolean updatingReference = false;
    /**
     * Created lazily by getToolbarBuilder; closePopups and hasOpenOverlay read this field directly
     * so that checking or dismissing popups never creates a builder.
     */
    private ToolbarBuilder toolbarBuilder = null;
    /**
     * Non-null exactly while a download receiver is registered; onStart and onResume register only
     * when it is null, and unregisterDownloadReceiver clears it, so register and unregister calls
     * pair up.
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Width taken by the book and chapter title; onFragmentChanged resets it to 0 and
     * updateBookTitle recomputes it. hideOverflowItems subtracts it when deciding how many toolbar
     * buttons fit.
     */
    private int titleWidth = 0;
    /**
     * Time of the last Back press that closed a popup; dispatchKeyEvent swallows any Back press
     * within one second of it. The initial 0 never blocks the first press.
     */
    private long lastBackPressTime = 0L;

    /**
     * Returns the launch intent's "notification-action" extra. A missing intent or an empty extra
     * both yield "", so callers can compare the result with equals without a null check.
     */
    private String notificationAction() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra("notification-action");
            if (StringUtils.isNotEmpty(action)) {
                return action;
            }
        }
        return "";
    }

    /**
     * Used by addMenuItem on Android O and later, where the item title is the icon with empty
     * text.
     */
    private CharSequence menuTitle(Drawable icon, String title) {
        return UnitUtils.textWithIcon(icon, title);
    }

    /**
     * Reads the "audio-speed" value from the settings map and pushes it to the player. Nothing is
     * applied when there is no audio session or its player is not ready yet.
     */
    private void applyAudioSpeed() {
        AudioPlayer session = audioController().getSession();
        if (session != null) {
            float speed = getAppConfig().getSettingsMap().getFloat("audio-speed");
            if (session.isPlayerReady()) {
                session.getPlayer().setSpeed(speed);
            }
        }
    }

    /**
     * Parses the "notification-reference" extra into a LinkTarget, or returns null when it is
     * absent or empty. getInitialReference prefers this over a deep link, and onNewIntent handles
     * only intents for which this returns null.
     */
    private LinkTarget getNotificationReference(Intent intent) {
        if (intent != null) {
            String reference = intent.getStringExtra("notification-reference");
            if (StringUtils.isNotEmpty(reference)) {
                return new LinkTarget(reference);
            }
        }
        return null;
    }

    /**
     * Quiz books keep audio as a config flag, so turning it off only flips the flag and refreshes
     * the menu. Any other book stops the controller and the viewer's player through stopAudio.
     * turnAudioOn mirrors this.
     */
    private void turnAudioOff() {
        if (Book.isQuizBook(currentBook())) {
            getAppConfig().setQuizAudio(false);
            supportInvalidateOptionsMenu();
        } else {
            stopAudio();
        }
    }

    /**
     * Mode 0 falls back to syncFragmentId(). A media book in viewer mode with audio support gets a
     * black background. Any other screen uses the configured background colour, or white when that
     * colour cannot be parsed. The decor view is painted as well so the window edges match.
     */
    private void applyBackgroundColor() {
        int color;
        // Mode 50 is the id set whenever the "BookViewer" fragment is shown, so only the book
        // viewer showing a media book with usable audio goes black.
        if ((getCurrentFragmentId() != 0 ? getCurrentFragmentId() : syncFragmentId()) == 50 && hasAudioSupport()) {
            color = Color.BLACK;
        } else {
            color = UnitUtils.parseColor(getAppConfig().getBackgroundColor(), Color.WHITE);
        }
        rootView.setBackgroundColor(color);
        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * The builder is created once but refreshed on every call with the current action bar height,
     * the primary collection's long-press option and the fragment manager, so each caller gets a
     * builder that matches current state.
     */
    private ToolbarBuilder getToolbarBuilder() {
        if (toolbarBuilder == null) {
            toolbarBuilder = new ToolbarBuilder(this, getSession());
        }
        toolbarBuilder.setActionBarHeight(getActionBarHeight());
        toolbarBuilder.setTextSelectionMode(getTextSelectionMode());
        toolbarBuilder.setFragmentManager(getSupportFragmentManager());
        return toolbarBuilder;
    }

    private void turnAudioOn() {
        if (Book.isQuizBook(currentBook())) {
            getAppConfig().setQuizAudio(true);
            supportInvalidateOptionsMenu();
        } else {
            startAudio();
        }
    }

    /**
     * With the simple title bar (bookNameView exists) the two text views are updated and their
     * widths summed. Otherwise the HTML title bar is filled and titleWidth is the whole title
     * area. The chapter view is updated first, left to right, so chapterLabelWidth, which
     * updateBookNameView uses through computeAvailableTitleWidth, already reflects the new label.
     */
    private void updateBookTitle(Book book, Term chapter) {
        hideScreenTitle();
        if (bookNameView != null) {
            titleWidth = updateChapterNameView(book, chapter) + updateBookNameView(book);
        } else {
            showChapterInTitleBar(book, chapter);
            titleWidth = computeTitleWidth();
        }
    }

    /**
     * Lookup by tag, so it finds the search screen even when it is not the fragment in the
     * container.
     */
    private SearchFragment findSearchFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Search");
        return fragment != null ? (SearchFragment) fragment : null;
    }

    private void prepareViewerForNavigation() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.prepareForNavigation();
        }
    }

    /**
     * Fits the book name into the room left after the toolbar inset, the chapter label and, when
     * the audio toggle shows, one action button. It tries the full title (the book id if the title
     * is empty), then the abbreviation, then truncation with an ellipsis. It returns the width
     * measured last, which updateBookTitle adds to titleWidth.
     */
    private int updateBookNameView(Book book) {
        int width = 0;
        if (book != null && bookNameView != null) {
            String name = book.getTitle();
            if (StringUtils.isEmpty(name)) {
                name = book.getBookId();
            }
            FontSettings style = getAppConfig().getStyleInfo("ui.selector.book", getSession().getPrimaryBook(), book);
            getFontProvider().applySelectorStyle(getSession(), bookNameView, style, this);
            String bookSelect = getAppConfig().getSettingsMap().getString("book-select");
            // The selector is enabled unless the "book-select" setting is exactly "none"; a
            // missing setting leaves it enabled.
            boolean selectEnabled = !(bookSelect != null && bookSelect.equals("none"));
            int bookCount = getSession().getPrimaryBook().getBooks().size();
            // With a single book in the primary collection there is nothing to pick, so the
            // dropdown arrow and click handling are turned off.
            boolean hasSelector = selectEnabled && bookCount > 1;
            width = measureBookName(name, hasSelector);
            int maxWidth = computeAvailableTitleWidth(isAudioToggleEnabled() ? 1 : 0);
            // Example: if maxWidth is 300 px, a title measured at 360 and an abbreviation at 120,
            // the abbreviation is shown. A book without an abbreviation is measured again under
            // the same name and goes on to truncation.
            if (width > maxWidth) {
                if (StringUtils.isNotEmpty(book.getAbbreviation())) {
                    name = book.getAbbreviation();
                }
                width = measureBookName(name, hasSelector);
            }
            if (width > maxWidth) {
                // Shorten the name one character at a time until it fits with an ellipsis
                while (width > maxWidth && StringUtils.isNotEmpty(name)) {
                    name = StringUtils.truncate(name, name.length() - 1);
                    width = measureBookName(name + "...", hasSelector);
                }
                name = name + "...";
            }
            bookNameView.setText(name);
            bookNameView.setVisibility(View.VISIBLE);
            setSelectorEnabled(bookNameView, hasSelector);
        }
        return width;
    }

    private SearchConfig getSearchConfig() {
        return getSession().getSearchConfig();
    }

    /**
     * Sort popup for annotation lists. Picking a sort order sorts the list only when the current
     * fragment is an AnnotationsFragment.
     */
    private void showSortPopup(View anchor) {
        sortPopup = new ListPopupWindow(this);
        // The adapter gets the current screen mode along with the session.
        sortAdapter = new AnnotationSortAdapter(this, getSession(), getCurrentFragmentId());
        sortPopup.setAdapter(sortAdapter);
        sortPopup.setAnchorView(anchor);
        // The popup is sized to its content, as measured by measureAdapterSize, rather than to the
        // anchor.
        Point size = measureAdapterSize(sortAdapter);
        sortPopup.setContentWidth(size.x);
        sortPopup.setHeight(size.y);
        sortPopup.setModal(true);
        sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SortOrder sortOrder = sortAdapter.toSortMode(position);
                Fragment fragment = currentFragment();
                if (fragment instanceof AnnotationsFragment) {
                    ((AnnotationsFragment) fragment).setSortOrder(sortOrder);
                }
                sortPopup.dismiss();
            }
        });
        sortPopup.show();
    }

    /**
     * Sets and shows the chapter label, or hides the view when the label is empty. It returns the
     * label's width, which is 0 when hidden or when there is no chapter view (HTML title bar
     * mode).
     */
    private int updateChapterNameView(Book book, Term chapter) {
        TextView view = this.chapterNameView;
        int width = 0;
        if (view != null) {
            String label = buildChapterLabel(book, chapter);
            if (StringUtils.isNotEmpty(label)) {
                this.chapterNameView.setText(label);
                this.chapterNameView.setVisibility(View.VISIBLE);
                boolean showSelector = getAppConfig().hasFeature("show-chapter-selector");
                // The view is made clickable before it is measured, because chapterLabelWidth adds
                // room for the selector arrow only when the view is clickable.
                setSelectorEnabled(this.chapterNameView, showSelector);
                width = chapterLabelWidth();
            } else {
                hideChapterName();
            }
        }
        return width;
    }

    private TextOnImageFragment findTextOnImageFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Text_On_Image");
        return fragment != null ? (TextOnImageFragment) fragment : null;
    }

    /**
     * An adapter with a single entry skips the popup and opens the speed picker directly.
     * Otherwise choosing any row, whatever its position, opens the same picker and closes the
     * popup.
     */
    private void showAudioSpeedPopup(View anchor) {
        ArrayAdapter<String> adapter = new AudioSpeedAdapter(this, getSession());
        if (adapter.getCount() == 1) {
            openAudioSpeedPicker();
        } else {
            audioSpeedPopup = new ListPopupWindow(this);
            audioSpeedPopup.setAdapter(adapter);
            audioSpeedPopup.setAnchorView(anchor);
            Point size = measureAdapterSize(adapter);
            audioSpeedPopup.setContentWidth(size.x);
            audioSpeedPopup.setHeight(size.y);
            audioSpeedPopup.setModal(true);
            audioSpeedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openAudioSpeedPicker();
                    audioSpeedPopup.dismiss();
                }
            });
            audioSpeedPopup.show();
        }
    }

    private void refreshColors() {
        applyBackgroundColor();
        applyDrawerStyle();
    }

    /**
     * Returns null when no book viewer is shown. The undo and redo menu items that call it are
     * only made visible when this returns non-null (see onPrepareOptionsMenu).
     */
    private EditorHelper getEditHistory() {
        AudioPlayerFragment fragment = findBookViewer();
        return fragment != null ? fragment.getEditorHelper() : null;
    }

    /**
     * Parses the launch intent's data URL into deep-link parameters, then continues with the
     * callback. The parameters are cleared first, so values from an earlier intent never survive.
     * Parsing happens only with deep linking enabled and an intent carrying an action and
     * non-empty data.
     */
    private void handleDeepLink(ReadyCallback callback) {
        Config config = getAppConfig().getLinkConfig();
        deepLinkStore().getParameters().clear();
        if (config.isDeepLinkingEnabled()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtils.isNotEmpty(action)) {
                    Uri data = intent.getData();
                    String url;
                    if (data != null) {
                        url = data.toString();
                    } else {
                        url = "";
                    }
                    Log.i("DeepLink", "Action: " + action + " Data: " + url);
                    if (StringUtils.isNotEmpty(url)) {
                        Link match = null;
                        // Prefixes are compared case-insensitively in configuration order, and the
                        // first match wins.
                        for (Link prefix : config.getLinks()) {
                            if (url.toLowerCase().startsWith(prefix.getUrl().toLowerCase())) {
                                match = prefix;
                                break;
                            }
                        }
                        if (match != null) {
                            // Example: with a matching prefix P and URL "P//abc?x=1", the rest
                            // "//abc?x=1" is split into path "//abc" and query "x=1", and the loop
                            // below strips the slashes to give "abc".
                            String path = url.substring(match.getUrl().length());
                            int queryStart = path.indexOf('?');
                            String query;
                            if (queryStart >= 0) {
                                query = path.substring(queryStart + 1);
                                path = path.substring(0, queryStart);
                            } else {
                                query = "";
                            }
                            // Strips leading slashes one at a time. A path that is only "/"
                            // becomes "", which ends the loop because "" does not start with "/".
                            while (path.startsWith("/")) {
                                if (path.length() > 1) {
                                    path = path.substring(1);
                                    continue;
                                }
                                path = "";
                            }
                            // The path goes in as the "ref" parameter that
                            // getReferenceFromDeepLink reads, and the query's pairs are added next
                            // to it.
                            deepLinkStore().getParameters().put("ref", path);
                            deepLinkStore().getParameters().parseQuery(query);
                        }
                    }
                }
            }
        }
        // When deferred deep links are enabled and none has been loaded yet, the callback is
        // handed to the deferred loader instead of being called here; in every other case it is
        // called immediately if non-null.
        if (config.isBranchEnabled() && !deepLinkStore().isDeferredLinkLoaded()) {
            deepLinkStore().loadDeferredLink(this, callback);
        } else if (callback != null) {
            callback.onReady();
        }
    }

    private void refreshToolbarMenuState() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Room for the book name: screen width minus the toolbar's start inset, the chapter label and
     * buttonCount action buttons. Example: 1080 − 144 − 96 − 1 × 144 = 696 px.
     */
    private int computeAvailableTitleWidth(int buttonCount) {
        int toolbarWidth = getToolbarWidth();
        int buttonWidth = actionButtonWidth();
        int chapterWidth = chapterLabelWidth();
        return UnitUtils.getScreenWidth(this) - toolbarWidth - chapterWidth - buttonWidth * buttonCount;
    }

    /**
     * Restores saved display settings into AppSettings. A stored 0 (or a missing key) means
     * nothing was saved, so the configured default is kept; savePreferences removes "line-height"
     * when it equals the default for the same reason. Line height is restored only when its slider
     * feature is on.
     */
    private void loadPreferences() {
        SharedPreferences preferences = getPreferences();
        int fontSize = preferences.getInt("font-size", 0);
        if (fontSize > 0) {
            getAppConfig().setZoomLevel(fontSize);
        }
        int contentsFontSize = preferences.getInt("contents-font-size", 0);
        if (contentsFontSize > 0) {
            getAppConfig().setContentsFontSize(contentsFontSize);
        }
        if (getAppConfig().hasFeature("text-line-height-slider")) {
            int lineHeight = preferences.getInt("line-height", 0);
            if (lineHeight > 0) {
                getAppConfig().setLineHeight(lineHeight);
            }
        }
        String colorTheme = preferences.getString("color-theme", "");
        if (StringUtils.isNotEmpty(colorTheme)) {
            getAppConfig().setColorTheme(colorTheme);
        }
        // A saved theme that is no longer enabled falls back to the first enabled theme. With no
        // enabled themes the saved or default theme is left as is.
        EntryList themes = getAppConfig().getEnabledColorThemes();
        if (!themes.isEmpty() && !themes.containsTheme(getAppConfig().getColorTheme())) {
            getAppConfig().setColorTheme(themes.get(0).getName());
        }
        // Quiz audio defaults to on when nothing is saved.
        boolean quizAudio = preferences.getBoolean("quiz-audio", true);
        getAppConfig().setQuizAudio(quizAudio);
    }

    /**
     * Called after the bars are shown or hidden, so the viewer can preload the pages next to the
     * current one.
     */
    private void notifyBarsChanged() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.preloadNeighbourPages();
        }
    }

    /**
     * Text width plus horizontal padding, plus 24 dp for the dropdown arrow when the selector is
     * enabled. This matches the arrow room chapterLabelWidth adds, so both title parts are
     * measured the same way.
     */
    private int measureBookName(String name, boolean hasSelector) {
        int width = (int) bookNameView.getPaint().measureText(name) + bookNameView.getPaddingLeft()
                + bookNameView.getPaddingRight();
        return hasSelector ? width + dpToPixels(24) : width;
    }

    /**
     * The lint suppression covers passing getColumnIndex results straight to the cursor getters.
     */
    @SuppressLint("Range")
    private void registerDownloadReceiver() {
        registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only completion broadcasts are handled, and only after app data is initialized,
                // because the stored download id and the view factory come from it.
                if (action != null && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && getAppContext().isInitialized()) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(getAppConfig().getDownloadId());
                    Cursor cursor = downloadManager().query(query);
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                            // The view factory is told about the finished URI whatever the status;
                            // only successful downloads are logged.
                            viewFactory().onDownloadComplete(uri);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i("Download", "Download success: " + StringUtils.getFileName(uri));
                            }
                        }
                    } finally {
                        // Closing in finally releases the cursor even if a column read throws.
                        cursor.close();
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Sets start and end padding on the screen title and the book name, swapped for right-to-left
     * layouts. Example: start 1 dp and end 10 dp give padding (1, 0, 10, 0) left-to-right and (10,
     * 0, 1, 0) right-to-left. It does nothing before API 17.
     */
    private void applyTitlePadding(int start, int end) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean rtl = isRightToLeft();
            int left;
            if (rtl) {
                left = end;
            } else {
                left = start;
            }
            // In left-to-right layouts start is overwritten with end so that it can serve as the
            // right padding below; in right-to-left layouts start stays and becomes the right
            // padding.
            if (!rtl) {
                start = end;
            }
            TextView titleView = this.screenTitleView;
            if (titleView != null) {
                titleView.setPadding(left, 0, start, 0);
            }
            TextView bookView = this.bookNameView;
            if (bookView != null) {
                bookView.setPadding(left, 0, start, 0);
            }
        }
    }

    /**
     * Shows the session's current book again at its current page number and highlight. It expects
     * the session to have a current page.
     */
    private void reopenCurrentBook(boolean openedFromLink) {
        BibleReader library = getSession();
        openBookAt(library.getCurrentBook(), library.getCurrentPage().getNumber(), library.getHighlight(),
                openedFromLink);
    }

    /**
     * Launches the main activity class and closes this one; used when the reader asks for a
     * restart.
     */
    private void openStartActivity() {
        startActivity(new Intent(this, getMainClass()));
        finish();
    }

    /**
     * An enabled selector gets a white dropdown arrow on its end side (left in right-to-left
     * layouts), the theme's selectable background and click handling. A disabled one loses the
     * arrow, the background (resource 0) and clickability.
     */
    private void setSelectorEnabled(TextView view, boolean enabled) {
        view.setEnabled(enabled);
        int resourceId;
        if (enabled) {
            boolean rtl = isRightToLeft();
            Drawable arrow = getDrawable(R.drawable.ic_dropdown, Color.WHITE);
            view.setCompoundDrawablesWithIntrinsicBounds(rtl ? arrow : null, null, rtl ? null : arrow, null);
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.selectable_item_background, value, true);
            view.setClickable(true);
            resourceId = value.resourceId;
        } else {
            resourceId = 0;
            view.setClickable(false);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        view.setBackgroundResource(resourceId);
    }

    /**
     * Central book-opening path used by selectors, links, search results and layout changes. It
     * selects the book and page in the session, records reading history, shows a fresh
     * "BookViewer" fragment, sets mode 50 and refreshes title, colours and audio.
     * updatingReference is held for the whole run so that the pager callbacks this causes are
     * ignored by onPageSelected.
     */
    private void openBookAt(Book book, int chapterNumber, String verse, boolean openedFromLink) {
        updatingReference = true;
        BibleReader library = getSession();
        // The document session gets the previous and the new book before the session switches, so
        // it can compare them.
        getAppContext().getDocumentSession().onBookSelected(library.getCurrentBook(), book);
        syncBookState(book);
        library.setCurrentBook(book);
        if (book.needsLoading()) {
            getAppContext().getDocumentSession().loadBook(library.findBookOf(book), book);
        }
        // A positive number is looked up with findPage, which may return null. Zero or a negative
        // number opens the front matter if the book has one, else the first page. Example:
        // chapterNumber 0 on a book with an introduction opens the introduction.
        Term chapter;
        if (chapterNumber > 0) {
            chapter = book.findPage(chapterNumber);
        } else if (book.hasFrontMatter()) {
            chapter = book.getFrontMatter();
        } else {
            chapter = book.getFirstPage();
        }
        library.setCurrentPage(chapter);
        library.setHighlight(verse);
        library.getAppSettings().setOpenedFromLink(openedFromLink);
        // History and annotation loading need a page; a null page skips both.
        if (chapter != null) {
            getAppContext().getDocumentSession().getReadingHistory().add(book, chapter);
            if (chapter.needsAnnotations()) {
                new AnnotationController(this, getSession()).load(getSession().findBookOf(book), book, chapter);
            }
        }
        boolean hasFragment = currentFragment() != null;
        AudioPlayerFragment fragment = AudioPlayerFragment.newInstance(currentBook().getBookId());
        // When the container already holds a screen, the base class's showFragment replaces it;
        // otherwise (the very first screen) the viewer is added directly.
        if (hasFragment) {
            showFragment(fragment, "BookViewer");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "BookViewer");
            transaction.commit();
        }
        savePreferences();
        // The mode is set before onFragmentChanged and applyBackgroundColor, because both read it
        // to pick the viewer title and background.
        setCurrentFragmentId(50);
        onFragmentChanged();
        applyBackgroundColor();
        resetAudio();
        addToHistory();
        saveUserData();
        // Full-screen books hide the bars right after opening.
        if (book.isFullScreen()) {
            hideBars();
        }
        updatingReference = false;
    }

    /**
     * Removes the screen in the container and pops the back stack at once; it expects a fragment
     * to be present.
     */
    private void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(currentFragment());
        transaction.commit();
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Example: a target for chapter 3 whose first verse is 16 opens chapter 3 with highlight "16".
     */
    private void openBookAtTarget(Book book, LinkTarget target, boolean openedFromLink) {
        openBookAt(book, target.getChapter(), Integer.toString(target.getFirstVerse()), openedFromLink);
    }

    /**
     * The note is saved only if the "Annotation_Note" fragment is found; Back is pressed in either
     * case to leave the note screen.
     */
    private void saveAnnotationNote() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        NoteFragment noteFragment;
        if (fragment != null) {
            noteFragment = (NoteFragment) fragment;
        } else {
            noteFragment = null;
        }
        if (noteFragment != null) {
            noteFragment.saveNote();
        }
        onBackPressed();
    }

    /**
     * Opens a history target. A target in a collection other than the primary one first switches
     * to the single-pane layout showing only that collection and reloads the books, so the book
     * opens as the primary text. An unknown collection or book does nothing.
     */
    private void openReference(LinkTarget target) {
        BibleReader library = getSession();
        Bible collection = library.findBookByCode(target.getCollectionId());
        if (collection != null) {
            Book book = collection.findBook(target.getBookCode());
            if (book != null) {
                if (collection != library.getPrimaryBook()) {
                    AppSettings settings = library.getAppSettings();
                    LayoutMode singlePane = LayoutMode.SINGLE_PANE;
                    settings.setLayoutMode(singlePane);
                    BookSelection layout = library.getAppSettings().getLayouts().getLayout(singlePane);
                    layout.getEntries().clear();
                    layout.getEntries().addBook(collection.getName());
                    library.reloadBooks();
                }
                openBookAtTarget(book, target, false);
            }
        }
    }

    /**
     * The cropped image path is read before Back pops the crop screen; the text-on-image screen is
     * looked up after the pop and receives the path.
     */
    private void finishCropImage() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Crop_Image");
        if (fragment != null) {
            String imagePath = ((CropImageFragment) fragment).getCroppedImagePath();
            onBackPressed();
            TextOnImageFragment textOnImageFragment = findTextOnImageFragment();
            if (textOnImageFragment != null) {
                textOnImageFragment.setCroppedImage(imagePath);
            }
        }
    }

    /**
     * Selector ids may carry a path; only the part after the last slash counts. Example: "a/b/B"
     * becomes "B" and opens the book selector, "C" opens the chapter selector, and anything else
     * is ignored.
     */
    private void handleToolbarSelection(String selector) {
        int lastSlash = selector.lastIndexOf("/");
        if (lastSlash >= 0) {
            lastSlash++;
            selector = selector.substring(lastSlash);
        }
        if (selector.equals("B")) {
            openBookSelector();
        } else if (selector.equals("C")) {
            openChapterSelector();
        }
    }

    /**
     * Text and reference text are handed to the text-on-image screen before Back removes the
     * editor; nothing happens if the editor is not found.
     */
    private void finishEditTextOnImage() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Edit_Text_On_Image");
        if (fragment != null) {
            EditTextOnImageFragment editFragment = (EditTextOnImageFragment) fragment;
            String text = editFragment.getText();
            String referenceText = editFragment.getReferenceText();
            TextOnImageFragment textOnImageFragment = findTextOnImageFragment();
            if (textOnImageFragment != null) {
                textOnImageFragment.setText(text, referenceText);
            }
            onBackPressed();
        }
    }

    private boolean hasAboutEntry() {
        return StringUtils.isNotEmpty(getAppContext().getDocumentSession().getAboutText());
    }

    private void saveUserData() {
        getAppContext().getUserData().save();
    }

    /**
     * Media books count as having audio when any page has audio. Other books need the given
     * chapter to have audio, so a null chapter gives false.
     */
    private boolean isAudioEnabled(Book book, Term chapter) {
        return Book.isMediaBook(book) ? book.hasPagesWithAudio() : chapter != null && chapter.hasAudio();
    }

    /**
     * Writes the reading position and display settings, lets the document session add its own
     * entries, then applies the editor and saves annotations. It does nothing before
     * initialization or without a current book. A missing page is stored as chapter 0.
     */
    private void savePreferences() {
        if (getAppContext().isInitialized() && getSession().getCurrentBook() != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("book", getSession().getCurrentBook().getBookId());
            editor.putInt("chapter", getSession().getCurrentPage() != null ? getSession().getCurrentPage().getNumber() : 0);
            editor.putInt("font-size", getAppConfig().getZoomLevel());
            editor.putInt("contents-font-size", getAppConfig().getContentsFontSize());
            int lineHeight = getAppConfig().getLineHeight();
            // Removing the key when the value equals the default makes loadPreferences read 0 and
            // keep the default.
            if (lineHeight != getAppConfig().getDefaultLineHeight()) {
                editor.putInt("line-height", lineHeight);
            } else {
                editor.remove("line-height");
            }
            editor.putString("color-theme", getAppConfig().getColorTheme());
            getAppContext().getDocumentSession().savePreferences(editor);
            editor.putBoolean("quiz-audio", getAppConfig().isQuizAudioEnabled());
            editor.apply();
            getAppContext().getDocumentSession().getAnnotationStore().save();
        }
    }

    private boolean isBookViewerShown() {
        return findBookViewer() != null;
    }

    /**
     * A choice between saving an image or a video is offered only when the page allows video, the
     * screen can create one and the "text-on-image-video" feature is on. The chosen item, 202 or
     * 203, returns through onPopupMenuItemSelected to the fragment. Otherwise the image is saved
     * directly.
     */
    private void saveTextOnImage() {
        TextOnImageFragment fragment = findTextOnImageFragment();
        if (fragment != null) {
            Term chapter = getSession().getCurrentPage();
            boolean videoAllowed = chapter != null && chapter.allowsVideo();
            boolean canCreateVideo = fragment.canCreateVideo();
            if (videoAllowed && canCreateVideo && getAppConfig().hasFeature("text-on-image-video")) {
                MenuItems items = new MenuItems();
                items.add(202, R.drawable.ic_image, localizeString("Text_On_Image_Save_Image"));
                items.add(203, R.drawable.ic_video, localizeString("Text_On_Image_Save_Video"));
                getToolbarBuilder().showMenu(items, 0, null);
            } else {
                fragment.saveImage();
            }
        }
    }

    /**
     * False when there is no session yet.
     */
    private boolean isContentsMode() {
        BibleReader library = getSession();
        return library != null && library.hasContents();
    }

    /**
     * The previous search is cleared before the new search screen appears. The mode is set to 2
     * later, by onSearchStarted.
     */
    private void openSearch() {
        getSession().clearSearch();
        showFragment(new SearchFragment(), "Search");
        onFragmentChanged();
    }

    /**
     * Runs getInitialReference each time, so it re-reads the intent and deep-link parameters and
     * logs the reference on every call.
     */
    private boolean hasInitialReference() {
        return getInitialReference() != null;
    }

    private void shareAnnotations() {
        Fragment fragment = currentFragment();
        if (fragment instanceof AnnotationsFragment) {
            ((AnnotationsFragment) fragment).shareAnnotations();
        }
    }

    /**
     * Builds the title widgets once, after the screen title view. The simple title bar gets two
     * invisible text views for book and chapter; otherwise an HTML title bar sized to
     * computeTitleWidth is added and its selectors route to handleToolbarSelection. Which of
     * bookNameView or titleBarView exists decides the branches in updateBookTitle and
     * hideBookName.
     */
    private void addTitleViews(LinearLayout layout) {
        if (getAppContext().isSimpleTitleBar()) {
            bookNameView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            bookNameView.setLayoutParams(params);
            bookNameView.setVisibility(View.INVISIBLE);
            layout.addView(bookNameView);
            chapterNameView = new TextView(this);
            LinearLayout.LayoutParams chapterParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            chapterNameView.setLayoutParams(chapterParams);
            chapterNameView.setVisibility(View.INVISIBLE);
            layout.addView(chapterNameView);
        } else {
            titleBarView = viewFactory().createTitleBarView(this, actionBarColorValue());
            // Called after titleBarView is assigned so that the title bar takes the action bar
            // colour as well.
            applyActionBarBackground();
            int width = computeTitleWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, getActionBarHeight());
            titleBarView.setLayoutParams(params);
            titleBarView.setVisibility(View.INVISIBLE);
            layout.addView(titleBarView);
            titleBarView.setup();
            titleBarView.clear();
            SelectorClickListener listener = new SelectorClickListener() {
                @Override
                public void onSelectorClicked(String selector) {
                    handleToolbarSelection(selector);
                }
            };
            titleBarView.setOnSelectorClickListener(listener);
        }
    }

    /**
     * The account item needs user data, the "user-accounts" feature and accounts from the view
     * factory.
     */
    private boolean isAccountMenuEnabled() {
        return getAppConfig().isUserDataEnabled() && getAppConfig().hasFeature("user-accounts") && viewFactory().hasAccounts();
    }

    /**
     * Mirrors saveTextOnImage with share items 200 and 201, which also return through
     * onPopupMenuItemSelected; without video it shares the image directly.
     */
    private void shareTextOnImage() {
        TextOnImageFragment fragment = findTextOnImageFragment();
        if (fragment != null) {
            Term chapter = getSession().getCurrentPage();
            boolean videoAllowed = chapter != null && chapter.allowsVideo();
            boolean canCreateVideo = fragment.canCreateVideo();
            if (videoAllowed && canCreateVideo && getAppConfig().hasFeature("text-on-image-video")) {
                MenuItems items = new MenuItems();
                items.add(200, R.drawable.ic_image, localizeString("Share_Image"));
                items.add(201, R.drawable.ic_video, localizeString("Share_Video"));
                getToolbarBuilder().showMenu(items, 0, null);
            } else {
                fragment.shareImage();
            }
        }
    }

    /**
     * Adds the current position to the user history as a target made of the primary collection
     * name, the book id, the page number (0 without a page) and the highlighted verse, then
     * records the reading position. Nothing is added without a collection or a book.
     */
    private void addToHistory() {
        BibleReader library = getSession();
        Book book = library.getCurrentBook();
        Bible collection = library.getPrimaryBook();
        Term chapter = library.getCurrentPage();
        int chapterNumber = chapter != null ? chapter.getNumber() : 0;
        String verse = library.getHighlight();
        if (collection != null && book != null) {
            LinkTarget target = new LinkTarget(collection.getName(), book.getBookId(), chapterNumber, verse);
            getAppContext().getUserData().getHistory().add(target);
            recordReference(book, chapter);
        }
    }

    private boolean isSettingsAvailable() {
        return getSession().hasSettings();
    }

    private void openAbout() {
        showFragment(ReaderFragment.newInstance(), "Fragment-About");
        onFragmentChanged();
    }

    /**
     * On Android O and later the title is the icon tinted gray with empty text; earlier versions
     * show the localized text only.
     */
    private MenuItem addMenuItem(Menu menu, int icon, int itemId, String key) {
        return menu.add(Menu.NONE, itemId, Menu.NONE,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? menuTitle(getDrawable(icon, Color.GRAY), "") : localizeString(key));
    }

    private void hideViewerOverlays() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.hideSelectBars();
        }
    }

    /**
     * Turns the controller on, lets a shown viewer build and show its player, and refreshes the
     * menu so the audio-off item replaces audio-on.
     */
    private void startAudio() {
        audioController().turnOn();
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.showAndInitializePlayer(false);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * The history screen, if shown, reloads its list so that the cleared history is visible at
     * once.
     */
    private void clearHistory() {
        getAppContext().getUserData().clearHistory();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("History");
        if (fragment != null) {
            ((HistoryFragment) fragment).updateHistory();
        }
    }

    /**
     * In simple title mode only the book name is hidden; otherwise the whole HTML title bar is
     * hidden.
     */
    private void hideBookName() {
        TextView view = this.bookNameView;
        if (view != null) {
            view.setVisibility(View.GONE);
        } else {
            TitleBarView titleBar = titleBarView;
            if (titleBar != null) {
                titleBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mode 60 gives the "Annotation_Bookmarks" title and shows the share and filter menu items.
     */
    private void openBookmarks() {
        showFragment(AnnotationsFragment.newInstance(AnnotationType.BOOKMARK), "Annotation_Bookmarks");
        setCurrentFragmentId(60);
        onFragmentChanged();
    }

    private void notifyDoubleTap() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.animatePanels();
        }
    }

    /**
     * Hides visible menu items until the rest fit beside the title. Room is the window width minus
     * the toolbar inset and titleWidth, divided by one button's width and rounded down. Example:
     * (1080 − 144 − 500) / 144 gives 3 buttons. When more are visible, they are sorted by
     * getMenuItemPriority and hidden from the end.
     */
    private void hideOverflowItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
            }
        }
        double availableWidth = getWindowWidth() - getToolbarWidth() - titleWidth;
        double buttonWidth = actionButtonWidth();
        int maxItems = Math.max(0, (int) (availableWidth / buttonWidth));
        if (items.size() > maxItems) {
            // Hide the items with the lowest priority first
            Collections.sort(items, new Comparator<MenuItem>() {
                @Override
                public int compare(MenuItem item, MenuItem other) {
                    int priority = getMenuItemPriority(item);
                    int otherPriority = getMenuItemPriority(other);
                    return priority > otherPriority ? 1 : priority < otherPriority ? -1 : 0;
                }
            });
            while (items.size() > maxItems) {
                MenuItem item = items.get(items.size() - 1);
                item.setVisible(false);
                items.remove(item);
            }
        }
    }

    private void openHighlights() {
        showFragment(AnnotationsFragment.newInstance(AnnotationType.HIGHLIGHT), "Annotation_Highlights");
        setCurrentFragmentId(61);
        onFragmentChanged();
    }

    /**
     * Dismisses toolbar popups without creating a builder, then the viewer's own popups.
     */
    private void closePopups() {
        ToolbarBuilder builder = this.toolbarBuilder;
        if (builder != null) {
            builder.dismiss();
        }
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.dismissPopups();
        }
    }

    private void hideChapterName() {
        TextView view = this.chapterNameView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void openNotes() {
        showFragment(AnnotationsFragment.newInstance(AnnotationType.NOTE), "Annotation_Notes");
        setCurrentFragmentId(62);
        onFragmentChanged();
    }

    /**
     * Deletes the note only when the note screen is found, then goes back in either case.
     */
    private void discardAnnotationNote() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        NoteFragment noteFragment;
        if (fragment != null) {
            noteFragment = (NoteFragment) fragment;
        } else {
            noteFragment = null;
        }
        if (noteFragment != null) {
            noteFragment.deleteNote();
        }
        onBackPressed();
    }

    private void clearViewerSelection() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    /**
     * Opens the speed dialog only when an "audio-speed" setting exists. On change, the setting is
     * applied before applyAudioSpeed, which reads the new value from the settings map.
     */
    private void openAudioSpeedPicker() {
        SettingItem setting = getSession().getSettings().findSetting("audio-speed");
        if (setting != null) {
            getAppContext().getDocumentSession().prepareSettingChange();
            showAudioSpeedDialog(setting, new SettingChangeListener() {
                @Override
                public void onSettingChanged(SettingItem changed) {
                    dismissSettingsDialog();
                    getAppContext().getDocumentSession().applySetting(changed);
                    applyAudioSpeed();
                }
            });
        }
    }

    /**
     * The contents back stack is cleared so that Back and Up from the root do not return to
     * contents pages visited earlier. Nothing is shown when there is no root item.
     */
    private void openContentsRoot() {
        prepareViewerForNavigation();
        getAppContext().clearContentsBackStack();
        ContentsItem root = getSession().getContentsSettings().getRoot();
        if (root != null) {
            openContentsEntry(root.getId());
        }
    }

    private void hideBars() {
        hideActionBar();
        enableFullscreen();
        hideViewerOverlays();
        enableImmersiveMode();
    }

    /**
     * Clears the current book and page, so code reading them (title, enableEditing,
     * savePreferences) sees no book while contents are shown. Bars are shown and audio is reset
     * before the contents screen appears.
     */
    private void openContentsEntry(String itemId) {
        showBars();
        getSession().setCurrentBook(null);
        getSession().setCurrentPage(null);
        resetAudio();
        showFragment(ContentsFragment.newInstance(itemId), "Contents");
        onFragmentChanged();
        applyBackgroundColor();
    }

    /**
     * First-screen path for contents mode: the root contents screen is added directly with mode
     * 51. Unlike openContentsRoot it expects a root item.
     */
    private void openContents() {
        if (getAppContext().isInitialized()) {
            loadPreferences();
            ContentsFragment fragment = ContentsFragment.newInstance(getSession().getContentsSettings().getRoot().getId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "Contents");
            transaction.commit();
            setCurrentFragmentId(51);
        }
    }

    /**
     * Needs screenTitleView, which configureActionBar creates.
     */
    private void hideScreenTitle() {
        screenTitleView.setVisibility(View.GONE);
    }

    /**
     * Opens the crop screen on the image picked in onActivityResult; onResume calls this and then
     * clears the path.
     */
    private void openCropImage() {
        showFragment(CropImageFragment.newInstance(pendingImagePath), "Crop_Image");
        onFragmentChanged();
    }

    /**
     * First-screen path for a book: it selects the starting reference, loads preferences, adds the
     * viewer directly and sets mode 50. A reference from a notification or deep link marks the
     * book as opened from a link.
     */
    private void openInitialBook() {
        if (getAppContext().isInitialized()) {
            selectInitialReference();
            loadPreferences();
            // The action bar is configured again here for themes other than "Normal", because
            // loadPreferences may just have restored a different theme.
            if (!getAppConfig().getColorTheme().equals("Normal")) {
                configureActionBar();
            }
            if (hasInitialReference()) {
                getAppConfig().setOpenedFromLink(true);
            }
            AudioPlayerFragment fragment = AudioPlayerFragment.newInstance(getSession().getCurrentBook().getBookId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "BookViewer");
            setCurrentFragmentId(50);
            // commitAllowingStateLoss does not throw if the activity state was already saved; this
            // method runs from the access and deep-link callbacks.
            transaction.commitAllowingStateLoss();
            recordReference(currentBook(), getSession().getCurrentPage());
            getAppContext().getDocumentSession().updateSession();
        }
    }

    /**
     * Installs the toolbar, creates the title views once (guarded by screenTitleView being null),
     * then sets up the action bar and bar visibility. The second part runs only after
     * initialization and decides bars by book type: media books with audio support hide the bars,
     * full-screen books hide them, and any other book shows the action bar.
     */
    private void configureActionBar() {
        Toolbar toolbar = findToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (screenTitleView == null) {
                LinearLayout layout = findTitleLayout();
                screenTitleView = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                screenTitleView.setLayoutParams(params);
                screenTitleView.setVisibility(View.INVISIBLE);
                layout.addView(screenTitleView);
                addTitleViews(layout);
            }
            // Zero insets let the title views start at the toolbar's edge.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setContentInsetStartWithNavigation(0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && getAppContext().isInitialized()) {
            applyActionBarBackground();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);
            setupTitleViews();
            configureEditView(actionBar);
            if (hasAudioSupport()) {
                hideBars();
                Book book = currentBook();
                // A media book whose pages have audio turns audio on as soon as the bars are set
                // up.
                if (book != null) {
                    syncBookState(book);
                    if (book.hasPagesWithAudio()) {
                        audioController().turnOn();
                        updateViewerLayout();
                    }
                }
            } else if (isFullScreenBook()) {
                hideBars();
            } else {
                actionBar.show();
            }
            applyToolbarStyle();
        }
    }

    private void openDownloads() {
        showFragment(DownloadsFragment.newInstance(), "Downloads");
        setCurrentFragmentId(71);
        onFragmentChanged();
    }

    private void openStartScreen() {
        // A song book as the start book opens its song list; any other start book opens the
        // viewer.
        if (getAppContext().getDocumentSession().getStartBook().isSongBook()) {
            openInitialSongs();
        } else {
            openInitialBook();
        }
    }

    /**
     * Inflates the edit-mode action bar view once; enableEditing installs it and onFragmentChanged
     * fills its title and button. The DONE button leaves edit mode. The book selector style is
     * applied to the title on every call.
     */
    private void configureEditView(ActionBar actionBar) {
        if (actionBarView == null) {
            LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                actionBarView = inflater.inflate(R.layout.action_bar_edit, null);
                doneButton = (Button) actionBarView.findViewById(R.id.done_button);
                doneButton.setText("DONE");
                doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        disableEditing();
                    }
                });
                titleText = (TextView) actionBarView.findViewById(R.id.title_text);
                titleText.setSingleLine();
            }
        }
        getFontProvider().applyStyle(getSession(), titleText, "ui.selector.book", this);
    }

    private void openHistory() {
        showFragment(HistoryFragment.newInstance(), "History");
        onFragmentChanged();
    }

    /**
     * First-launch layout chooser, added directly as the first screen with mode 52.
     */
    private void openLayouts() {
        if (getAppContext().isInitialized()) {
            loadPreferences();
            hideKeyboard();
            LayoutModeDialog fragment = LayoutModeDialog.newInstance(getSession());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "Layout");
            transaction.commit();
            setCurrentFragmentId(52);
        }
    }

    /**
     * Sets the session's starting book and page. A notification or deep-link target goes through
     * applyReference. Otherwise the saved chapter of the start book is used: a positive number is
     * looked up, 0 opens the front matter when there is one, and any other case, or a number not
     * found, opens the first page.
     */
    private void selectInitialReference() {
        LinkTarget target = getInitialReference();
        if (target != null) {
            applyReference(target);
        } else {
            Book book = getAppContext().getDocumentSession().getStartBook();
            syncBookState(book);
            getSession().setCurrentBook(book);
            Term chapter = null;
            boolean isIntroduction = false;
            int savedChapter = getAppContext().getDocumentSession().getSavedChapterNumber(book);
            if (savedChapter > 0) {
                chapter = book.findPage(savedChapter);
            } else if (savedChapter == 0 && book.hasFrontMatter()) {
                isIntroduction = true;
                chapter = book.getFrontMatter();
            }
            // Example: a saved chapter of 0 on a book without front matter leaves chapter null and
            // isIntroduction false, so the first page is used.
            Term selected = chapter == null && !isIntroduction ? book.getFirstPage() : chapter;
            getSession().setCurrentPage(selected);
            getSession().setHighlight("");
        }
    }

    /**
     * The image file name travels in the "image-filename" extra.
     */
    private void openImageViewer(String fileName) {
        Intent intent = new Intent(this, getImageViewerClass());
        Bundle bundle = new Bundle();
        bundle.putString("image-filename", fileName);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Up in contents mode returns to the previous contents page, or to the root when the contents
     * back stack is empty; outside contents mode it does nothing.
     */
    private void navigateUp() {
        if (getSession().hasContents()) {
            openContentsEntry(getAppContext().hasContentsBackStack() ? getAppContext().popContentsBackStack()
                    : getSession().getContentsSettings().getRoot().getId());
        }
    }

    /**
     * Resolves a target into the session's current book, page and highlight without showing a
     * screen; callers show the viewer afterwards. When the target's collection must become the
     * displayed text, the layout switches to a single pane showing only that collection.
     */
    private void applyReference(LinkTarget target) {
        BibleReader library = getSession();
        String bookCode = target.getBookCode();
        Bible collection = library.findBookByCode(target.getCollectionId());
        boolean isIntroduction = true;
        boolean replaceDisplayed;
        // A named collection replaces the display when it is not selected or the primary
        // collection lacks the book; otherwise the primary collection is used and the layout is
        // kept.
        if (collection != null) {
            if (!library.getSelectedBooks().contains(collection)
                    || !library.getPrimaryBook().hasBook(bookCode)) {
                replaceDisplayed = true;
            } else {
                collection = library.getPrimaryBook();
                replaceDisplayed = false;
            }
        } else {
            // Without a known collection the primary one is used. If it lacks the book, the first
            // collection matching the book is used instead (the primary stays if none matches),
            // and the display is replaced.
            collection = library.getPrimaryBook();
            if (!collection.hasBook(bookCode)) {
                Bible other = library.findBookMatching(bookCode);
                if (other != null) {
                    collection = other;
                }
                replaceDisplayed = true;
            } else {
                replaceDisplayed = false;
            }
        }
        if (replaceDisplayed) {
            getAppConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
            library.getSelectedBooks().clear();
            library.getSelectedBooks().add(collection);
        }
        Term chapter = null;
        Book book;
        if (collection != null) {
            book = collection.findBook(bookCode);
            if (book == null) {
                // An unknown book code falls back to the collection's first book.
                book = collection.getFirstBook();
            }
        } else {
            book = null;
        }
        if (book != null) {
            syncBookState(book);
            library.setCurrentBook(book);
            // Only chapter 0 on a book with front matter keeps isIntroduction true. A positive
            // number not found, or any other number, falls back to the first page below.
            int chapterNumber = target.getChapter();
            if (chapterNumber > 0) {
                chapter = book.findPage(chapterNumber);
                isIntroduction = false;
            } else if (chapterNumber == 0 && book.hasFrontMatter()) {
                chapter = book.getFrontMatter();
            } else {
                isIntroduction = false;
            }
            if (chapter == null && !isIntroduction) {
                chapter = book.getFirstPage();
            }
            library.setCurrentPage(chapter);
        }
        // The verse is highlighted only when the target has one and a page was resolved; otherwise
        // the highlight is cleared.
        library.setHighlight(target.hasVerseStart() && chapter != null ? Integer.toString(target.getFirstVerse()) : "");
        addToHistory();
        saveUserData();
        resetAudio();
    }

    private void openSettings() {
        showFragment(new PlaybackSpeedFragment(), "Fragment-Settings");
        onFragmentChanged();
    }

    /**
     * First-screen path for a song book: its song list is added directly with mode 53.
     */
    private void openInitialSongs() {
        if (getAppContext().isInitialized()) {
            loadPreferences();
            Book book = getAppContext().getDocumentSession().getStartBook();
            getSession().setCurrentBook(book);
            SongsFragment fragment = SongsFragment.newInstance(book.getBookId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "Songs");
            transaction.commit();
            setCurrentFragmentId(53);
        }
    }

    /**
     * Replaces the text selection menu with the reader's own items, each allowed by the options of
     * the collection shown in the viewer. Clicks on items 5001 to 5003 come back to
     * onMenuItemClick, which forwards them to the viewer.
     */
    private void configureTextSelectionMenu(ActionMode mode) {
        BookOptions features = currentCollection().getOptions();
        Menu menu = mode.getMenu();
        menu.clear();
        if (features.isEnabled("bc-allow-copy-text")) {
            addMenuItem(menu, R.drawable.ic_copy, 5001, "Menu_Item_Copy").setOnMenuItemClickListener(this);
        }
        if (features.isEnabled("bc-allow-share-text")) {
            addMenuItem(menu, R.drawable.ic_share, 5002, "Menu_Item_Share").setOnMenuItemClickListener(this);
        }
        // The image item also needs user data and the "text-on-image" feature.
        if (getAppConfig().isUserDataEnabled() && getAppConfig().hasFeature("text-on-image")
                && features.isEnabled("bc-allow-text-on-image")) {
            addMenuItem(menu, R.drawable.ic_image, 5003, "Menu_Item_Image").setOnMenuItemClickListener(this);
        }
    }

    /**
     * Selects the book and shows its song list, resetting audio and refreshing title and
     * background.
     */
    private void openSongsForBook(Book book) {
        syncBookState(book);
        getSession().setCurrentBook(book);
        showFragment(SongsFragment.newInstance(book.getBookId()), "Songs");
        resetAudio();
        onFragmentChanged();
        applyBackgroundColor();
    }

    /**
     * First-screen path for an image notification: it selects the target's collection (the primary
     * one when none is named), book (the first one when none is named) and page, then adds the
     * text-on-image screen with mode 75. It expects the intent to carry a notification reference.
     * Back from this screen, with no viewer below, opens the book (see onBackPressed).
     */
    private void openTextOnImageFromNotification() {
        if (getAppContext().isInitialized()) {
            loadPreferences();
            LinkTarget target = getNotificationReference(getIntent());
            Bible collection;
            if (target.hasCollection()) {
                collection = getSession().findBookByCode(target.getCollectionId());
            } else {
                collection = getSession().getPrimaryBook();
            }
            Book book;
            if (target.hasBook()) {
                book = collection.findBook(target.getBookCode());
            } else {
                book = collection.getFirstBook();
            }
            syncBookState(book);
            getSession().setCurrentBook(book);
            Term chapter;
            if (book != null) {
                chapter = book.findPage(target.getChapter());
            } else {
                chapter = null;
            }
            getAppContext().getDocumentSession().navigateTo(collection, book, chapter, false);
            getSession().setCurrentPage(chapter);
            // The text and the reference title are both produced from the same collection and
            // target, so the image shows the passage with its reference.
            String text = getSession().formatReference(collection, target);
            String referenceTitle = new HtmlRenderer(getSession(), OutputFormat.APP).joinReferences(collection, target);
            hideKeyboard();
            TextOnImageFragment fragment = TextOnImageFragment.newInstance(target, referenceTitle, text);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(getFragmentContainerId(), fragment, "Text_On_Image");
            transaction.commit();
            setCurrentFragmentId(75);
        }
    }

    /**
     * Makes the title views single-line and wires their clicks, then records the screen layout
     * size and applies selector styles.
     */
    private void setupTitleViews() {
        screenTitleView.setMaxLines(1);
        screenTitleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView bookView = this.bookNameView;
        if (bookView != null) {
            bookView.setMaxLines(1);
            this.bookNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mode = getCurrentFragmentId();
                    // On the search screen (mode 2) the book name acts as Back; in the viewer (50)
                    // or a song list (53) it opens the book selector; other modes ignore the
                    // click.
                    if (mode != 2) {
                        if (mode == 50 || mode == 53) {
                            openBookSelector();
                        }
                    } else {
                        onBackPressed();
                    }
                }
            });
        }
        TextView chapterView = this.chapterNameView;
        if (chapterView != null) {
            chapterView.setMaxLines(1);
            this.chapterNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChapterSelector();
                }
            });
        }
        getAppConfig().setScreenLayout(screenLayoutSize());
        updateBookSelectorsView();
    }

    /**
     * The bars come back unless the window is full screen and the current book keeps it so. The
     * viewer's panels are laid out again either way.
     */
    private void showBars() {
        if (isNotFullscreen() || !isKeepFullScreen()) {
            showActionBar();
            exitFullscreen();
            disableImmersiveMode();
        }
        updateViewerLayout();
    }

    private Toolbar findToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Rebuilds the drawer menu from scratch on every onFragmentChanged, so features and the
     * current book's state are re-evaluated each time. Item ids here are the ones dispatched in
     * onNavigationItemSelected, and the order values set their positions.
     */
    private void updateDrawer() {
        Menu menu = getNavigationView().getMenu();
        applyDrawerStyle();
        setHeaderImage(R.id.nav_header, R.drawable.nav_header_background);
        menu.clear();
        if (isAccountMenuEnabled()) {
            int group = R.id.group_account;
            menu.add(group, 330, 50, localizeString("Account_Page_Title")).setIcon(R.drawable.ic_account);
            menu.setGroupVisible(group, true);
        }
        if (isContentsMode()) {
            menu.add(R.id.group_main, 100, 100, localizeString("Menu_Contents")).setIcon(R.drawable.ic_contents);
        }
        if (getAppConfig().hasFeature("search")) {
            menu.add(R.id.group_main, 101, 101, localizeString("Menu_Search")).setIcon(R.drawable.ic_search);
        }
        // The layout item needs more than one book collection in the session and its drawer
        // feature.
        if (getSession().getBooks().size() > 1 && getAppConfig().hasFeature("layout-config-change-nav-drawer-menu")) {
            menu.add(R.id.group_main, 102, 102, localizeString("Menu_Layout")).setIcon(R.drawable.ic_layout);
        }
        if (getAppConfig().isUserDataEnabled() && getAppConfig().hasFeature("history")) {
            int group = R.id.group_history;
            menu.add(group, 103, 103, localizeString("Menu_History")).setIcon(R.drawable.ic_history);
            menu.setGroupVisible(group, true);
        }
        if (hasAnnotationMenu()) {
            if (getAppConfig().hasFeature("annotation-bookmarks")) {
                int group = R.id.group_history;
                menu.add(group, 200, 201, localizeString("Annotation_Bookmarks")).setIcon(R.drawable.ic_bookmark);
                menu.setGroupVisible(group, true);
            }
            if (getAppConfig().hasFeature("annotation-notes")) {
                int group = R.id.group_history;
                menu.add(group, 201, 202, localizeString("Annotation_Notes")).setIcon(R.drawable.ic_note);
                menu.setGroupVisible(group, true);
            }
            if (getAppConfig().hasFeature("annotation-highlights")) {
                int group = R.id.group_history;
                menu.add(group, 202, 203, localizeString("Annotation_Highlights")).setIcon(R.drawable.ic_highlight);
                menu.setGroupVisible(group, true);
            }
        }
        if (getAppConfig().hasFeature("share-app-link") || getAppConfig().hasFeature("share-apk-file")
                || getAppConfig().hasFeature("share-download-app-link")) {
            int group = R.id.group_share_app;
            menu.add(group, 300, 301, localizeString("Menu_Share_App")).setIcon(R.drawable.ic_share);
            menu.setGroupVisible(group, true);
        }
        if (isCodeRequired()) {
            int group = R.id.group_account_owner;
            menu.add(group, 350, 350, localizeString("Menu_Users_Add")).setIcon(R.drawable.ic_user_add);
            menu.setGroupVisible(group, true);
            menu.add(group, 360, 360, localizeString("Menu_Users_List")).setIcon(R.drawable.ic_users);
        }
        if (isSettingsAvailable()) {
            menu.add(R.id.group_settings, 400, 400, localizeString("Menu_Settings")).setIcon(R.drawable.ic_settings);
        }
        if (getAppConfig().hasTextSliders()) {
            menu.add(R.id.group_settings, 401, 401, localizeString("Menu_Text_Appearance")).setIcon(R.drawable.ic_text_appearance);
        }
        // The settings group is shown when it holds at least one of its two items.
        menu.setGroupVisible(R.id.group_settings, isSettingsAvailable() || getAppConfig().hasTextSliders());
        int aboutGroup = R.id.group_about;
        populateMenu(menu, aboutGroup);
        if (hasAboutEntry()) {
            menu.add(aboutGroup, 402, 2000, localizeString("Menu_About")).setIcon(R.drawable.ic_about);
        }
        menu.setGroupVisible(aboutGroup, true);
        getNavigationView().setNavigationItemSelectedListener(this);
        getDrawerToggle().syncState();
        applyDrawerFontSize();
    }

    /**
     * Opens the text appearance popup. The contents screen (mode 51) uses the contents font size
     * and has no line-height slider; every other screen uses the zoom level. onFontSizeChanged and
     * onLineHeightChanged branch on the same mode.
     */
    private void openTextAppearance() {
        int mode = getCurrentFragmentId();
        boolean contents = mode == 51;
        AppSettings settings = getAppConfig();
        int textSize = contents ? settings.getContentsFontSize() : settings.getZoomLevel();
        getToolbarBuilder().setTextSize(textSize);
        TextAppearanceOptions options = new TextAppearanceOptions();
        options.setFontSizeSliderEnabled(getAppConfig().hasFeature("text-font-size-slider"));
        options.setLineHeightSliderEnabled(!contents && getAppConfig().hasFeature("text-line-height-slider"));
        options.setThemeColor(themeColor());
        getToolbarBuilder().showTextAppearance(options);
    }

    private LinearLayout findTitleLayout() {
        return (LinearLayout) findViewById(R.id.toolbar_title_layout);
    }

    /**
     * Clears startup state and, once access is granted, starts through the deep-link path with
     * savedState. When access is denied nothing further happens here.
     */
    private void checkAccessAndStart() {
        resetStartupState();
        checkAccessAndProceed(new ResultCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    startWithDeepLink(savedState);
                }
            }
        });
    }

    private void showViewerAudioControls() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.updateBottomPanel();
        }
    }

    /**
     * Action bar colour as an int, black when the configured value cannot be parsed.
     */
    private int actionBarColorValue() {
        return UnitUtils.parseColor(actionBarBackgroundColor(), Color.BLACK);
    }

    /**
     * Runs once deep-link parameters are ready. It may turn audio on and, on a fresh start (no
     * saved state), picks the first screen; with saved state the fragment manager restores the
     * screens. It then configures the action bar, title, colours, status bar and drawer and
     * watches system UI visibility.
     */
    private void initializeReader(Bundle bundle) {
        getAppContext().getDocumentSession().onAppStarted();
        boolean audioRequested = deepLinkStore().getParameters().getBoolean("audio");
        boolean listenAction = notificationAction().equals("notification-action-listen");
        // Audio starts at launch when the feature asks for it, the deep link carries "audio", or
        // the notification action is "listen".
        if (getAppConfig().hasFeature("audio-turn-on-at-startup") || audioRequested || listenAction) {
            audioController().turnOn();
        }
        if (bundle == null) {
            if (notificationAction().equals("notification-action-image")) {
                openTextOnImageFromNotification();
            } else if (!hasInitialReference()) {
                // Without a reference: the first-launch layout chooser when enabled and no
                // reference was ever saved; the start book when not in contents mode; contents
                // unless the startup mode returns to the previous reference and one is saved;
                // otherwise the saved book.
                if (isFirstLaunchLayout() && isFirstStart()) {
                    openLayouts();
                } else if (!isContentsMode()) {
                    openStartScreen();
                } else if (getSession().getContentsSettings().getStartupMode() != StartupMode.GO_TO_PREVIOUS_REFERENCE
                        || !getAppContext().getDocumentSession().hasSavedReference()) {
                    openContents();
                } else {
                    openInitialBook();
                }
            } else {
                openInitialBook();
            }
        }
        refreshStateOnCreate();
        // configureActionBar comes before onFragmentChanged because onFragmentChanged only updates
        // the title once the action bar and screen title view exist.
        configureActionBar();
        onFragmentChanged();
        updateViewerLayout();
        refreshColors();
        applyStatusBarStyle();
        initDrawer();
        rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Bars are restored unless the book is full screen.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !isFullScreenBook()) {
                    showBars();
                }
            }
        });
        onStartupComplete();
        viewFactory().getNotificationHelper().refresh();
    }

    /**
     * Turns the controller off, resets the viewer's player and refreshes the menu so audio-on
     * replaces audio-off.
     */
    private void stopAudio() {
        audioController().turnOff();
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.stopAndReset();
        }
        supportInvalidateOptionsMenu();
    }

    private String actionBarBackgroundColor() {
        return getAppConfig().getTextFromSource("ui.bar.action", "background-color");
    }

    /**
     * Delays initializeReader until handleDeepLink has filled the deep-link parameters, including
     * any deferred link, so getInitialReference sees them.
     */
    private void startWithDeepLink(final Bundle bundle) {
        handleDeepLink(new ReadyCallback() {
            @Override
            public void onReady() {
                initializeReader(bundle);
            }
        });
    }

    private void resetAudio() {
        AudioController controller = audioController();
        if (controller != null) {
            controller.reset();
        }
    }

    private AudioController audioController() {
        return getAppContext().getAudioController();
    }

    /**
     * Adds marker text at the editor cursor in the viewer; newLine is passed on for the block
     * markers sent from the options menu.
     */
    private void insertEditorText(String text, boolean newLine) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.insertMarker(text, newLine);
        }
    }

    /**
     * Pauses the viewer's audio only while the controller is on.
     */
    private void stopViewerAudio() {
        if (audioController().isOn()) {
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                fragment.pauseAudio();
            }
        }
    }

    /**
     * The collection shown in the viewer, or the primary collection when no viewer is shown;
     * configureTextSelectionMenu reads its options.
     */
    private Bible currentCollection() {
        AudioPlayerFragment fragment = findBookViewer();
        return fragment != null ? fragment.getCurrentBible() : getSession().getPrimaryBook();
    }

    /**
     * Gate for onFragmentChanged's title work: both the support action bar and the screen title
     * view must exist.
     */
    private boolean hasActionBarAndTitle() {
        return getSupportActionBar() != null && screenTitleView != null;
    }

    private void enableEditing() {
        // Before a book is opened (the contents screen at the start) there is no chapter to edit.
        if (currentBook() == null) {
            return;
        }
        // Editing mode installs the custom DONE view and pauses swiping so the page does not
        // change under the editor; onFragmentChanged then fills the custom title.
        getSession().setEditing(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(actionBarView);
        }
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.pauseSwipe();
        }
        onFragmentChanged();
    }

    /**
     * Every opening path (openBookAt, openInitialBook, onChapterSelected) uses the "BookViewer"
     * tag, so this finds the viewer even when another screen is on top.
     */
    protected AudioPlayerFragment findBookViewer() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookViewer");
        return fragment != null ? (AudioPlayerFragment) fragment : null;
    }

    /**
     * The audio toggle appears only in the viewer (mode 50): always for quiz books, otherwise when
     * turning audio on and off is allowed and the book or chapter has audio. updateBookNameView
     * reserves one button of title width when it is shown.
     */
    private boolean isAudioToggleEnabled() {
        int mode = getCurrentFragmentId();
        if (mode == 50) {
            if (Book.isQuizBook(currentBook())) {
                return true;
            }
            boolean hasAudio = isAudioEnabled(currentBook(), getSession().getCurrentPage());
            if (getAppConfig().hasFeature("audio-allow-turn-on-off") && hasAudio) {
                return true;
            }
        }
        return false;
    }

    private void disableEditing() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.enableSwipe();
        }
        getSession().setEditing(false);
        onFragmentChanged();
    }

    /**
     * Lower numbers are kept longest: audio on/off 1, full screen 4, layout 5, text appearance 6,
     * search 10, and every other item 100.
     */
    private int getMenuItemPriority(MenuItem item) {
        int itemId = item.getItemId();
        return itemId != R.id.menu_audio_on && itemId != R.id.menu_audio_off
                ? itemId == R.id.menu_fullscreen ? 4 : itemId == R.id.menu_layout ? 5
                : itemId == R.id.menu_text_appearance ? 6 : itemId == R.id.menu_find ? 10 : 100 : 1;
    }

    /**
     * Quiz books report the saved quiz-audio flag; other books report the controller state.
     */
    private boolean isAudioOnForBook() {
        return Book.isQuizBook(currentBook()) ? getAppConfig().isQuizAudioEnabled() : audioController().isOn();
    }

    /**
     * Clearing the field lets onPause, onStop and onDestroy all call this without unregistering
     * twice, and lets onStart or onResume register again.
     */
    private void unregisterDownloadReceiver() {
        BroadcastReceiver receiver = downloadReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            downloadReceiver = null;
        }
    }

    /**
     * The book viewer's timers stop while the screen is away.
     */
    private void pauseTimers() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.pauseTimers();
        }
    }

    /**
     * Builds the chapter part of the title, or "" when the "show-chapter-number-on-app-bar"
     * feature is off. A song list (mode 53) shows the collection's format of "1". A one-chapter
     * book whose number is to be hidden shows nothing. An introduction shows its symbol; otherwise
     * the chapter's own label or its formatted number.
     */
    private String buildChapterLabel(Book book, Term chapter) {
        boolean showNumber = getAppConfig().hasFeature("show-chapter-number-on-app-bar");
        String label = "";
        if (showNumber) {
            int chapterCount;
            if (book != null) {
                chapterCount = book.getPageCount();
            } else {
                chapterCount = 0;
            }
            if (getCurrentFragmentId() == 53) {
                label = getSession().findBookOf(book).formatChapterNumber(book, "1");
            } else if (book == null || !book.hideSingleChapterNumber() || chapterCount != 1) {
                if (chapter != null && chapter.isIntroduction()) {
                    label = localizeString("Chapter_Introduction_Symbol");
                } else if (chapter != null && (chapterCount != 1 || chapter.showsNumber())) {
                    if (chapter.hasLabel()) {
                        label = chapter.getLabel();
                    } else {
                        String numberText = chapter.getNumberString();
                        label = getSession().findBookOf(book).formatChapterNumber(book, numberText);
                    }
                }
            }
        }
        return label;
    }

    private boolean isFullScreenBook() {
        return currentBook() != null && currentBook().isFullScreen();
    }

    /**
     * Applies the book and chapter selector styles for the primary collection and current book to
     * whichever simple title views exist.
     */
    private void updateBookSelectorsView() {
        Bible collection = getSession().getPrimaryBook();
        Book book = getSession().getCurrentBook();
        if (bookNameView != null) {
            FontSettings style = getAppConfig().getStyleInfo("ui.selector.book", collection, book);
            getFontProvider().applySelectorStyle(getSession(), bookNameView, style, this);
        }
        if (chapterNameView != null) {
            FontSettings style = getAppConfig().getStyleInfo("ui.selector.chapter", collection, book);
            getFontProvider().applySelectorStyle(getSession(), chapterNameView, style, this);
        }
    }

    /**
     * Width of the visible chapter label, 0 when hidden or absent; computeAvailableTitleWidth
     * subtracts it so the book name leaves room for the label.
     */
    private int chapterLabelWidth() {
        TextView view = this.chapterNameView;
        int width;
        if (view != null && view.getVisibility() == View.VISIBLE) {
            int textWidth = (int) this.chapterNameView.getPaint().measureText(this.chapterNameView.getText().toString());
            // Leave room for the selector arrow when the label is clickable
            width = (this.chapterNameView.isClickable() ? textWidth + dpToPixels(24) : textWidth)
                    + this.chapterNameView.getPaddingLeft() + this.chapterNameView.getPaddingRight();
        } else {
            width = 0;
        }
        return width;
    }

    private boolean isFirstStart() {
        return !getAppContext().getDocumentSession().hasSavedReference();
    }

    /**
     * Same as showScreenTitleFor.
     */
    private void showAnnotationsTitle(String key) {
        showScreenTitle(localizeString(key), "ui.screen-title");
        updateTitleLayout();
    }

    private ContentsFragment findContentsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Contents");
        return fragment != null ? (ContentsFragment) fragment : null;
    }

    /**
     * Only media books can have audio support, and then only when the base allows audio use.
     */
    private boolean hasAudioSupport() {
        return Book.isMediaBook(currentBook()) ? canUseAudio() : false;
    }

    /**
     * Reapplies everything a settings change can affect; called when Back leaves the settings
     * screen (mode 3), before the screen is popped.
     */
    private void applySettings() {
        resetTitleLayout();
        applyDrawerFontSize();
        applyStatusBarStyle();
        getSession().refreshPages();
        applyKeepScreenOn();
        applyAudioSpeed();
        viewFactory().getNotificationHelper().refresh();
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.resetPagers();
        }
    }

    /**
     * The contents title for the current contents item, with the app name passed as the fallback.
     */
    private String buildContentsTitle() {
        String title = getSession().getAppName();
        ContentsFragment fragment = findContentsFragment();
        ContentsItem item = fragment != null ? fragment.getCurrentItem() : null;
        return getSession().getContentsSettings().getTitle(item, title, getSession().getLanguage());
    }

    private boolean isFirstLaunchLayout() {
        return getAppConfig().getSettingsMap().isEnabled("layout-config-first-launch");
    }

    /**
     * The HTML title bar gets a title built from the primary collection, the book and the same
     * chapter label the simple title bar uses.
     */
    private void showChapterInTitleBar(Book book, Term chapter) {
        TitleBarView titleBar = titleBarView;
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
            TitleBuilder builder = new TitleBuilder(getSession());
            String chapterLabel = buildChapterLabel(book, chapter);
            String title = builder.buildTitle(getSession().getPrimaryBook(), book, chapterLabel);
            titleBarView.setTitleHtml(title);
        }
    }

    private Book currentBook() {
        return getSession().getCurrentBook();
    }

    /**
     * True when a toolbar popup is showing, or, if none is, when the viewer has a popup open. Both
     * Back paths close popups first when this is true.
     */
    private boolean hasOpenOverlay() {
        PopupBuilder popup = this.toolbarBuilder;
        boolean open;
        if (popup != null) {
            open = popup.isShowing();
        } else {
            open = false;
        }
        if (!open) {
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                open = fragment.isPopupShowing();
            }
        }
        return open;
    }

    /**
     * Only a non-empty configured colour is applied; an unparseable one becomes black, on the
     * action bar and on the HTML title bar alike.
     */
    private void applyActionBarBackground() {
        ActionBar actionBar = getSupportActionBar();
        String color = actionBarBackgroundColor();
        if (StringUtils.isNotEmpty(color) && actionBar != null) {
            actionBar.setBackgroundDrawable(UnitUtils.colorDrawable(color, Color.BLACK));
            if (titleBarView != null) {
                titleBarView.setBackgroundColor(UnitUtils.parseColor(color, Color.BLACK));
            }
        }
    }

    /**
     * The fragment currently in the container, whatever its tag.
     */
    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(getFragmentContainerId());
    }

    private boolean hasAnnotationMenu() {
        return getAppConfig().isUserDataEnabled() && getSession().hasAnnotations();
    }

    /**
     * Replaces the book and chapter title with a plain screen title. The max width is reset so
     * that a limit set earlier does not cut the text. "ui.screen-title" uses loadTypeface; other
     * style keys use the font provider.
     */
    private void showScreenTitle(String title, String styleKey) {
        hideBookName();
        hideChapterName();
        screenTitleView.setMaxWidth(Integer.MAX_VALUE);
        screenTitleView.setText(title);
        screenTitleView.setVisibility(View.VISIBLE);
        Typeface typeface = styleKey.equals("ui.screen-title") ? loadTypeface(styleKey)
                : getFontProvider().getTypeface(this, getSession(), styleKey);
        getFontProvider().applyTitleStyle(getSession(), screenTitleView, styleKey, typeface);
    }

    /**
     * Turns the deep-link "ref" parameter into a target, or null when it is empty. A book code the
     * session does not know is looked up as an abbreviation; the code is kept as it is when no
     * match is found.
     */
    private LinkTarget getReferenceFromDeepLink() {
        String reference = deepLinkStore().getParameters().getString("ref");
        LinkTarget target;
        if (StringUtils.isNotEmpty(reference)) {
            target = new LinkTarget(reference);
            if (target.hasBook() && !getSession().hasBook(target.getBookCode())) {
                String bookCode = BookCatalog.getCodeByAbbrev(target.getBookCode());
                if (StringUtils.isNotEmpty(bookCode)) {
                    target.setBookCode(bookCode);
                }
            }
        } else {
            target = null;
        }
        return target;
    }

    private void openBookSelector() {
        prepareViewerForNavigation();
        getToolbarBuilder().showBookSelector();
    }

    private void showScreenTitleFor(String key) {
        showScreenTitle(localizeString(key), "ui.screen-title");
        updateTitleLayout();
    }

    /**
     * The full title area: window width minus the toolbar inset and one action button.
     */
    private int computeTitleWidth() {
        return getWindowWidth() - getToolbarWidth() - actionButtonWidth();
    }

    /**
     * Opens only when the session allows chapter selection.
     */
    private void openChapterSelector() {
        if (getSession().hasChapterSelection()) {
            getToolbarBuilder().showChapterSelector(themeColor());
        }
    }

    /**
     * Used by the layout screen: the navigation icon is removed, so the title gets a wider 16 dp
     * start padding than the 1 dp resetTitleLayout sets.
     */
    private void showLayoutTitle(String key) {
        updateTitleLayout();
        findToolbar().setNavigationIcon(null);
        String title = localizeString(key);
        applyTitlePadding(dpToPixels(16), dpToPixels(10));
        showScreenTitle(title, "ui.screen-title");
    }

    /**
     * A notification reference wins over a deep link. The result is logged each time it is not
     * null.
     */
    @Nullable
    private LinkTarget getInitialReference() {
        LinkTarget target = getNotificationReference(getIntent());
        if (target == null) {
            target = getReferenceFromDeepLink();
        }
        if (target != null) {
            Log.i("MainActivity", "Initial reference: " + target.getRef());
        }
        return target;
    }

    /**
     * Loads the book in the primary collection, then the book with the same id in each selected
     * collection, so parallel panes hold the same book.
     */
    private void syncBookState(Book book) {
        getAppContext().getDocumentSession().loadBook(getSession().getPrimaryBook(), book);
        String bookCode = book.getBookId();
        for (Bible collection : getSession().getSelectedBooks()) {
            Book other = collection.findBook(bookCode);
            if (other != null) {
                getAppContext().getDocumentSession().loadBook(collection, other);
            }
        }
    }

    private void updateViewerLayout() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.setupPanels();
        }
    }

    private LayoutModeDialog findLayoutFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Layout");
        return fragment != null ? (LayoutModeDialog) fragment : null;
    }

    /**
     * Measures each row at its natural size (UNSPECIFIED specs) and returns the widest width and
     * the summed height. Example: rows of 120, 180 and 150 px wide and 48 px high give (180, 144).
     * An empty adapter gives (0, 0).
     */
    private Point measureAdapterSize(ListAdapter adapter) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        FrameLayout parent = null;
        View item = null;
        int maxWidth = 0;
        int totalHeight = 0;
        int itemViewType = 0;
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            // A row view is reused only for rows of the same view type; a type change drops it so
            // the adapter inflates a matching one.
            if (type != itemViewType) {
                item = null;
                itemViewType = type;
            }
            if (parent == null) {
                // The parent exists only so that the adapter can inflate rows with layout
                // parameters; it is created once, on the first row.
                parent = new FrameLayout(this);
            }
            item = adapter.getView(i, item, parent);
            item.measure(widthSpec, heightSpec);
            int width = item.getMeasuredWidth();
            totalHeight += item.getMeasuredHeight();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return new Point(maxWidth, totalHeight);
    }

    private void applyAudioState(PlaybackState state) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.applyAudioState(state);
        }
    }

    @Override
    public void onContentsRequested() {
        // Bars are shown before the contents root, so contents never open in full screen.
        showBars();
        openContentsRoot();
    }

    @Override
    public void onMenuStateChanged() {
        refreshToolbarMenuState();
    }

    @Override
    public void onSelectorDismissed(SelectorFragment fragment) {}

    @Override
    public void onFullScreenRequested() {
        hideBars();
        notifyBarsChanged();
    }

    @Override
    protected void onColorThemeChanged() {
        // Each screen that can be shown repaints for the new theme, then the action bar, title and
        // colours are rebuilt.
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.refreshViews();
        }
        SearchFragment searchFragment = findSearchFragment();
        if (searchFragment != null) {
            searchFragment.applyTheme();
        }
        ContentsFragment contentsFragment = findContentsFragment();
        if (contentsFragment != null) {
            contentsFragment.onColorThemeChanged();
        }
        configureActionBar();
        onFragmentChanged();
        refreshColors();
    }

    @Override
    public void onPopupMenuItemSelected(int itemId) {
        // Ids 100 to 102 are viewer actions. Ids 200 to 203 come from the share (200, 201) and
        // save (202, 203) choices of the text-on-image screen. Other ids are ignored.
        switch (itemId) {
            case 100:
            case 101:
            case 102: {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.handleAction(itemId);
                }
                break;
            }
            case 200:
            case 201:
            case 202:
            case 203: {
                TextOnImageFragment fragment = findTextOnImageFragment();
                if (fragment != null) {
                    fragment.onMenuAction(itemId);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The contents screen (mode 51) stores the contents font size; every other screen stores the
     * zoom level. The matching screen is refreshed and preferences are saved.
     */
    @Override
    protected void onFontSizeChanged(int size) {
        if (getCurrentFragmentId() == 51) {
            getAppConfig().setContentsFontSize(size);
            ContentsFragment fragment = findContentsFragment();
            if (fragment != null) {
                fragment.onFontSizeChanged();
            }
        } else {
            getAppConfig().setZoomLevel(size);
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                fragment.onFontSizeChanged();
            }
        }
        savePreferences();
    }

    @Override
    public void onFootnoteSelected(Bible collection, int index, LinkIndex items) {
        // A fresh LinkIndex collects the links inside the popup's HTML, so taps in the popup
        // resolve against the popup's own items.
        HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
        Footnote footnote = items.getFootnote(index);
        LinkIndex popupItems = new LinkIndex();
        String html = builder.renderFootnote(collection, footnote, popupItems);
        getToolbarBuilder().showPopup(html, popupItems, collection);
    }

    @Override
    protected void onLineHeightChanged(int lineHeight) {
        // Line height applies only outside the contents screen, but preferences are saved in
        // either case.
        if (getCurrentFragmentId() != 51) {
            getAppConfig().setLineHeight(lineHeight);
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                fragment.onLineHeightChanged();
            }
        }
        savePreferences();
    }

    @Override
    public void onChapterShown(Book book, Term chapter) {
        // The menu is refreshed too, because the audio toggle depends on the chapter shown.
        updateBookTitle(book, chapter);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onHistoryItemSelected(LinkTarget target) {
        openReference(target);
    }

    @Override
    public void onVerseSelected(Book book, int chapterNumber, int verse) {
        // A different book opens through openBookAt; the same book, or a null one, changes chapter
        // within the current book. Verse 0 means no highlight.
        if (book != null && book != getSession().getCurrentBook()) {
            openBookAt(book, chapterNumber, verse > 0 ? Integer.toString(verse) : "", false);
        } else {
            onChapterSelected(chapterNumber, verse);
        }
    }

    @Override
    public void onResultFound(SearchResult result) {
        SearchFragment fragment = findSearchFragment();
        if (fragment != null) {
            fragment.addResult(result);
        }
    }

    @Override
    public void onCrossReferenceSelected(Bible collection, int index, LinkIndex items) {
        HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
        ExtraText reference = items.getCrossReference(index);
        LinkIndex popupItems = new LinkIndex();
        String html = builder.buildCrossReference(collection, reference, popupItems);
        getToolbarBuilder().showPopup(html, popupItems, collection);
    }

    @Override
    protected void onTransactionReset() {
        // Restarts the startup path without saved state.
        startWithDeepLink(null);
    }

    @Override
    public void onRestartRequested() {
        openStartActivity();
    }

    /**
     * Moves to a chapter of the current book, reusing the viewer when it is shown in mode 50 and
     * its title equals the book id; otherwise a new viewer is shown. updatingReference keeps
     * onPageSelected from acting on the pager moves this causes.
     */
    @Override
    public void onChapterSelected(int chapterNumber, int verse) {
        boolean chapterChanged = true;
        updatingReference = true;
        String bookCode = currentBook().getBookId();
        String reference = bookCode + " " + chapterNumber;
        Log.i("Reference Selected", verse > 0 ? reference + ":" + verse : reference);
        Term chapter = currentBook().findPage(chapterNumber);
        // Pages are compared by identity; the same page object skips the pager move below but
        // still scrolls to a verse.
        if (chapter == getSession().getCurrentPage()) {
            chapterChanged = false;
        }
        stopViewerAudio();
        getSession().setCurrentPage(chapter);
        String highlight = verse > 0 ? Integer.toString(verse) : "";
        getSession().setHighlight(highlight);
        int mode = getCurrentFragmentId();
        AudioPlayerFragment reused = null;
        AudioPlayerFragment viewer;
        if (mode == 50) {
            viewer = findBookViewer();
        } else {
            viewer = null;
        }
        // Without a viewer in mode 50, viewer is null, so reused stays null and a new viewer is
        // created. A viewer for another book also leaves reused null.
        if (viewer != null) {
            if (viewer.getTitle().equals(bookCode)) {
                if (chapterChanged) {
                    viewer.updatePagerPosition(false);
                }
                if (verse > 0) {
                    viewer.scrollToPage(verse);
                }
                reused = viewer;
            }
        } else {
            reused = viewer;
        }
        if (reused == null) {
            AudioPlayerFragment fragment = AudioPlayerFragment.newInstance(bookCode);
            showFragment(fragment, "BookViewer");
            fragment.updatePagerPosition(false);
        }
        setCurrentFragmentId(50);
        onFragmentChanged();
        savePreferences();
        // Audio that was on in any state other than OFF starts again on the new chapter.
        if (audioController().getState() != PlaybackState.OFF) {
            startAudio();
        }
        addToHistory();
        updatingReference = false;
    }

    @Override
    protected void onDisplaySettingsChanged() {
        configureActionBar();
        onFragmentChanged();
        refreshColors();
    }

    /**
     * Called when the layout screen closes. Nothing changed with a viewer shown means Back;
     * otherwise books and collections are reloaded and either the viewer reopens on the matching
     * book or the screen is replaced by contents or the start screen.
     */
    @Override
    public void onConfirmChanged(boolean changed) {
        if (!changed && isBookViewerShown()) {
            onBackPressed();
        } else {
            getSession().reloadBooks();
            for (Bible collection : getSession().getSelectedBooks()) {
                getAppContext().getDocumentSession().reloadCollection(collection);
            }
            if (isBookViewerShown()) {
                Book current = getSession().getCurrentBook();
                if (current != null) {
                    Bible collection = getSession().getSelectedBooks().get(0);
                    String bookCode = current.getBookId();
                    Book book = collection.findBook(bookCode);
                    // When the first selected collection lacks the current book, a New Testament
                    // book maps to that collection's first New Testament book, and anything else,
                    // or a failed mapping, maps to its first book.
                    if (book == null) {
                        if (BookCatalog.isNewTestament(bookCode)) {
                            book = collection.getFirstNewTestamentBook();
                        }
                        if (book == null) {
                            book = collection.getFirstBook();
                        }
                    }
                    getSession().setCurrentBook(book);
                    syncBookState(book);
                    Term chapter = getSession().getCurrentPage();
                    int chapterNumber;
                    if (chapter != null) {
                        chapterNumber = chapter.getNumber();
                    } else {
                        chapterNumber = book.getFirstPageNumber();
                    }
                    // The previous page number is kept when the new book shows that page;
                    // otherwise the book's first page number is used.
                    openBookAt(book, !book.hasVisiblePage(chapterNumber) ? book.getFirstPageNumber() : chapterNumber, "",
                            false);
                }
            } else {
                removeCurrentFragment();
                if (isContentsMode()) {
                    openContents();
                } else {
                    openStartScreen();
                }
                onFragmentChanged();
            }
        }
    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {
        String html = new AnnotationHtmlBuilder(getSession()).build(annotation);
        LinkIndex items = new LinkIndex();
        // The annotation is registered so that links in its popup resolve to it.
        items.register(annotation);
        getToolbarBuilder().showPopup(html, items, null);
    }

    @Override
    public void onFindText(String text) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.selectFile(text, false);
        }
    }

    @Override
    public void onSearchStarted() {
        // Mode 2 gives the search title and makes the book name act as Back.
        setCurrentFragmentId(2);
        onFragmentChanged();
    }

    @Override
    public void onItemSelected(int index) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.setActivePane(index);
        }
    }

    @Override
    public void onEntrySelected(ContentEntry entry) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.showEntry(entry);
        }
    }

    @Override
    public void onScreenRefresh() {
        hideKeyboard();
        onFragmentChanged();
    }

    @Override
    public void onDoubleTap() {
        // Double-tap toggles the bars only with the "full-screen-double-tap" feature: they hide
        // when the action bar shows and show otherwise. The viewer then animates its panels and
        // drops its selection.
        if (getAppConfig().hasFeature("full-screen-double-tap")) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                hideBars();
            } else {
                showBars();
            }
            notifyDoubleTap();
            clearViewerSelection();
            notifyBarsChanged();
        }
    }

    /**
     * Rebuilds the title for the current mode, refreshes the menu and always rebuilds the drawer,
     * even before the action bar exists. Every screen change calls it after setting the mode.
     */
    @Override
    protected void onFragmentChanged() {
        ActionBar actionBar = getSupportActionBar();
        if (hasActionBarAndTitle() && actionBar != null) {
            resetTitleLayout();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title width is reset so that non-book screens give the menu the whole bar; modes
            // 50 and 53 recompute it through updateBookTitle.
            titleWidth = 0;
            actionBar.setIcon(android.R.color.transparent);
            // In edit mode the custom title shows the book title and page number. The DONE text
            // shows only when the screen width exceeds 720; narrower screens keep the icon alone.
            if (actionBar.getCustomView() != null && actionBar.getCustomView() == actionBarView) {
                String title = getSession().getCurrentBook().getTitle();
                String fullTitle = getSession().getCurrentPage() != null
                        ? title + " " + getSession().getCurrentPage().getNumber() : title;
                titleText.setText(fullTitle);
                if (UnitUtils.getScreenWidth(this) > 720) {
                    doneButton.setText("DONE");
                    doneButton.setCompoundDrawablePadding(dpToPixels(8));
                } else {
                    doneButton.setText("");
                    doneButton.setCompoundDrawablePadding(0);
                }
            }
            // Mode 0 means no mode is known; syncFragmentId derives one before the switch reads
            // it.
            if (getCurrentFragmentId() == 0) {
                syncFragmentId();
            }
            int mode = getCurrentFragmentId();
            switch (mode) {
                case 1:
                    showScreenTitleFor("Menu_About");
                    break;
                case 2: {
                    String title;
                    // The search title comes from the search configuration only once results
                    // exist; before that it is the localized "Menu_Search".
                    if (getSearchConfig() != null && getSession().hasSearchResults()) {
                        title = getSearchConfig().getTitle();
                    } else {
                        title = localizeString("Menu_Search");
                    }
                    showScreenTitle(title, "ui.screen-title");
                    updateTitleLayout();
                    break;
                }
                case 3:
                    showScreenTitleFor("Settings_Title");
                    break;
                case 4:
                    showScreenTitleFor("Menu_Share_App");
                    break;
                case 5:
                    showScreenTitle(localizeString("Security_Calculator"), "ui.screen-title");
                    break;
                case 6:
                    updateTitleLayout();
                    break;
                case 7:
                    showScreenTitle("", "ui.screen-title");
                    updateTitleLayout();
                    break;
                case 20:
                case 21:
                    showScreenTitleFor("Menu_Users_List");
                    break;
                case 22:
                case 23:
                    showScreenTitleFor("Menu_Users_Add");
                    break;
                case 24:
                    showScreenTitle(getAppConfig().getProjectConfig().getFeatures().getDefaultText("Access_Add_User_Title"),
                            "ui.screen-title");
                    break;
                case 30:
                    showScreenTitleFor("Account_Page_Title");
                    break;
                case 31:
                    showScreenTitleFor("Account_Sign_Up_Title");
                    break;
                case 32:
                    showScreenTitleFor("Account_Sign_In_Title");
                    break;
                case 33:
                    showScreenTitleFor("Account_Change_Password");
                    break;
                case 34:
                    showScreenTitleFor("Account_Change_Profile");
                    break;
                case 35:
                    showScreenTitleFor("Account_Enter_Password");
                    break;
                case 50:
                case 53: {
                    BibleReader library = getSession();
                    Term noChapter = null;
                    Book book;
                    if (library != null) {
                        book = getSession().getCurrentBook();
                    } else {
                        book = null;
                    }
                    if (book != null) {
                        updateBookSelectorsView();
                        updateBookTitle(book, getSession() != null ? getSession().getCurrentPage() : noChapter);
                    }
                    // Show the up arrow instead of the drawer icon when the screen has a parent
                    boolean showUpArrow = Book.isSongBookRecord(book) && getCurrentFragmentId() == 50 || getSession().hasContents()
                            && (Book.isContentsBook(book)
                            || getSession().getContentsSettings().getNavigationMode() == NavigationMode.UP_NAVIGATION);
                    // The drawer icon shows unless the Up arrow applies: a song-book record in the
                    // viewer, or contents mode with a contents book or Up navigation.
                    getDrawerToggle().setDrawerIndicatorEnabled(!showUpArrow);
                    break;
                }
                case 51: {
                    String contentsTitle = buildContentsTitle();
                    if (StringUtils.isNotEmpty(contentsTitle)) {
                        showScreenTitle(contentsTitle, "ui.contents-title");
                    } else {
                        hideScreenTitle();
                        hideBookName();
                        hideChapterName();
                    }
                    boolean hasBackStack = getAppContext().hasContentsBackStack();
                    // On a contents page with a back stack the Up arrow replaces the drawer icon.
                    getDrawerToggle().setDrawerIndicatorEnabled(!hasBackStack);
                    break;
                }
                case 52:
                    showLayoutTitle("Layout_Screen_Title");
                    break;
                case 60:
                    showAnnotationsTitle("Annotation_Bookmarks");
                    break;
                case 61:
                    showAnnotationsTitle("Annotation_Highlights");
                    break;
                case 62:
                    showAnnotationsTitle("Annotation_Notes");
                    break;
                case 63:
                case 64:
                    // Mode 63 is set by onAddNote and mode 64 by editAnnotationNote, giving the
                    // add and edit titles.
                    showScreenTitle(localizeString(getCurrentFragmentId() == 63 ? "Annotation_Note_Add" : "Annotation_Note_Edit"),
                            "ui.screen-title");
                    updateTitleLayout();
                    break;
                case 70:
                    showScreenTitleFor("Menu_History");
                    break;
                case 71:
                    showScreenTitleFor("Menu_Downloads");
                    break;
                case 75:
                    showScreenTitleFor("Text_On_Image_Title");
                    break;
                case 76:
                    showScreenTitleFor("Crop_Image_Title");
                    break;
                case 77:
                    showScreenTitleFor("Edit_Text_On_Image_Title");
                    break;
                default:
                    break;
            }
            supportInvalidateOptionsMenu();
        }
        updateDrawer();
    }

    @Override
    public void onRelatedReferenceSelected(Bible collection, int index, LinkIndex items) {
        HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
        ExtraText reference = items.getCrossReference(index);
        LinkIndex popupItems = new LinkIndex();
        String html = builder.buildCrossReference(collection, reference, popupItems);
        getToolbarBuilder().showPopup(html, popupItems, collection);
    }

    @Override
    protected void resetTitleLayout() {
        super.resetTitleLayout();
        // Padding of 1 dp at the start and 10 dp at the end, mirrored for right-to-left by
        // applyTitlePadding.
        applyTitlePadding(dpToPixels(1), dpToPixels(10));
    }

    @Override
    public void onViewerTouched() {
        clearViewerSelection();
    }

    @Override
    protected int getFragmentContainerId() {
        // onCreate gives the layout's content frame this id, so every transaction and
        // currentFragment use the same container.
        return R.id.content;
    }

    @Override
    public boolean onCollectionSelected(Bible collection, boolean longPress) {
        AudioPlayerFragment fragment = findBookViewer();
        return fragment != null ? fragment.showTextSelectBar(collection, longPress) : false;
    }

    @Override
    public void onSearchFinished() {
        // The search screen is told only when the search ended without results.
        if (!getSession().hasSearchResults()) {
            SearchFragment fragment = findSearchFragment();
            if (fragment != null) {
                fragment.onSearchFinished();
            }
        }
    }

    @Override
    public void editAnnotationNote(Annotation annotation) {
        showFragment(NoteFragment.newEditNote(annotation), "Annotation_Note");
        setCurrentFragmentId(64);
        onFragmentChanged();
    }

    @Override
    protected int getDefaultLayoutDirection() {
        // The primary collection's script direction sets the default layout direction.
        return getSession().getPrimaryBook().isRightToLeft() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    @Override
    public void onAddNote(Bible collection, Book book, Term chapter, SortedNameList selection) {
        // The first selected item anchors the new note; an empty selection is ignored.
        if (!selection.isEmpty()) {
            showFragment(NoteFragment.newNote(collection, book, chapter, selection.get(0)),
                    "Annotation_Note");
            setCurrentFragmentId(63);
            onFragmentChanged();
        }
    }

    @Override
    public void onChapterNumberSelected(int chapterNumber) {
        onChapterSelected(chapterNumber, 0);
    }

    @Override
    public void onChapterItemSelected(SearchEntry item) {
        openBookAt(currentBook(), item.getPage(), "", false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back first closes any popup and records the time. A Back press within 1000 ms of that is
        // swallowed. Example: a popup closed at t, a press at t+400 ms is ignored and one at
        // t+1200 ms goes through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            long now = System.currentTimeMillis();
            if (hasOpenOverlay()) {
                closePopups();
                lastBackPressTime = now;
                return true;
            }
            // Ignore a back press that follows closing a popup too quickly
            if (now - lastBackPressTime < 1000L) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResultChosen(int index) {
        // Opens the chosen result in the primary collection as opened from a link, with its
        // starting verse highlighted.
        LinkTarget target = getSession().getSearchResults().get(index).getReference();
        Book book = getSession().getPrimaryBook().findBook(target.getBookCode());
        setCurrentFragmentId(50);
        openBookAt(book, target.getChapter(), target.getVerseStart(), true);
    }

    /**
     * Opens a book picked from the primary collection. Song books open their list. Otherwise the
     * first page opens (the first visible one when "hide-empty-chapters" is on), then the front
     * matter as chapter 0, and a book with neither shows a message.
     */
    @Override
    public void onBookSelected(int index) {
        Book book = getSession().getPrimaryBook().getBooks().get(index);
        syncBookState(book);
        Term chapter;
        if (getAppConfig().getSettingsMap().isEnabled("hide-empty-chapters")) {
            chapter = book.getFirstVisiblePage();
        } else {
            chapter = book.getFirstPage();
        }
        if (book.isSongBook()) {
            openSongsForBook(book);
        } else if (chapter != null) {
            openBookAt(book, chapter.getNumber(), "", false);
        } else if (book.hasFrontMatter()) {
            openBookAt(book, 0, "", false);
        } else {
            showMessage(getAppContext().getString(R.string.app_name), "No content found in book '" + book.getBookId() + "'");
        }
    }

    @Override
    public void onPageRequested(int page) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.scrollToPage(page);
        }
    }

    @Override
    public void onSearchCancelled() {
        SearchFragment fragment = findSearchFragment();
        if (fragment != null) {
            fragment.onSearchStopped();
        }
    }

    @Override
    public void onLinkSelected(Link link, String text) {
        // The highlight is always cleared. A link opens in the other pane only in the two-pane
        // layout with its "link" setting enabled; otherwise nothing else happens here.
        getSession().setHighlight("");
        if (link != null) {
            LayoutMode layoutMode = getAppConfig().getLayoutMode();
            LayoutMode twoPane = LayoutMode.TWO_PANE;
            if (layoutMode == twoPane && getAppConfig().getLayouts().getLayout(twoPane).getSettings().isEnabled("link")) {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.openLinkInOtherPane(link, text);
                }
            }
        }
    }

    /**
     * With the drawer icon shown, Home toggles the drawer when it exists and is unlocked. With the
     * Up arrow, a song-book record in the viewer returns to its song list, contents modes (50, 51,
     * 53) go up a contents level, and anything else acts as Back.
     */
    @Override
    public void onHomePressed() {
        int mode = getCurrentFragmentId();
        if (getDrawerToggle().isDrawerIndicatorEnabled()) {
            if (hasDrawer() && isDrawerUnlocked()) {
                toggleDrawer();
            }
        } else {
            Book book = getSession().getCurrentBook();
            if (Book.isSongBookRecord(book) && mode == 50) {
                openSongsForBook(book);
            } else if (getSession().hasContents() && (mode == 51 || mode == 50 || mode == 53)) {
                navigateUp();
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    public void onAnnotationEdit(Annotation annotation) {
        editAnnotationNote(annotation);
    }

    @Override
    public void onPopupClosed() {
        hideKeyboard();
        // Audio resumes after a popup closes only when the controller says it was playing before.
        if (audioController().shouldResume()) {
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                fragment.resumeAudio();
            }
        }
    }

    @Override
    public void onToolbarCommand(int command) {
        // The base handles the command first; the cases here add viewer and text-on-image actions,
        // and other commands are left to the base.
        super.onToolbarCommand(command);
        switch (command) {
            case 201: {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.showPlayer();
                }
                break;
            }
            case 202: {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.playVideos();
                }
                break;
            }
            case 205: {
                TextOnImageFragment fragment = findTextOnImageFragment();
                if (fragment != null) {
                    fragment.shareImage();
                }
                break;
            }
            case 206: {
                TextOnImageFragment fragment = findTextOnImageFragment();
                if (fragment != null) {
                    fragment.shareImageText();
                }
                break;
            }
            case 207: {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.shareSelectedAudio();
                }
                break;
            }
            case 208: {
                AudioPlayerFragment fragment = findBookViewer();
                if (fragment != null) {
                    fragment.shareSelectedVideo();
                }
                break;
            }
            case 209: {
                TextOnImageFragment fragment = findTextOnImageFragment();
                if (fragment != null) {
                    fragment.selectBackgroundImage();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onEditTextOnImage(Bible collection, Book book, String text, String referenceText) {
        showFragment(EditTextOnImageFragment.newInstance(text, referenceText), "Edit_Text_On_Image");
        onFragmentChanged();
    }

    @Override
    public void openLayoutScreen() {
        // The layout screen opens only when the configured layouts can change.
        if (getAppConfig().getLayouts().canChange()) {
            showFragment(LayoutModeDialog.newInstance(getSession()), "Layout");
            onFragmentChanged();
        }
    }

    @Override
    public void onOpenTextOnImage(LinkTarget target, String referenceTitle, String text) {
        showFragment(TextOnImageFragment.newInstance(target, referenceTitle, text), "Text_On_Image");
        onFragmentChanged();
    }

    @Override
    public void onItemSelected(LayoutMode layoutMode, int position, Bible collection) {
        LayoutModeDialog fragment = findLayoutFragment();
        if (fragment != null) {
            fragment.setItem(layoutMode, position, collection);
        }
    }

    @Override
    public void onContentsShown() {
        // The mode is set first, because applyBackgroundColor and onFragmentChanged read it.
        setCurrentFragmentId(51);
        applyBackgroundColor();
        onFragmentChanged();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Opens a reference from a popup: the popup is dismissed and, for a collection other than the
     * primary one, the session shows that collection alone. Nothing happens when the collection or
     * book is not found.
     */
    @Override
    public void onCollectionReferenceSelected(Bible collection, LinkTarget target) {
        BibleReader library = getSession();
        Book book;
        if (collection != null) {
            book = collection.findBook(target.getBookCode());
        } else {
            book = null;
        }
        if (book != null) {
            getToolbarBuilder().dismiss();
            if (collection != library.getPrimaryBook()) {
                getSession().showSingleBook(collection);
            }
            syncBookState(book);
            openBookAtTarget(book, target, false);
        }
    }

    @Override
    public void onImageSelected(int index, LinkIndex items) {
        openImageViewer(items.getImagePath(index));
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Only the viewer (mode 50) replaces the text selection menu.
        if (getCurrentFragmentId() == 50) {
            configureTextSelectionMenu(mode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 900 returns by going back. Request 2000 delivers a picked image: on Android Q
        // and later it is copied into the file store, earlier versions resolve its file path. The
        // path is used in onResume. Other requests go to the base.
        if (requestCode != 900) {
            if (requestCode != 2000) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    Log.i("TextOnImage", "Uri: " + data);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        pendingImagePath = getAppContext().getDocumentSession().getFileStore().copyImage(data);
                    } else {
                        pendingImagePath = FileUtils.getPath(this, data);
                        Log.i("TextOnImage", "Image Selected: " + StringUtils.getFileName(pendingImagePath));
                    }
                }
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window uses a 32-bit RGBA pixel format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Back resolves in order: popups, the drawer, a pinned transaction, edit mode, then per-mode
     * handling. Cases that set handled to false fall through to the default back stack pop below.
     */
    @Override
    public void onBackPressed() {
        int mode = getCurrentFragmentId();
        boolean overlayOpen = hasOpenOverlay();
        boolean handled = true;
        if (overlayOpen) {
            closePopups();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else if (hasTransactionPin()) {
            // A pinned transaction pops everything down to and including the pin; the mode is then
            // re-derived from 0.
            getSupportFragmentManager().popBackStackImmediate(getTransactionPin(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            clearTransactionPin();
            setCurrentFragmentId(0);
            onFragmentChanged();
        } else if (getSession().isEditing()) {
            disableEditing();
        } else if (mode == 3) {
            // Settings are applied before leaving the settings screen, which is then popped by the
            // default path.
            applySettings();
            handled = false;
        } else if (mode == 51) {
            resetAudio();
            ContentsFragment fragment = findContentsFragment();
            // Contents pages go back within their own stack; at the root the default pop runs.
            if (fragment != null && getAppContext().hasContentsBackStack()) {
                fragment.goBack();
            } else {
                handled = false;
            }
        } else if (mode == 5) {
            moveTaskToBack(true);
        } else if (mode == 75 && !isBookViewerShown()) {
            removeCurrentFragment();
            reopenCurrentBook(true);
        } else {
            handled = false;
        }
        if (!handled) {
            resetAudio();
            unregisterForBackStack();
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                // Back press after the state was saved is ignored
            }
            // The mode is reset to 0 so onFragmentChanged re-derives it for whatever screen is now
            // shown.
            setCurrentFragmentId(0);
            onFragmentChanged();
            // Landing back on contents shows the bars and drops one contents stack entry, then
            // refreshes the title again because the drawer icon depends on that stack.
            if (getCurrentFragmentId() == 51) {
                showBars();
                getAppContext().popContentsBackStack();
                onFragmentChanged();
            }
        }
    }

    /**
     * Only logs portrait or landscape; other orientations return before logging.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        String message;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
            message = "Orientation: landscape";
        } else {
            message = "Orientation: portrait";
        }
        Log.i("Configuration", message);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Saved state goes to the base only when app data is initialized; otherwise it is dropped
        // so that no fragments are restored before their data exists. Loading then runs the base's
        // step task behind a progress dialog.
        super.onCreate(getAppContext().isInitialized() ? bundle : null);
        if (!getAppContext().isInitialized()) {
            this.loading = true;
            createProgressDialog();
            new BaseDrawerActivity.StepTask().execute(new Void[0]);
        }
        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        ensureContentView();
        setupDrawer(R.id.drawer_layout, R.id.nav_view);
        ((LinearLayout) rootView.findViewById(R.id.content_frame)).setId(getFragmentContainerId());
        refreshStateOnCreate();
        boolean isLoading = this.loading;
        if (!isLoading) {
            savedState = bundle;
        }
        // firstLaunch is true only when no loading is needed; otherwise onInitialized starts the
        // reader.
        firstLaunch = !isLoading;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item is inflated here; onPrepareOptionsMenu decides which are visible.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Forwards copy (5001), share (5002) and note (5003) from the text selection menu to the
        // viewer, and only in mode 50. Returning false leaves the event to other handlers as well.
        if (getCurrentFragmentId() == 50) {
            AudioPlayerFragment fragment = findBookViewer();
            if (fragment != null) {
                switch (item.getItemId()) {
                    case 5001:
                        fragment.requestCopy();
                        break;
                    case 5002:
                        fragment.requestShare();
                        break;
                    case 5003:
                        fragment.requestNote();
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches drawer items by the ids updateDrawer assigns. Items 350 and 400 ask for the PIN
     * first when one is set.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        closeDrawer();
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case 300:
                showShareFragment();
                break;
            case 310:
                openDownloads();
                break;
            case 330:
                showLoginFragment();
                break;
            case 350:
                if (hasPin()) {
                    showPinEntryIfNeeded();
                } else {
                    onNavigationItem(1);
                }
                break;
            case 360:
                showUsersList();
                break;
            case 100:
                openContentsRoot();
                break;
            case 101:
                openSearch();
                break;
            case 102:
                openLayoutScreen();
                break;
            case 103:
                openHistory();
                break;
            case 200:
                openBookmarks();
                break;
            case 201:
                openNotes();
                break;
            case 202:
                openHighlights();
                break;
            case 400:
                if (hasPin()) {
                    showPinEntryForSettings();
                } else {
                    openSettings();
                }
                break;
            case 401:
                openTextAppearance();
                break;
            case 402:
                openAbout();
                break;
            default: {
                // Items from 1000 up are the configured navigation links
                int index = item.getItemId() - 1000;
                if (index >= 0) {
                    handleMenuClick(getAppConfig().getImageSets().get(index));
                }
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Handles a new intent unless it carries a notification reference. The intent is stored first
     * so that getInitialReference reads it. Open popups or the drawer close, audio resets, and
     * after access and deep-link parsing a found reference opens as from a link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("MainActivity", "Intent: " + intent.toUri(0));
        if (getNotificationReference(intent) == null) {
            setIntent(intent);
            if (hasOpenOverlay()) {
                closePopups();
            } else if (isDrawerOpen()) {
                closeDrawer();
            }
            resetAudio();
            checkAccessAndProceed(new ResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        ReadyCallback callback = new ReadyCallback() {
                            @Override
                            public void onReady() {
                                LinkTarget target = getInitialReference();
                                if (target != null) {
                                    applyReference(target);
                                    reopenCurrentBook(true);
                                }
                            }
                        };
                        handleDeepLink(callback);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mode = getCurrentFragmentId();
        int itemId = item.getItemId();
        // Editing items insert markers through insertEditorText; Done, Discard, Share and Save act
        // by the current mode, and unknown items go to the base.
        if (itemId == android.R.id.home) {
            onHomePressed();
        } else if (item.getItemId() == R.id.menu_edit) {
            enableEditing();
        } else if (item.getItemId() == R.id.menu_insert_p) {
            insertEditorText("\\p ", true);
        } else if (item.getItemId() == R.id.menu_insert_q1) {
            insertEditorText("\\q1 ", true);
        } else if (item.getItemId() == R.id.menu_insert_s) {
            insertEditorText("\\s ", true);
        } else if (item.getItemId() == R.id.menu_insert_f) {
            insertEditorText("\\f +  \\f*", false);
        } else if (item.getItemId() == R.id.menu_insert_other) {
            insertEditorText("\\", false);
        } else if (item.getItemId() == R.id.menu_undo) {
            // Undo and redo are shown only when getEditHistory returns non-null (see
            // onPrepareOptionsMenu).
            getEditHistory().undo();
        } else if (item.getItemId() == R.id.menu_redo) {
            getEditHistory().redo();
        } else if (item.getItemId() == R.id.menu_find) {
            openSearch();
        } else if (item.getItemId() == R.id.menu_layout) {
            openLayoutScreen();
        } else if (item.getItemId() == R.id.menu_audio_on) {
            turnAudioOn();
        } else if (item.getItemId() == R.id.menu_audio_off) {
            turnAudioOff();
        } else if (item.getItemId() == R.id.menu_text_appearance) {
            openTextAppearance();
        } else if (item.getItemId() == R.id.menu_done) {
            if (mode == 63 || mode == 64) {
                saveAnnotationNote();
            } else if (mode == 76) {
                finishCropImage();
            } else if (mode == 77) {
                finishEditTextOnImage();
            }
        } else if (item.getItemId() == R.id.menu_discard) {
            if (mode == 63 || mode == 64) {
                discardAnnotationNote();
            }
        } else if (item.getItemId() == R.id.menu_share) {
            if (mode == 20) {
                shareUserList();
            } else if (mode == 75) {
                shareTextOnImage();
            } else {
                shareAnnotations();
            }
        } else if (item.getItemId() == R.id.menu_save) {
            if (mode == 75) {
                saveTextOnImage();
            }
        } else if (item.getItemId() == R.id.menu_filter) {
            showSortPopup(findViewById(R.id.menu_filter));
        } else if (item.getItemId() == R.id.menu_clear_history) {
            clearHistory();
        } else if (item.getItemId() == R.id.menu_fullscreen) {
            onFullScreenRequested();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * A user page swipe in the viewer stops audio, clears the selection, moves the document
     * session to the new page index, refreshes the title, marks audio paused, saves and adds
     * history. It is ignored while updatingReference is set.
     */
    @Override
    public void onPageSelected(int position) {
        if (!updatingReference) {
            stopViewerAudio();
            // The page left's audio is stopped, not only paused, so Play plays the page shown.
            if (audioController().getSession() != null) {
                audioController().getSession().stop();
            }
            clearViewerSelection();
            Bible collection = getSession().findBookOf(getSession().getCurrentBook());
            // The position is given as a page index of the collection that holds the current book.
            getAppContext().getDocumentSession().setCurrentPage(collection, position);
            onFragmentChanged();
            applyAudioState(PlaybackState.PAUSED);
            savePreferences();
            addToHistory();
        }
    }

    /**
     * The receiver is unregistered, viewer timers pause, and preferences and user data are saved
     * so the reading position survives the activity being stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        pauseTimers();
        hideKeyboard();
        savePreferences();
        saveUserData();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Nothing is adjusted while loading or before initialization, so items stay as inflated.
        if (!loading && getAppContext().isInitialized()) {
            Typeface typeface = getFontProvider().getTypeface(this, getSession(), "ui.menu");
            boolean editing = getSession().isEditing();
            MenuItem editItem = menu.findItem(R.id.menu_edit);
            setMenuItemTitle(editItem, "Menu_Edit", typeface);
            // Editing needs the "editor" feature and a session that is not read-only.
            boolean editorEnabled = getAppConfig().hasFeature("editor") && !getSession().isReadOnly();
            editItem.setVisible(editorEnabled && !editing);
            MenuItem undoItem = menu.findItem(R.id.menu_undo);
            MenuItem redoItem = menu.findItem(R.id.menu_redo);
            EditorHelper history = getEditHistory();
            if (editorEnabled && editing && history != null) {
                undoItem.setVisible(history.canUndo());
                // Redo also shows whenever undo is possible.
                redoItem.setVisible(history.canRedo() || history.canUndo());
            } else {
                undoItem.setVisible(false);
                redoItem.setVisible(false);
            }
            MenuItem insertItem = menu.findItem(R.id.menu_insert);
            setMenuItemTitle(insertItem, "Editor_Insert", typeface);
            insertItem.setVisible(editing);
            setMenuItemTitle(menu.findItem(R.id.menu_insert_p), "Editor_Insert_Paragraph", typeface);
            setMenuItemTitle(menu.findItem(R.id.menu_insert_q1), "Editor_Insert_Poetry", typeface);
            setMenuItemTitle(menu.findItem(R.id.menu_insert_s), "Editor_Insert_SubHeading", typeface);
            setMenuItemTitle(menu.findItem(R.id.menu_insert_f), "Editor_Insert_Footnote", typeface);
            setMenuItemTitle(menu.findItem(R.id.menu_insert_other), "Editor_Insert_Other", typeface);
            int mode = getCurrentFragmentId();
            boolean isContents = mode == 51;
            boolean isCropImage = mode == 76;
            boolean isNote = mode == 63 || mode == 64;
            boolean isEditText = mode == 77;
            boolean isViewer = mode == 50;
            boolean isSongs = mode == 53;
            boolean isAnnotationList = mode == 60 || mode == 62 || mode == 61;
            boolean isQuiz = Book.isQuizBook(currentBook());
            boolean audioToggle = isAudioToggleEnabled();
            boolean audioOn = isAudioOnForBook();
            MenuItem audioOnItem = menu.findItem(R.id.menu_audio_on);
            MenuItem audioOffItem = menu.findItem(R.id.menu_audio_off);
            audioOnItem.setVisible(audioToggle && !audioOn);
            audioOffItem.setVisible(audioToggle && audioOn);
            MenuItem searchItem = menu.findItem(R.id.menu_find);
            setMenuItemTitle(searchItem, "Menu_Search", typeface);
            // Search shows in the viewer, contents and song list, but never for quiz books.
            searchItem.setVisible(getAppConfig().hasFeature("search") && (isViewer || isContents || isSongs) && !isQuiz);
            MenuItem layoutItem = menu.findItem(R.id.menu_layout);
            setMenuItemTitle(layoutItem, "Menu_Layout", typeface);
            layoutItem.setVisible(getSession().getBooks().size() > 1 && isViewer && !isQuiz
                    && getAppConfig().hasFeature("layout-config-change-toolbar-button"));
            MenuItem textAppearanceItem = menu.findItem(R.id.menu_text_appearance);
            textAppearanceItem.setIcon(getDrawable(R.drawable.ic_text_appearance, Color.WHITE));
            setMenuItemTitle(textAppearanceItem, "Menu_Text_Appearance", typeface);
            boolean showTextAppearance;
            if (isViewer) {
                showTextAppearance = currentBook() != null && !currentBook().isFullScreen()
                        && getAppConfig().hasTextSliders();
            } else if (isContents) {
                showTextAppearance = getSession().getContentsSettings().getFeatures().isEnabled("show-text-size-button");
            } else {
                showTextAppearance = false;
            }
            textAppearanceItem.setVisible(showTextAppearance);
            MenuItem discardItem = menu.findItem(R.id.menu_discard);
            discardItem.setIcon(getDrawable(R.drawable.ic_discard, Color.WHITE));
            discardItem.setVisible(isNote);
            MenuItem doneItem = menu.findItem(R.id.menu_done);
            doneItem.setIcon(getDrawable(R.drawable.ic_done, Color.WHITE));
            doneItem.setVisible(isNote || isCropImage || isEditText);
            MenuItem shareItem = menu.findItem(R.id.menu_share);
            shareItem.setIcon(getDrawable(R.drawable.ic_share, Color.WHITE));
            shareItem.setVisible(isAnnotationList || mode == 20 || mode == 75);
            MenuItem saveItem = menu.findItem(R.id.menu_save);
            saveItem.setIcon(getDrawable(R.drawable.ic_save, Color.WHITE));
            saveItem.setVisible(mode == 75);
            MenuItem filterItem = menu.findItem(R.id.menu_filter);
            filterItem.setIcon(getDrawable(R.drawable.ic_filter, Color.WHITE));
            filterItem.setVisible(isAnnotationList);
            MenuItem clearHistoryItem = menu.findItem(R.id.menu_clear_history);
            clearHistoryItem.setIcon(getDrawable(R.drawable.ic_clear, Color.WHITE));
            clearHistoryItem.setVisible(mode == 70);
            // The full-screen item shows in the viewer for full-screen books, and in mode 7.
            boolean showFullScreen = isViewer ? currentBook() != null && currentBook().isFullScreen() : mode == 7;
            MenuItem fullScreenItem = menu.findItem(R.id.menu_fullscreen);
            fullScreenItem.setIcon(getDrawable(R.drawable.ic_fullscreen, Color.WHITE));
            fullScreenItem.setVisible(showFullScreen);
            // Overflow items are hidden last, once every visibility above is settled.
            hideOverflowItems(menu);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the startup path once, on the first resume after an already-initialized onCreate.
        if (firstLaunch) {
            firstLaunch = false;
            checkAccessAndStart();
        }
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
        refreshStateOnResume();
        // An image picked in onActivityResult opens the crop screen once; the path is cleared
        // right after.
        if (StringUtils.isNotEmpty(pendingImagePath)) {
            openCropImage();
            pendingImagePath = null;
        }
    }

    @Override
    public void onShowAudioSettingsMenu(View view) {
        showAudioSpeedPopup(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterDownloadReceiver();
    }

    @Override
    public void onItemPreviewed(LayoutMode layoutMode, int position, Bible collection) {
        // The book chooser dialog reports back through this activity's listener methods.
        BookChooserDialog dialog = BookChooserDialog.newInstance(layoutMode, position, collection);
        dialog.setBible(getSession());
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager().beginTransaction(), "Layout_Selector");
    }

    @Override
    public void onTextSizeChanged() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.onFontSizeChanged();
        }
    }

    @Override
    public void onAudioAction(String audioId, PlaybackService.Action action) {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.onAudioAction(audioId, action);
        }
    }

    @Override
    public void onBookTitleChanged(Book book) {
        if (book != null) {
            updateBookTitle(book, getSession() != null ? getSession().getCurrentPage() : null);
        }
    }

    @Override
    public void onShowBars() {
        showBars();
        notifyBarsChanged();
    }

    @Override
    protected void onInitialized() {
        // Loading is done: the saved state is dropped, so initializeReader picks a first screen,
        // and startup begins.
        loading = false;
        savedState = null;
        checkAccessAndStart();
    }

    @Override
    public void onContentsLinkSelected(ContentsLinkEvent event) {
        // A layout carried by the contents link is applied first, so the primary collection below
        // is the layout's. A song book with a chapter below 1 opens its song list; any other
        // target opens the book at the target.
        LinkTarget target = event.getReference();
        if (event.hasLayout()) {
            BookSelection layout = event.getLayout();
            getSession().getAppSettings().setLayoutMode(layout.getLayout());
            getSession().applyBookSelection(layout);
        }
        Bible collection = getSession().getPrimaryBook();
        if (collection != null) {
            Book book = collection.findBook(target.getBookCode());
            if (book != null) {
                syncBookState(book);
                int chapterNumber = target.getChapter();
                if (book.isSongBook() && chapterNumber < 1) {
                    openSongsForBook(book);
                } else {
                    openBookAtTarget(book, target, false);
                }
            }
        }
    }

    /**
     * Resolves the collection: the target's named collection if known; otherwise the given
     * collection when it has the book, else the first session collection that does. Nothing
     * happens unless the book exists and shows the target chapter.
     */
    @Override
    public void onScriptureReferenceSelected(Bible collection, LinkTarget target, int source) {
        BibleReader library = getSession();
        if (target != null) {
            String bookCode = target.getBookCode();
            Book book = null;
            Bible found;
            if (target.hasCollection()) {
                found = library.findBookByCode(target.getCollectionId());
            } else {
                found = null;
            }
            if (found == null && target.hasBook()) {
                // Prefer the given collection, else the first collection containing the book
                if (collection == null || !collection.hasBook(bookCode)) {
                    Bible match = null;
                    for (Bible candidate : library.getBooks()) {
                        if (candidate.hasBook(bookCode)) {
                            match = candidate;
                            break;
                        }
                    }
                    collection = match;
                }
            } else {
                collection = found;
            }
            if (collection != null) {
                book = collection.findBook(bookCode);
            }
            if (book != null) {
                syncBookState(book);
                if (book.hasVisiblePage(target.getChapter())) {
                    getAppContext().getDocumentSession().loadBook(collection, book);
                    // Source 0 reads "scripture-refs-display" and any other source reads
                    // "scripture-refs-display-from-popup". The value "viewer" opens the reference
                    // in the viewer, switching to a single pane for a non-primary collection; any
                    // other value shows the passage in a popup.
                    String key = source == 0 ? "scripture-refs-display" : "scripture-refs-display-from-popup";
                    if (getAppConfig().getSettingsMap().getString(key).equals("viewer")) {
                        if (collection != library.getPrimaryBook()) {
                            getAppConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
                            library.getSelectedBooks().clear();
                            library.getSelectedBooks().add(collection);
                        }
                        getToolbarBuilder().dismiss();
                        openBookAtTarget(book, target, false);
                    } else {
                        HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
                        builder.setNoteMode(true);
                        LinkIndex items = new LinkIndex();
                        String html = builder.renderScaled(collection, target, items);
                        getToolbarBuilder().showPopup(html, items, collection);
                    }
                }
            }
        }
    }

    @Override
    public void onAudioReady() {
        // Viewer audio controls update only for books with audio support.
        if (hasAudioSupport()) {
            showViewerAudioControls();
        }
    }

    @Override
    public void onNavigate(LinkTarget target) {
        openReference(target);
    }

    @Override
    public void onGlossaryEntrySelected(Bible collection, int index) {
        // A null glossary entry shows no popup.
        Bookmark entry = collection.getGlossaryEntries().get(index);
        if (entry != null) {
            HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
            LinkIndex items = new LinkIndex();
            String html = builder.buildGlossaryEntry(collection, entry, items);
            getToolbarBuilder().showPopup(html, items, collection);
        }
    }

    @Override
    public void onAnnotationsChanged() {
        AudioPlayerFragment fragment = findBookViewer();
        if (fragment != null) {
            fragment.resetPagers();
        }
    }

    @Override
    protected void showLoginFragment() {
        // The document session is updated before the account page opens.
        getAppContext().getDocumentSession().updateSession();
        super.openAccountPage();
    }

    /**
     * The base's application, session and settings are the reader's: ReaderApp, the library and
     * its AppSettings.
     */
    @Override
    protected ReaderApp getAppContext() {
        return (ReaderApp) super.getAppContext();
    }

    @Override
    protected BibleReader getSession() {
        return (BibleReader) super.getSession();
    }

    @Override
    protected AppSettings getAppConfig() {
        return (AppSettings) super.getAppConfig();
    }

    /**
     * Text in the popups of the toolbar can be selected by a long press when the collection shown
     * allows long-press selection.
     */
    private boolean getTextSelectionMode() {
        Bible collection = getSession() != null ? getSession().getPrimaryBook() : null;
        return collection != null && collection.getOptions().isEnabled("bc-allow-long-press-select");
    }

    /**
     * The toolbar's inset before its title: the room the navigation button takes.
     */
    private int getToolbarWidth() {
        Toolbar toolbar = findToolbar();
        return toolbar != null ? toolbar.getCurrentContentInsetStart() : 0;
    }

    /**
     * The background colour of the colour theme's screens, as the selector and text appearance
     * popups take it; white when it cannot be parsed.
     */
    private int themeColor() {
        return UnitUtils.parseColor(getAppConfig().getBackgroundColor(), Color.WHITE);
    }

    /**
     * The toolbar's title and overflow icon take the text colour of the action bar style, white
     * when it sets none, like the drawer's menu icon.
     */
    private void applyToolbarStyle() {
        Toolbar toolbar = findToolbar();
        if (toolbar != null) {
            int color = UnitUtils.parseColor(getAppConfig().getStringValue("ui.bar.action", "color"), Color.WHITE);
            toolbar.setTitleTextColor(color);
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * A full-screen book keeps the bars hidden.
     */
    private boolean isKeepFullScreen() {
        return isFullScreenBook();
    }

    /**
     * The page read in the book is kept, so that the book opens there next time.
     */
    private void recordReference(Book book, Term chapter) {
        if (book != null && chapter != null) {
            getAppContext().getDocumentSession().getReadingHistory().add(book, chapter);
        }
    }

    /**
     * An endnote link of the page ("E-n"): the note's popup, as for a footnote.
     */
    public void onEndnoteLink(Bible collection, int index, LinkIndex items) {
        HtmlRenderer builder = getAppContext().getDocumentSession().getHtmlBuilder();
        Footnote endnote = items.getEndnote(index);
        LinkIndex popupItems = new LinkIndex();
        String html = builder.renderFootnote(collection, endnote, popupItems);
        getToolbarBuilder().showPopup(html, popupItems, collection);
    }
}

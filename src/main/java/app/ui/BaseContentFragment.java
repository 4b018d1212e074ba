/*
 * Gives content screens shared helpers on top of BaseFragment: reading styles, features, media
 * sources and preferences from the library's app settings, applying fonts through a replaceable
 * font provider, building web views, and controlling the keyboard and orientation, plus a lazily
 * tagged log. Subclasses supply the window and viewport widths, the modes and the file store that
 * media paths are built from. Its inner task checks off the main thread whether an audio track is
 * already on disk, then tells a listener on the main thread how the track must be obtained.
 */
package app.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.AudioEvent;
import app.bible.BibleReader;
import app.caption.Device;
import app.caption.MediaMode;
import app.caption.MediaSource;
import app.caption.SourceType;
import app.drawer.BaseDrawerActivity;
import app.drawer.Permissions;
import app.drawer.SettingsStore;
import app.keyboard.EntryFactory;
import app.render.LayoutMode;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.UnitUtils;
import app.views.ReaderView;
import app.widgets.FileEventListener;

/**
 * Base of the screens that show the library's content: its styles and fonts, its media sources
 * and their files, and the drawer activity they are shown in.
 */
public abstract class BaseContentFragment extends BaseFragment {

    protected abstract int getWindowWidth();

    protected abstract int getViewportWidth();

    protected abstract boolean isOfflineMode();

    protected abstract boolean isSearchEnabled();

    protected abstract Permissions getFileStore();

    /**
     * Null when the fragment is not shown in a drawer activity.
     */
    protected BaseDrawerActivity getDrawerActivity() {
        Activity activity = getActivity();
        // instanceof is false for null, so a detached fragment also gets null.
        return (activity instanceof BaseDrawerActivity) ? (BaseDrawerActivity) activity : null;
    }

    protected SettingsStore getFontProvider() {
        // Both font methods go through this, so overriding it changes where fonts come from for
        // the whole screen.
        return SettingsStore.INSTANCE;
    }

    /**
     * The typeface, when there is one, and the font size of the named style.
     */
    protected void applyFontStyle(BibleReader library, TextView view, String styleName, Typeface typeface) {
        getFontProvider().applyTypeface(library, view, styleName, typeface);
    }

    /**
     * The entries typed with the app's own keyboards.
     */
    protected EntryFactory getEntryFactory() {
        return EntryFactory.INSTANCE;
    }

    /**
     * A configured web view with the background colour.
     */
    protected ReaderView createWebView(int backgroundColor) {
        ReaderView view = new ReaderView(getActivity());
        view.configure();
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    protected void hideKeyboard(EditText entry) {
        InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The entry's window token names the window whose keyboard is closed; flags 0 closes it
        // however it was opened.
        manager.hideSoftInputFromWindow(entry.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the entry; called once the entry has taken the focus.
     */
    protected void showKeyboardDelayed(EditText entry) {
        InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
    }

    protected int toPixels(int dp) {
        // requireContext throws when the fragment is detached.
        return UnitUtils.dpToPx(requireContext(), dp);
    }

    protected void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The colour a style gives a property (a colour name is looked up in the current theme); grey
     * when the style gives none.
     */
    protected int getColorSetting(String styleName, String property) {
        return UnitUtils.parseColor(getLibrary().getAppSettings().getTextFromSource(styleName, property), Color.GRAY);
    }

    protected boolean isFeatureEnabled(String name) {
        // The feature is looked up in the app settings on each call; nothing is cached here.
        return getLibrary().getAppSettings().hasFeature(name);
    }

    /**
     * The media source at that place in the app's list.
     */
    protected MediaSource getMediaSource(int index) {
        // The index is a position in the settings' source list, not an id; getMediaSourceById
        // finds a source by id.
        return getLibrary().getAppSettings().getSettingsData().get(index);
    }

    protected MediaSource getMediaSourceById(String id) {
        return getLibrary().getAppSettings().getSettingsData().findSourceById(id);
    }

    protected String getMediaFilePath(MediaSource source, String fileName) {
        // The folder comes from the file store that the subclass gives for that source.
        return FileUtils.joinPath(getFileStore().getPathFor(source), fileName);
    }

    /**
     * A source whose files are downloaded needs the URL of the file itself rather than a stream.
     */
    protected boolean requiresDirectUrl(MediaSource source) {
        return source.getFlags().contains(MediaMode.DOWNLOAD);
    }

    protected DownloadManager getDownloadManager() {
        return (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    protected boolean isNetworkConnected() {
        return Permissions.hasInternet(requireContext());
    }

    /**
     * The activity the fragment is shown in, as the host of the pages.
     */
    protected ContentHost getRawHost() {
        // The cast throws ClassCastException when the activity is not a ContentHost; a detached
        // fragment gives null.
        return (ContentHost) getActivity();
    }

    /**
     * Gives the view the typeface and font size of the named style.
     */
    protected void applyTextStyle(BibleReader library, TextView view, String styleName, Context context) {
        // The font is loaded first and then applied through applyFontStyle, so a subclass override
        // of either step applies here too.
        applyFontStyle(library, view, styleName, getFontProvider().loadFont(library, styleName, context));
    }

    protected void lockPortrait() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void lockLandscape() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    protected void allowRotation() {
        // UNSPECIFIED lets the system choose the orientation again after a lock.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * False when the reader turned off the selection of verses in the settings.
     */
    protected boolean isSelectionBlocked() {
        // A missing "verse-selection" preference counts as on, so by default this gives false; it
        // gives true once the preference is stored as false.
        return !getLibrary().getAppSettings().getStatePrefs().getBoolean("verse-selection", true);
    }

    /**
     * A book of fixed layout (its pages are pictures sized to the screen) is shown as such only in
     * the single pane layout.
     */
    protected boolean supportsFixedLayout() {
        // Any other layout mode gives false.
        return getLibrary().getAppSettings().getLayoutMode() == LayoutMode.SINGLE_PANE;
    }

    /**
     * Hook for subclasses, called when the fragment shows the library's current page. It does
     * nothing here.
     */
    protected void onShowingCurrentPage() {
    }

    /**
     * Hook for subclasses, called when a page view is made anew. It does nothing here.
     */
    protected void resetBibleSearch() {
    }

    /**
     * Null until the first log call builds it; invalidateLog sets it back to null.
     */
    private String logTag = null;

    /**
     * Writes the message to the log, under the fragment's class and the id its arguments give it.
     */
    protected void log(String message) {
        if (logTag == null) {
            Bundle args = getArguments();
            // For a class named Foo with fragment-id 3 the tag is "Foo-3"; with no arguments it is
            // just "Foo", and arguments without the key give "Foo-0".
            logTag = getClass().getSimpleName() + ((args != null) ? "-" + args.getInt("fragment-id") : "");
        }
        Log.d(logTag, message);
    }

    /**
     * The arguments may have changed: the log's tag is made again.
     */
    protected void invalidateLog() {
        logTag = null;
    }

    /**
     * Looks for an audio file in the folder of its media source. A file found there is played
     * from there; otherwise a file of the remote audio service is streamed, a downloadable one is
     * downloaded, and any other is missing.
     */
    protected abstract class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * An inner class, so each task keeps a reference to its fragment for as long as it runs.
         */
        private final AudioEvent event;
        private final FileEventListener listener;

        public AsyncDownloadTask(AudioEvent event, FileEventListener listener) {
            this.event = event;
            this.listener = listener;
        }

        /**
         * Gives the folder of each media source; the subclass chooses the store.
         */
        protected abstract Permissions getStore();

        @Override
        protected Boolean doInBackground(String... args) {
            // The arguments given to execute are not read; everything comes from the event.
            Device file = event.getTrack();
            // The file is looked for under its alias in its source's folder.
            String path = FileUtils.joinPath(getStore().getPathFor(event.getSource()), file.getAlias());
            boolean found = FileUtils.exists(path);
            if (found) {
                // Set only when found, so the listener sees a local path only for a file that is
                // ready to play.
                file.setFilePath(path);
            }
            return found;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            // Runs on the main thread; a file on disk wins over any source type, so even a
            // streamed or downloadable source plays a local copy.
            SourceType type = event.getSource().getType();
            if (found) {
                listener.onFileReadyForPlayback(event);
            } else if (type == SourceType.FCBH) {
                listener.onFileNeedsStreaming(event);
            } else if (type == SourceType.DOWNLOAD) {
                listener.onFileNeedsDownload(event);
            } else {
                listener.onFileError(event);
            }
        }
    }
}

/*
 * Base for reading fragments that share the app's library, playback controller and audio file
 * handling. getLibrary fetches the library from the app object once, and the media source helpers,
 * getPlaybackController and getPlaybackCallbacks read the app's shared state. startFileAction
 * routes a file by source type: a download source gets a local path, and an FCBH source fetches
 * its location from the audio service unless its link needs an expiry check and is not
 * time-limited. downloadFile then hands a file to play to the subclass through onDownloadQueued,
 * or queues other files with the system download manager. It also builds rows of search input
 * buttons whose ids index searchItems, and onAttach requires the host to implement DestroyListener
 * and ReloadListener.
 */
package app.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

import app.ads.InterstitialAd;
import app.annotations.Annotation;
import app.bible.Audio;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.bible.Term;
import app.caption.Reference;
import app.caption.Device;
import app.caption.MediaSource;
import app.caption.SourceType;
import app.caption.TitleGroup;
import app.caption.TitlePair;
import app.config.BuildSettings;
import app.drawer.BaseDrawerActivity;
import app.drawer.PermissionChecker;
import app.drawer.Permissions;
import app.drawer.TextRenderer;
import app.reader.DocumentSession;
import app.reader.ReaderApp;
import app.search.SortedNameList;
import app.settings.AppSettings;
import app.settings.PropertyBag;
import app.ui.BaseContentFragment;
import app.audio.AudioEvent;
import app.audio.AudioPlayer;
import app.audio.AudioRequest;
import app.audio.PlaybackState;
import app.json.JsonArray;
import app.json.JsonObject;
import app.json.JsonParser;
import app.keyboard.EntryStyle;
import app.links.Link;
import app.links.LinkRequest;
import app.media.PlaybackService;
import app.playback.DataSource;
import app.playback.PlaybackListener;
import app.playback.PlayRequest;
import app.remote.AudioLoader;
import app.streaming.StreamListener;
import app.util.DownloadItem;
import app.util.FileUtils;
import app.util.StringUtils;
import app.widgets.FileEventListener;
import app.widgets.LoadingDialog;
import app.widgets.TextButton;

/**
 * Base class for content fragments, providing shared audio/video download and playback functionality,
 * plus the creation of the search buttons.
 */
public abstract class BaseAudioFragment extends BaseContentFragment
{
    /**
     * Filled lazily by getLibrary from the app, or set by setLibrary.
     */
    protected BibleReader library;
    /**
     * Entries behind the search buttons in creation order; a button's id minus 1 indexes this
     * list.
     */
    private List<TitlePair> searchItems;
    private BaseAudioFragment.ReloadListener reloadListener;
    private BaseAudioFragment.DestroyListener destroyListener;

    private LoadingDialog progressDialog;

    private List<TextView> buttonViews;
    private Typeface buttonTypeface;

    public BaseAudioFragment()
    {
        progressDialog = null;
        buttonViews = null;
        buttonTypeface = null;
    }

    private void bindSearchClick(TextButton button)
    {
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final TextButton button = ((TextButton)v);
                // Ids start at 1, so button id 1 maps to entry 0.
                int buttonIndex = button.getId() - 1;
                TitlePair item = searchItems.get(buttonIndex);
                // The entry's primary text, unescaped, is the query; the button shows the
                // secondary.
                String query = StringUtils.unescape(item.getPrimary());

                onSearchResultClicked(query);
            }
        });
    }

    /**
     * Subclasses handle the query; here it does nothing.
     */
    protected void onSearchResultClicked(String query)
    {
    }

    private TextButton createSearchButton(int width, int height, int margin, int padding, boolean shouldCenter)
    {
        TextButton button = new TextButton(getActivity());

        // Centred rows use RelativeLayout params so buttons can be chained right to left;
        // scrolling rows use LinearLayout params.
        if (!shouldCenter)
        {
            LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(width, height);
            layoutButton.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(layoutButton);
        }
        else
        {
            RelativeLayout.LayoutParams layoutButton = new RelativeLayout.LayoutParams(width, height);
            layoutButton.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(layoutButton);
        }

        button.setPadding(padding, padding, padding, padding);
        button.setSingleLine();
        button.setGravity(Gravity.CENTER);

        // Style "search-input-buttons" with the font loaded in buildSearchButtons.
        applyFontStyle(getLibrary(), button, "search-input-buttons", buttonTypeface);

        return button;
    }

    private void showFileMessage(String path, String messageKey)
    {
        // %filename% in the message becomes the file name of path; a blank message shows nothing.
        String file = StringUtils.getFileName(path);
        String message = localize(messageKey);

        if (StringUtils.isNotBlank(message))
        {
            message = message.replaceAll("%filename%", file);

            showMessage(message);
        }
    }

    public void setLibrary(BibleReader libraries)
    {
        library = libraries;
    }

    /**
     * Retrieve the libraries for the activity instance, or load it from the holding activity.
     *
     * @return references to the libraries for this application
     */
    protected BibleReader getLibrary()
    {
        // The library is fetched from the app once and cached; null while the app has none.
        if (library == null)
        {
            ReaderApp application = getPlaybackHost();
            library = (application != null) ? application.getBibleReader() : null;
        }

        return this.library;
    }

    protected boolean hasLibrary()
    {
        return (getLibrary() != null);
    }

    protected DocumentSession getDocumentSession()
    {
        ReaderApp application = getPlaybackHost();

        return (application != null) ? application.getDocumentSession() : null;
    }

    protected String getDownloadTitle(DownloadItem item)
    {
        String title;

        // Link requests are videos, any other item audio.
        if (item instanceof LinkRequest)
        {
            title = localize("Video_Download_Title");
        }
        else
        {
            title = localize("Audio_Download_Title");
        }

        return title;
    }

    @Override
    protected int getWindowWidth()
    {
        return getDrawerActivity().getRealWidth();
    }

    protected int getStatusBarHeight()
    {
        return getDrawerActivity().getStatusBarHeight();
    }

    protected int getWindowHeight()
    {
        return getDrawerActivity().getWindowHeight();
    }

    protected boolean requestStoragePermission(int requestCode)
    {
        boolean granted = false;
        PermissionChecker permissions = new PermissionChecker(getActivity());

        // Without the permission a request goes out with the given code and false is returned; the
        // answer arrives later through the activity.
        if (permissions.isGranted("android.permission.WRITE_EXTERNAL_STORAGE") == false)
        {
            permissions.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", requestCode);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    /**
     * Track analytics event
     */
    protected void trackShareContent(String contentType, LinkTarget target)
    {
        BuildSettings app = getBuildSettings();

        // Sent only with a target when the app shares usage; book, chapter and verse are added
        // when known.
        if (target != null && app.getAppState().getAppInfo().isShareUsage())
        {
            String ref = target.getRef();

            Log.i("AB-Analytics", String.format("TrackShareContent: type=%s, ref=%s", contentType, ref));

            AnalyticsEventShareContent evt = new AnalyticsEventShareContent();
            evt.withAttribute("contentType", contentType);

            if (target.hasCollection()) evt.withAttribute("bookCol", target.getCollectionId());

            if (target.hasBook())
            {
                evt.withAttribute("bookId", target.getBookCode());
                evt.withAttribute("chapter", target.getChapter());
            }

            if (target.hasVerseStart()) { evt.withAttribute("verse", target.getVerseStart()); }

            getAppContext().getAnalytics().send(evt);
        }
    }

    protected AppSettings getAppSettings()
    {
        // Null without a library, so callers before loading get null.
        if (hasLibrary())
        {
            return library.getAppSettings();
        }

        return null;
    }

    protected int getDimensionOrDefault(String styleName, String property, int defaultValue)
    {
        // Example: a setting of 40 gives toPixels(40); unset or 0 gives the default.
        int value = StringUtils.toInt(getAppSettings().getStringValue(styleName, property));

        return toPixels((value > 0) ? value : defaultValue);
    }

    /**
     * Retrieve the local storage folder for download media
     */
    protected String getDownloadFolder()
    {
        return getFileStore().getFileFor(getBuildSettings().getAppName());
    }

    /**
     * Return a path in the download folder, named after the target, that is not used by an existing file
     */
    protected String getExportFilePath(LinkTarget target, String extension)
    {
        String baseName = getExportFileName(target);
        String path = FileUtils.joinPath(getDownloadFolder(), baseName + "." + extension);
        int index = 0;

        // Example: when "John_3_16.mp3" exists, "John_3_16 (1).mp3" is tried, then "(2)".
        while (FileUtils.exists(path))
        {
            index++;
            path = FileUtils.joinPath(getDownloadFolder(), baseName + " (" + index + ")." + extension);
        }

        return path;
    }

    /**
     * Build a file name from the book, chapter and verse of the target, or from the current time
     * if the book cannot be found
     */
    protected String getExportFileName(LinkTarget target)
    {
        Bible bible = getLibrary().findBook(target.getCollectionId());
        Book book = (bible != null) ? bible.findBook(target.getBookCode()) : null;
        String name;

        if (book != null)
        {
            String title = book.getTitle();

            // Spaces become underscores, e.g. "1 John" chapter 2 verse 3 gives "1_John_2_3"; a
            // blank title uses the book id.
            name = (StringUtils.isBlank(title) ? book.getBookId() : title).replace(" ", "_") + "_" + target.getChapter() + "_" + target.getVerseStart();
        }
        else
        {
            // Without the book the name is a time stamp in yyyyMMdd-HHmmss form.
            Calendar now = Calendar.getInstance();

            name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now.getTime());
        }

        return name;
    }

    /**
     * Retrieve the device folder for temporary media files
     */
    public String getTempMediaFolder()
    {
        ReaderApp application = getPlaybackHost();
        File storageRoot = application.getExternalFilesDir(null);
        // External app storage when available, internal files otherwise, with "temp/media" below
        // it.
        String deviceRoot = (storageRoot != null) ? storageRoot.getAbsolutePath() : application.getFilesDir().getAbsolutePath();

        return FileUtils.buildPath(deviceRoot, "temp", "media");
    }

    protected PlaybackListener getPlaybackListener()
    {
        ReaderApp host = getPlaybackHost();

        return (host != null) ? host.getPlaybackListener() : null;
    }

    protected void insertIntoText(String text, EditText edit)
    {
        String editText = edit.getText().toString();
        int cursorPosition = edit.getSelectionStart();
        // The selected range is replaced by text and the cursor put after it; with no selection
        // the text goes in at the cursor.
        editText = editText.substring(0, cursorPosition) + text + editText.substring(edit.getSelectionEnd());

        edit.setText(editText);
        edit.setSelection(cursorPosition + text.length());
    }

    @SuppressLint("NewApi")
    public boolean copyToClipboard(Context context, String text)
    {
        boolean success;

        try
        {
            // Old platforms use the text clipboard, others a plain-text clip; any exception gives
            // false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) clipboard.setText(text);
            }
            else
            {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData.newPlainText("Copied Text", text);
                if (clipboard != null) clipboard.setPrimaryClip(clip);
            }

            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }

        return success;
    }

    protected boolean isActionBarShown()
    {
        return getDrawerActivity().isActionBarShown();
    }

    protected boolean isTablet()
    {
        return getPlaybackHost().isTabletDevice();
    }

    protected boolean isPlaybackActive()
    {
        DataSource control = getPlaybackController();

        return ((control != null) && control.isActive());
    }

    protected PlaybackState getPlaybackMode()
    {
        DataSource control = getPlaybackController();

        return (control != null) ? control.getState() : PlaybackState.OFF;
    }

    protected MediaSource getMediaSource(Audio item)
    {
        return (item != null) ? getMediaSourceById(item.getSourceId()) : null;
    }

    protected PlaybackState getPlaybackState()
    {
        DataSource control = getPlaybackController();

        return (control != null) ? control.getState() : PlaybackState.OFF;
    }

    /**
     * The controller is held by the app object, not by the fragment.
     */
    protected DataSource getPlaybackController()
    {
        ReaderApp host = getPlaybackHost();

        return (host != null) ? host.getPlayerController() : null;
    }

    protected boolean isPlaying()
    {
        return (getPlaybackState() == PlaybackState.PLAYING);
    }

    protected DocumentSession getPlaybackSession()
    {
        DocumentSession session = getDocumentSession();

        return (session != null) ? session.getActivePlaybackSession() : null;
    }

    protected Audio findSection(Book book, Term chapter)
    {
        return (book != null) ? book.resolveSection(chapter) : null;
    }

    /**
     * The controller's own player, distinct from the Player entries of its queue.
     */
    protected AudioPlayer getPlaybackCallbacks()
    {
        DataSource control = getPlaybackController();

        return (control != null) ? control.getPlayer() : null;
    }

    protected String getDownloadMessage(DownloadItem item)
    {
        String message;

        if (item instanceof AudioRequest)
        {
            AudioRequest audioRequest = (AudioRequest) item;
            String baseMessage = localize("Audio_Downloading");

            if (baseMessage == null) { baseMessage = ""; }

            String title = audioRequest.getBook().getTitle();
            // "%book" and "%chapter" in the localized message are replaced from the request.
            message = baseMessage
                    .replaceAll("%book", title)
                    .replaceAll("%chapter", Integer.toString(audioRequest.getChapter()));
        }
        else
        {
            message = localize("Video_Downloading");
        }

        return message;
    }

    protected InterstitialAd getNetworkState()
    {
        return getAppContext().getInterstitialAd();
    }

    protected boolean isPortrait()
    {
        BaseDrawerActivity activity = getDrawerActivity();

        return (activity != null) && !activity.isLandscape();
    }

    @Override
    protected boolean isOfflineMode()
    {
        BibleReader libraries = getLibrary();
        Bible primary = libraries.getPrimaryBook();
        boolean offline = false;

        if (primary != null)
        {
            // Offline mode needs the primary collection's scope supported and the interstitial ad
            // ready.
            PropertyBag scope = primary.getScope();

            offline = scope.isSupported();

            if (offline)
            {
                InterstitialAd ads = getNetworkState();

                offline = ads.isReady();
            }
        }

        return offline;
    }

    protected boolean shouldAutoDownload()
    {
        Reference mode = getAppSettings().getAudioDownloadMode();
        boolean result = false;

        // AUTOMATIC_IF_WIFI falls through to AUTOMATIC only when connected on Wi-Fi; any other
        // mode, such as ALWAYS_PROMPT, gives false.
        switch (mode)
        {
            case AUTOMATIC_IF_WIFI:
                if (this.isNetworkConnected())
                {
                    if (Permissions.isOnWifi(requireContext()) == false)
                        break;
                }
                else
                    break;
            case AUTOMATIC:
                result = true;
        }

        return result;
    }

    protected boolean isRightToLeft()
    {
        AppSettings settings = getAppSettings();
        // Left to right by default.
        int direction = settings.getPreferences().getInt("layout-direction", View.LAYOUT_DIRECTION_LTR);

        return (direction == View.LAYOUT_DIRECTION_RTL);
    }

    protected EntryStyle getKeyboard()
    {
        EntryStyle config = null;
        BibleReader libraries = getLibrary();
        Bible primary = libraries.getPrimaryBook();

        // A keyboard style exists only when the primary collection's scope is supported; it is
        // looked up by the scope's code.
        if ((primary != null) && primary.getScope().isSupported())
        {
            String keyboardId = primary.getScope().getCode();

            config = getAppSettings().getKeyboards().getStyle(keyboardId);
        }

        return config;
    }

    protected Book getCurrentBook()
    {
        // Reads the cached library field, not getLibrary, so these give null before the library is
        // first loaded.
        return (library != null) ? library.getCurrentBook() : null;
    }

    protected Term getCurrentChapter()
    {
        return (library != null) ? library.getPageOrFirst() : null;
    }

    protected int getTabIndex(int colorIndex)
    {
        return getLibrary().getTabIndex(colorIndex);
    }

    protected void startFileAction(final DownloadItem item, final boolean autoPlay, final PlayRequest playRequest)
    {
        // The item's source index chooses the media source.
        int dataIndex = item.getSourceIndex();
        MediaSource source = this.getMediaSource(dataIndex);
        SourceType sourceType = source.getType();

        switch (sourceType)
        {
            case DOWNLOAD:
                // Download sources get a local path in the source's folder, then the file is
                // downloaded.
                item.setLocalPath(getMediaFilePath(source, item.getFileName()));
                break;
            case FCBH:
                // A link that is not time-limited can be downloaded directly
                if (item.needsExpiryCheck() && !isLinkExpired(item.getUrl()))
                {
                    break;
                }

                // Otherwise the location is fetched first; onFileReady then goes on with the same
                // arguments.
                StreamListener callback = new StreamListener()
                {
                    @Override
                    public void onStreamReady(AudioRequest task)
                    {
                        onFileReady(task, autoPlay, playRequest);
                    }

                    @Override
                    public void onStreamPaused(AudioRequest task)
                    {
                    }
                 };

                fetchAudioUrl(source, (AudioRequest)item, autoPlay, callback);
                return;
            // Other source types do nothing.
            default:
                return;
        }

        downloadFile(item, autoPlay, playRequest);
    }

    protected void onFileReady(AudioRequest request, boolean autoPlay, PlayRequest playRequest)
    {
    }

    protected void prepareAudioFile(Audio section, FileEventListener listener)
    {
        Device device = section.getFile();
        MediaSource source = getLibrary().getMediaSourceFor(device);
        // The event carries no callback action.
        AudioEvent event = new PlayRequest(getCurrentBook(), source, device, null);

        switch (source.getType())
        {
            case ASSETS:
            {
                // Copy the asset into a temporary media file
                String tempPath = FileUtils.joinPath(getTempMediaFolder(), "input." + StringUtils.getExtension(device.getAlias()));
                String assetName = device.hasAssetFilename() ? device.getAssetFilename() : device.getAlias();

                FileUtils.copyAsset(getPlaybackHost(), assetName, tempPath);
                // The track's path is set to the temporary copy, then the listener is told it is
                // ready.
                event.getTrack().setFilePath(tempPath);
                break;
            }
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
            {
                // A file already on the device is ready; otherwise a FileDownloadTask searches and
                // reports to the listener.
                if (device.hasFilePath() && FileUtils.exists(device.getFilePath()))
                {
                    break;
                }

                new FileDownloadTask(event, listener).execute(new String[0]);
                return;
            }
            default:
                return;
        }

        listener.onFileReadyForPlayback(event);
    }

    protected void resetProgress()
    {
        dismissProgress();

        // Any open dialog is dismissed before a new one is made.
        progressDialog = LoadingDialog.create(getActivity());
    }

    /**
     * A time-limited link has an "Expires=" value embedded in the query arguments of its URL
     */
    protected boolean isLinkExpired(String path)
    {
        return path.contains("Expires=");
    }

    protected class FileDownloadTask extends BaseContentFragment.AsyncDownloadTask
    {
        public FileDownloadTask(AudioEvent event, FileEventListener handler)
        {
            super(event, handler);
        }

        @Override
        protected Permissions getStore()
        {
            return getDocumentSession().getFileStore();
        }
    }

    protected AudioPlayer getAudioPlayer()
    {
        AudioPlayer player = null;
        DataSource control = getPlaybackController();

        if (control != null)
        {
            player = control.getPlayer();
        }

        return player;
    }

    protected ReaderApp getPlaybackHost()
    {
        return (ReaderApp) getAppContext();
    }

    @Override
    protected boolean isSearchEnabled()
    {
        BaseDrawerActivity activity = getDrawerActivity();
        // True in landscape; AudioPlayerFragment stacks its panes then.
        return ((activity != null) && activity.isLandscape());
    }

    protected TextRenderer getTextRenderer()
    {
        return getDocumentSession().getTextRenderer();
    }

    protected boolean isSingleColumn()
    {
        return false;
    }

    protected void dismissProgress()
    {
        if (progressDialog != null)
        {
            final BaseDrawerActivity activity = getDrawerActivity();

            // Not dismissed while the activity is finishing.
            if ((activity != null) && !activity.isActivityFinished())
            {
                progressDialog.dismiss();
            }
        }
    }

    protected int getActionBarHeight()
    {
        return getDrawerActivity().getActionBarHeight();
    }

    @Override
    protected int getViewportWidth()
    {
        BaseDrawerActivity activity = getDrawerActivity();

        return (activity != null) ? activity.getWindowWidth() : 0;
    }

    protected void buildSearchButtons(LinearLayout parentView)
    {
        BibleReader libraries = getLibrary();
        ArrayList<TitleGroup> buttonGroupings = libraries.getAppSettings().getInputButtonGroups();
        boolean shouldCenter = isSingleColumn();

        ReaderApp host = getPlaybackHost();
        buttonTypeface = getFontProvider().loadFont(getLibrary(), "ui.search.buttons", host);

        if ((buttonGroupings != null) && (parentView != null))
        {
            final int margin = toPixels(2);
            final int padding = toPixels(1);
            final int buttonWidth = getDimensionOrDefault("ui.search.buttons", "width", 30);
            final int buttonHeight = getDimensionOrDefault("ui.search.buttons", "height", 35);
            int buttonId = 1;

            // The rows are laid out left to right whatever the language.
            ViewCompat.setLayoutDirection(parentView, ViewCompat.LAYOUT_DIRECTION_LTR);

            // Buttons are built only into an empty parent; later calls only restyle them.
            if (parentView.getChildCount() == 0)
            {
                searchItems = new ArrayList<>();
                buttonViews = new ArrayList<>();
                for (TitleGroup grouping : buttonGroupings)
                {
                    ViewGroup targetView;
                    TextView lastButton = null;

                    // Non-centred groups scroll in one row; centred groups are right-aligned
                    // chains.
                    if (shouldCenter == false)
                    {
                        HorizontalScrollView buttonScrollView = new HorizontalScrollView(getActivity());
                        LinearLayout.LayoutParams slayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        buttonScrollView.setLayoutParams(slayoutParams);
                        parentView.addView(buttonScrollView);

                        LinearLayout buttonGroup = new LinearLayout(getActivity());
                        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
                        buttonScrollView.addView(buttonGroup);
                        targetView = buttonGroup;
                    }
                    else
                    {
                        targetView = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        targetView.setLayoutParams(rLayoutParams);
                        parentView.addView(targetView);
                    }

                    List<TitlePair> buttons = grouping.getEntries();
                    for (TitlePair item : buttons)
                    {
                        TextButton button = createSearchButton(buttonWidth, buttonHeight, margin, padding, shouldCenter);

                        button.setText(StringUtils.unescape(item.getSecondary()));
                        // Ids run on across groups, e.g. two groups of three give ids 1 to 6.
                        button.setId(buttonId++);

                        if (shouldCenter)
                        {
                            RelativeLayout.LayoutParams layoutButton = (RelativeLayout.LayoutParams)button.getLayoutParams();

                            if (lastButton == null)
                            {
                                // The first button of a centred group sits at the right edge, each
                                // next one left of the previous.
                                layoutButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            }
                            else
                            {
                                layoutButton.addRule(RelativeLayout.LEFT_OF, lastButton.getId());
                            }
                        }

                        targetView.addView(button);
                        bindSearchClick(button);
                        lastButton = button;

                        // Preserve button text for reference
                        searchItems.add(item);
                        buttonViews.add(button);
                    }
                }
            }

            // Apply button fonts
            refreshSearchButtons();
        }
    }

    protected void refreshSearchButtons()
    {
        if (buttonViews != null)
        {
            for (TextView button : buttonViews)
            {
                applyFontStyle(getLibrary(), button, "ui.search.buttons", buttonTypeface);
            }
        }
    }

    protected boolean isFullscreen()
    {
        BaseDrawerActivity host = getDrawerActivity();
        return !host.isNotFullscreen();
    }

    protected void stopAudioPlayback()
    {
        DataSource control = getPlaybackController();

        if (control != null)
        {
            control.stop();
        }
    }

    protected boolean hasFilePermission(MediaSource source, int requestId)
    {
        // They have permission if we didn't need it...
        boolean granted = (source == null);

        if ((source != null) && (getActivity() != null))
        {
            final PermissionChecker permissions = new PermissionChecker(getActivity());

            // With an activity the checker decides and may request the permission with requestId.
            granted = permissions.checkFileAccess(source, requestId);
        }

        return granted;
    }

    protected void fetchAudioUrl(final MediaSource source, final AudioRequest request, final boolean autoPlay, final StreamListener callback)
    {
        // The source keeps the key in its extra field, the Bible id in its path and the title in
        // its note.
        final String apiKey = source.getExtra();
        final String bibleId = source.getPath();
        final AudioLoader cloudHandler = new AudioLoader(bibleId, apiKey, true);
        final String mediaTitle = source.getNote();
        final Book book = request.getBook();
        final String bookId = book.getBookId();
        final int chapterIndex =  request.getChapter();
        final Term chapterLocator = book.findPage(chapterIndex);

        Callback<ResponseBody> fileHandler = new Callback<ResponseBody>() {

            public void onUrlReceived(String mediaPath)
            {
                // The URL's file name becomes the track's alias and the URL its location; the
                // playback listener records the alias for the language, book and chapter.
                String fileName = StringUtils.getFileName(mediaPath);

                PlaybackListener playHandler = BaseAudioFragment.this.getPlaybackListener();
                Audio section = book.resolveSection(chapterLocator);

                if (section != null)
                {
                    Device resource = section.getFile();

                    resource.setAlias(fileName);
                    resource.setUrl(mediaPath);

                    String code = request.getLanguageCode();

                    playHandler.updateAudioSource(code, book, chapterLocator, resource.getAlias());
                }

                // Updates are flushed even when the chapter has no audio section.
                playHandler.flushUpdates();

                Log.i("AB-Audio", "Retrieved audio URL for '" + bookId + ' ' + chapterIndex + "' from Bible Brain.");

                if (callback != null)
                {
                    callback.onStreamReady(request);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error)
            {
                dismissProgress();

                Log.e("AB-Audio", "Error retrieving url for '" + mediaTitle + ':' + bookId + ' ' + chapterIndex + "' from Bible Brain." + " Error=" + error.getMessage());
                showError(localize("Audio_Fail_DBT_Location"));

                if (callback != null)
                {
                    callback.onStreamPaused(request);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                dismissProgress();

                int responseCode = response.code();
                boolean success = false;

                // Only HTTP 200 with a "data" array whose first element has a non-blank "path"
                // succeeds; every failure shows an error and reports a pause to the callback.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    try {
                        // Get response body, and parse into JSON
                        String data = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(data);

                        if (json == null)
                        {
                            Log.e("AB-Audio", "Failed to parse JSON");
                            showError(localize("Audio_Fail_DBT_Location"));
                        }
                        else
                        {
                            // Get 'data' array from JSON
                            JsonArray sources = json.getArray("data");

                            if ((sources == null) || sources.size() == 0)
                            {
                                Log.e("AB-Audio", "Failed to get 'data' array of elements in JSON");
                            }
                            else
                            {
                                JsonObject element = sources.get(0);
                                String mediaPath = StringUtils.normalizePath(element.getString("path"));

                                if (StringUtils.isBlank(mediaPath))
                                {
                                    Log.e("AB-Audio", "Failed to get 'path' property of element in JSON");
                                }
                                else
                                {
                                    onUrlReceived(mediaPath);

                                    success = true;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("AB-Audio", "Exception while getting body as string: " + e.getMessage());
                    }
                }
                else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    Log.e("AB-Audio", "Permission denied for  '" + mediaTitle + ':' + bookId + ' ' + chapterIndex + "' from Bible Brain.");
                }
                else
                {
                    Log.e("AB-Audio", "Error retrieving url for  '" + mediaTitle + ':' + bookId + ' ' + chapterIndex + "' from Bible Brain.");
                }

                if (!success)
                {
                    showError(localize("Audio_Fail_DBT_Location"));

                    if (callback != null)
                    {
                        callback.onStreamPaused(request);
                    }
                }
            }
        };

        // Sources needing a direct URL use the forced fetch.
        if (requiresDirectUrl(source))
        {
            cloudHandler.fetchForced(mediaTitle, bookId, chapterIndex, fileHandler);
        }
        else
        {
            cloudHandler.fetch(mediaTitle, bookId, chapterIndex, fileHandler);
        }
    }

    protected void showAudioNotFound(String filename)
    {
        showFileMessage(filename, "Audio_File_Not_Found");
    }

    protected void showVideoNotFound(String filename)
    {
        showFileMessage(filename, "Video_File_Not_Found");
    }

    protected void onDownloadQueued(DownloadItem item, String destination, PlayRequest playRequest)
    {
    }

    @Override
    protected Permissions getFileStore()
    {
        return getDocumentSession().getFileStore();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        if(context instanceof Activity)
        {
            Activity activity = (Activity)context;
            try
            {
                destroyListener = (BaseAudioFragment.DestroyListener) activity;
            }
            catch (ClassCastException ex)
            {
                throw new ClassCastException(activity + " must implement OnFragmentDestroyedListener");
            }

            try {
                reloadListener = (BaseAudioFragment.ReloadListener) activity;
            }
            catch (ClassCastException ex)
            {
                throw new ClassCastException(activity + " must implement OnNeedToReloadLibraryListener");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The destroy listener set in onAttach is told after the base destroy.
        destroyListener.onFragmentDestroyed(this);
    }

    protected void notifyLibraryReload()
    {
        // The host is asked to reload only while no library is available.
        if (!hasLibrary())
        {
            reloadListener.onLibraryReload();
        }
    }

    /**
     * Queue a download of the audio/video file with the system download manager.
     *
     * @param item settings for the requested download
     */
    protected void downloadFile(final DownloadItem item, final boolean autoPlay, final PlayRequest playRequest)
    {
        String path = item.getUrl();
        final ReaderApp host = getPlaybackHost();

        // A URL already downloading is not queued again; the host keeps it marked until cleared.
        if (host.isDownloading(path) == false)
        {
            host.markDownloading(path);

            DocumentSession session = getDocumentSession();
            Permissions fileStore = session.getFileStore();
            MediaSource source = getMediaSource(item.getSourceIndex());
            String localFolder = fileStore.getPathFor(source);
            String filename = item.getFileName();
            // The destination is a file URI in the source's folder.
            String fileTarget = "file://" + localFolder + "/" + filename;

            Log.i("AB-Audio", "Download file: " + filename);
            Log.i("AB-Audio", "Download URL:" + path);

            Uri uri = Uri.parse(path);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            FileUtils.ensureFolder(localFolder);

            request.setDestinationUri(Uri.parse(fileTarget));

            // With "audio-no-media-file" the folder is prepared.
            if (isFeatureEnabled("audio-no-media-file"))
            {
                fileStore.prepareDirectory(localFolder);
            }

            String title = getDownloadMessage(item);
            Activity activity = getActivity();
            // The app's label becomes the download's description.
            int appNameId = activity.getApplicationInfo().labelRes;

            request.setTitle(title);
            request.setDescription(getString(appNameId));

            // get download service and enqueue file
            try
            {
                // A file to play is fetched by the task onDownloadQueued starts, which plays it when
                // it is done; the system download manager fetches the others.
                if (autoPlay)
                {
                    onDownloadQueued(item, localFolder, playRequest);
                    return;
                }

                DownloadManager manager = getDownloadManager();
                long downloadId = manager.enqueue(request);

                // Record ID of the outstanding download
                AppSettings settings = getAppSettings();
                // The id of the queued download is saved in the settings.
                settings.saveDownloadId(downloadId);
            }
            catch (SecurityException ex)
            {
                // A refused download clears the mark so it can be tried again.
                host.clearDownloading(path);

                ex.printStackTrace();
                showError("ERROR: Permission denied to download file");
            }
        }
    }

    public interface DestroyListener
    {
        void onFragmentDestroyed(BaseAudioFragment fragment);
    }

    public interface ReloadListener
    {
        void onLibraryReload();
    }

    /**
     * The host told of what the viewer shows and does with its chapters and annotations.
     */
    public interface ChapterListener
    {
        void onChapterShown(Book book, Term chapter);

        void onBookTitleChanged(Book book);

        void onPageRequested(int page);

        boolean onCollectionSelected(Bible collection, boolean longPress);

        void onAddNote(Bible collection, Book book, Term chapter, SortedNameList selection);

        void editAnnotationNote(Annotation annotation);

        void onAnnotationsChanged();
    }

    /**
     * The host that shows the popups of a page's notes: footnotes, cross and related references,
     * glossary entries and annotations.
     */
    public interface PopupListener
    {
        void onFootnoteSelected(Bible collection, int index, LinkIndex items);

        void onCrossReferenceSelected(Bible collection, int index, LinkIndex items);

        void onRelatedReferenceSelected(Bible collection, int index, LinkIndex items);

        void onGlossaryEntrySelected(Bible collection, int index);

        void onAnnotationSelected(Annotation annotation);
    }

    /**
     * The host that follows a link of a page (in the other pane of a two-pane layout).
     */
    public interface LinkListener
    {
        void onLinkSelected(Link link, String text);
    }

    /**
     * The host of the audio: actions from the media controls, audio ready, the audio settings menu.
     */
    public interface MediaListener
    {
        void onAudioAction(String audioId, PlaybackService.Action action);

        void onAudioReady();

        void onShowAudioSettingsMenu(View view);
    }
}

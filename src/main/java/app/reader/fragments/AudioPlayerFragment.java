/*
 * Shows a book in one reading pane or two, plays the chapter's audio with them and highlights the
 * timing segment being read. Playback runs through the app's DataSource controller, whose queue of
 * Player entries each wrap an AudioPlayer. findAudioFile, fetchAudioUrl, FileDownloadTask and
 * AudioDownloadTask locate or fetch each file, prepareAudioFile loads it, and openMedia or
 * startSegment then start it. While audio plays, a KeepAliveTicker thread posts messages to
 * timerHandler on the main thread, which refresh the seek bar, the highlighted phrase and the
 * tabs. onAttach requires the host listeners, onCreateView builds the panes through loadArguments,
 * and setting up the left pager builds the audio controls once through setupPanels;
 * currentSection, currentHref, repeatedSelection and the library's tab indexes are shared across
 * these paths.
 */
package app.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.audio.AudioController;
import app.audio.AudioEvent;
import app.audio.AudioListener;
import app.audio.AudioPlayer;
import app.audio.AudioRequest;
import app.audio.DownloadManager;
import app.audio.LoadResult;
import app.audio.PlaybackState;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.AudioMode;
import app.bible.AudioQueue;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.History;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.caption.BookOptions;
import app.caption.ButtonSize;
import app.caption.ColorMode;
import app.caption.Device;
import app.caption.DialogButton;
import app.caption.MediaMode;
import app.caption.MediaSource;
import app.caption.PreferenceMap;
import app.caption.PlayButtonStyle;
import app.caption.ProgressType;
import app.caption.Reference;
import app.caption.SourceType;
import app.common.BookNavigationListener;
import app.common.FragmentIds;
import app.caption.Cue;
import app.common.MediaLoader;
import app.common.ViewerListener;
import app.config.AppConfig;
import app.controls.ControlBar;
import app.controls.ControlViews;
import app.controls.RepeatButton;
import app.controls.RepeatModeListener;
import app.drawer.BaseDrawerActivity;
import app.drawer.DrawerCallback;
import app.drawer.DrawerState;
import app.drawer.Permissions;
import app.drawer.SettingsStore;
import app.events.Event;
import app.events.EventQueue;
import app.lang.LanguageConfig;
import app.links.Link;
import app.links.LinkKey;
import app.links.LinkRequest;
import app.menus.MenuItems;
import app.pager.LayoutHelper;
import app.playback.DataSource;
import app.playback.PlayRequest;
import app.playback.Player;
import app.reader.DocumentSession;
import app.reader.R;
import app.render.LayoutMode;
import app.search.ScoredMatch;
import app.search.VerseRange;
import app.search.SortedNameList;
import app.segments.SegmentPlayer;
import app.segments.SegmentSpec;
import app.settings.AudioSeekbarStyle;
import app.settings.RepeatMode;
import app.settings.TabSettings;
import app.settings.TransitionType;
import app.share.ShareHandler;
import app.share.ShareHelper;
import app.songs.PageAdapter;
import app.streaming.StreamListener;
import app.style.ElementRegistry;
import app.style.ElementTypeMap;
import app.style.FontSettings;
import app.tabs.BookTabType;
import app.tabs.BookTabs;
import app.tasks.DownloadTask;
import app.text.TextUtils;
import app.toolbar.TintedButton;
import app.ui.Action;
import app.ui.MessageDialog;
import app.ui.DialogListener;
import app.ui.PagerScroller;
import app.ui.PlayButton;
import app.ui.MessageData;
import app.ui.Transition;
import app.util.DownloadItem;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.UnitUtils;
import app.video.IndexGroup;
import app.views.EditorHelper;
import app.widgets.FileEventListener;
import app.widgets.ProgressListener;
import app.widgets.TextButton;

import org.sil.app.android.common.components.CustomViewPager;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audio player screen that shows one or two chapter pagers side by side (or stacked when search is
 * enabled), with a draggable separator and playback controls. It also listens for pager size
 * changes and audio focus changes. The host activity must implement the page-change, audio-event
 * and selected-text listeners, because onAttach rejects an activity that lacks any of them.
 */
public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.LayoutListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * The host activity, which shows the audio settings menu.
     */
    private MediaListener getAudioSession()
    {
        // Casts the host activity, so the host must implement MediaListener; onAttach checks three
        // other interfaces but not this one, and while the fragment is detached the result is
        // null.
        return (MediaListener) getActivity();
    }

    /**
     * Set to false before a page's audio is started and to true once it plays; while it is true
     * the main pager is not moved to follow the secondary one.
     */
    private void setAudioStarted(boolean started)
    {
        audioStarted = started;
    }

    /**
     * Page events are ignored for the duration (in milliseconds) from now on.
     */
    private void blockPageEvents(int duration)
    {
        // lastEventTime holds a deadline on the elapsedRealtime clock, not a length; for example a
        // call with 1000 at an uptime of 50000 ms stores 51000, and updatePagerPosition makes this
        // call whenever it moves the pagers with animation.
        lastEventTime = SystemClock.elapsedRealtime() + duration;
    }

    /**
     * A pane may be hidden only when the books of both panes may be shown in a single pane.
     */
    private boolean canHidePane()
    {
        // A missing collection never blocks hiding, so with only one Bible selected the answer
        // rests on the first Bible's "bc-allow-single-pane" option alone; the divider tap
        // collapses the left pane only when this is true.
        Bible first = firstBible();
        Bible second = secondBible();
        return (first == null || first.getOptions().isEnabled("bc-allow-single-pane"))
                && (second == null || second.getOptions().isEnabled("bc-allow-single-pane"));
    }

    /**
     * Dialogs and messages are shown only while the fragment is attached to an activity that is
     * not finishing.
     */
    private boolean canInteract()
    {
        FragmentActivity activity = getActivity();
        // Both isAdded and the finishing check are needed: a fragment can be attached to an
        // activity that is already finishing, and a dialog shown then would be lost.
        return isAdded() && activity != null && !activity.isFinishing();
    }

    /**
     * Audio stopped for a skip is started again only while the fragment is in the foreground.
     */
    private boolean canResumeAudio()
    {
        // skipBack reads this after it has paused the audio; when the fragment is not resumed it
        // only refreshes the toolbar instead of starting playback again.
        return isResumed();
    }

    /**
     * The repeat-mode button, sized like the audio settings button on the other side. Null when
     * the fragment has no activity.
     */
    private RepeatButton createRepeatButton(int leftMargin, int rightMargin)
    {
        RepeatButton btn = null;
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            btn = new RepeatButton(activity);
            // Width follows the content; the height is the icon plus half the toolbar's spare
            // height, e.g. with a 56 dp toolbar and a 24 dp icon the button is about 24 + 16 = 40
            // dp tall, in pixels.
            int iconSize = toPixels(24);
            int hPad = toPixels(12);
            setButtonLayout(btn, leftMargin, rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize + (toolbarHeight() - iconSize) / 2, 0);
            btn.setIconColor(Color.GRAY);
            setButtonBackground(btn);
            btn.setPadding(hPad, 0, hPad, 0);
        }
        return btn;
    }

    /**
     * The select bars: the bar of highlight colours goes below, and the bar of actions on the
     * selected text (built once, by whichever comes first) above.
     */
    private void createSelectBars()
    {
        // buildHighlightColorBar writes its new bar into textSelectBar, so the action bar already
        // there (or null) is held in a local and put back once the new bar has moved into
        // highlightColorBar.
        ControlBar actionBar = textSelectBar;
        buildHighlightColorBar();
        highlightColorBar = textSelectBar;
        textSelectBar = actionBar;
        // When no action bar had been made yet it is built now for the current pane's Bible, so
        // both bars exist after this call and showSelectBars can show them.
        if (textSelectBar == null)
        {
            addTextSelectButtons(getCurrentBible());
        }
    }

    /**
     * Downloads the video's file into the folder of its media source.
     */
    private void downloadVideo(IndexGroup video)
    {
        // The index is the position of the video's media source in the settings list, which
        // startFileAction uses to find the source again; autoPlay false means the file is fetched
        // without being played from here.
        int sourceIndex = getAppSettings().getSettingsData().indexOf(getMediaSourceById(video.getSource()));
        startFileAction(new LinkRequest(new Link(video.getUrl(), LinkKey.NONE), sourceIndex), false, null);
    }

    /**
     * The divider's position across the panes, as the horizontal resize takes it: the left
     * pager's width, measured from the right edge in right-to-left layouts.
     */
    private int getDividerX()
    {
        int width = leftPager.getMeasuredWidth();
        // Example: in a right-to-left layout with a 1000 px container and a 300 px left pager the
        // divider is at 700; left to right it is at 300, the same value resizeHorizontal takes.
        return isRightToLeft() ? paneContainer.getMeasuredWidth() - width : width;
    }

    /**
     * The divider's position down the panes, as the vertical resize takes it: the top pager's
     * height.
     */
    private int getDividerY()
    {
        return leftPager.getMeasuredHeight();
    }

    /**
     * The queue is made with the fragment and lives as long as it; postEvent adds events to it.
     */
    private final EventQueue eventQueue = new EventQueue();

    private EventQueue getEventQueue()
    {
        return eventQueue;
    }

    /**
     * The places read, with those kept from earlier runs.
     */
    private History getHistory()
    {
        // The history belongs to the app's user data rather than to this fragment, so places added
        // by updateAfterTabChange stay after the screen closes.
        return getPlaybackHost().getUserData().getHistory();
    }

    /**
     * Null when the current page is the last one.
     */
    private Locator getNextLocator()
    {
        // The next page is looked up across the library from the current pane's Bible, book and
        // chapter, so it may lie in another book; openNextChapter decides whether such a page may
        // be entered. Unlike getPreviousLocator, this does not report the location to the document
        // session.
        return getLibrary().findNextPage(getCurrentBible(), getCurrentBook(), getCurrentChapter());
    }

    /**
     * The controller's audio player; when it has none, a new one attached to it.
     */
    private AudioPlayer getOrCreateAudio()
    {
        AudioPlayer player = getPlaybackCallbacks();
        // A new player gets the completion callback of createAudioListener and is attached to the
        // controller when one exists; playSection uses the result at once to load and start a
        // file.
        return (player != null) ? player : buildPlaybackController();
    }

    /**
     * The audio player of the player waiting in the queue; null when there is none.
     */
    private AudioPlayer getPendingAudioPlayer()
    {
        DataSource controller = getPlaybackController();
        // The pending player is the controller's next queued entry, which ensureAudioReady
        // prepares and chains after the current one; null at any missing link.
        Player pending = (controller != null) ? controller.getPendingPlayer() : null;
        return (pending != null) ? pending.getAudioPlayer() : null;
    }

    /**
     * The verse of the timing segment playing now; empty before the first segment or after the
     * last one.
     */
    private String getPlayingVerse(Term chapter, Audio audio)
    {
        // The lookup uses the current entry's position within its own file, or 0 with no current
        // entry, without the queue offset that updatePlayback adds to it.
        AudioItem item = audio.getTimings().findAt((int) getCurrentPosition());
        return (item != null) ? item.getKey() : "";
    }

    /**
     * The app's saved state.
     */
    private PreferenceMap getPreferences()
    {
        return getAppSettings().getStatePrefs();
    }

    /**
     * The reference of the selected verses of the current page, such as "John 3:16-18"; the title
     * of the audio (mode 1) or video (mode 2) made from them.
     */
    private String getSelectionTitle(SortedNameList selection, int mode)
    {
        // The range is summarised against the first Bible and the position in it, whichever pane
        // the selection came from, and the library formats the summary as a reference string.
        Bible bible = firstBible();
        Locator position = currentPosition();
        LinkTarget reference = getDocumentSession().getRenderer().buildRangeSummary(bible, position.getBook(), position.getTerm(), selection);
        return getLibrary().formatReference(bible, reference);
    }

    /**
     * Routes the outcome of a file lookup for one player back to the fragment: a ready file goes
     * to onFileFound, a file that needs a stream location or a download goes to the fetch or the
     * download offer, and an error shows a message and pauses.
     */
    class FileEventHandler implements FileEventListener
    {
        final Player player;
        final AudioPlayerFragment	fragment;

        /**
         * Initialize a handler for events on a file needing to be downloaded or streamed, or not being found.
         */
        FileEventHandler(AudioPlayerFragment fragment, Player player)
        {
            this.fragment = fragment;
            this.player = player;
        }

        @Override
        public void onFileReadyForPlayback(AudioEvent event)
        {
            fragment.onFileFound(event);
        }

        @Override
        public void onFileNeedsStreaming(AudioEvent event)
        {
            Log.d("AB-Audio", "Find file #" + event.getIndex() + ": onFileNeedsToBeStreamed");

            MediaSource source = event.getSource();
            SourceType sourceType = source.getType();

            // Only an FCBH source whose track has no local path needs its stream location fetched
            // first; every other case, including FCBH tracks already on the device, is handled as
            // a ready file.
            if ((sourceType == SourceType.FCBH) && !event.getTrack().hasFilePath())
            {
                // The callback turns the fetch outcome back into this handler: a location received
                // continues as a ready file for the same event, a failure leaves the toolbar
                // paused.
                StreamCompletionCallback callback = new StreamCompletionCallback(this, event);

                Bible bible = fragment.getCurrentBible();
                Locator position = fragment.currentPosition();

                // The request names the current pane's Bible and book, and the source by its index
                // in the settings list, as fetchAudioUrl and startFileAction expect.
                AudioRequest request = new AudioRequest(bible, position.getBook(), fragment.getAppSettings().getSettingsData().indexOf(event.getSource()), event.getTrack());
                fragment.fetchAudioUrl(event.getSource(), request, true, callback);
            }
            else
            {
                onFileReadyForPlayback(event);
            }
        }

        @Override
        public void onFileNeedsDownload(AudioEvent event)
        {
            Log.d("AB-Audio", "Find file #" + event.getIndex() + ": onFileNeedsToBeDownloaded");

            // A download offer needs the full PlayRequest, so events reaching this handler are
            // expected to be PlayRequests; offerAudioDownload then downloads at once, asks first,
            // or reports that there is no connection.
            fragment.offerAudioDownload((PlayRequest) event);
        }

        @Override
        public void onFileError(AudioEvent event)
        {
            // The track's alias names the missing file in the message, and the toolbar goes back
            // to paused so the play button can be pressed again.
            fragment.showAudioNotFound(event.getTrack().getAlias());
            fragment.applyAudioState(PlaybackState.PAUSED);

            // The event's own callback still runs after an error, so whatever the caller chained
            // onto this file is not left waiting.
            if (event.hasCallback())
            {
                event.getCallback().perform();
            }
        }

        /**
         * Adapts the stream-location outcome of fetchAudioUrl to the handler that asked for it,
         * keeping the event so the ready path gets the same request.
         */
        class StreamCompletionCallback implements StreamListener
        {
            final FileEventHandler handler;
            final AudioEvent event;

            StreamCompletionCallback(FileEventHandler handler, AudioEvent event)
            {
                this.handler = handler;
                this.event = event;
            }

            @Override
            public void onStreamReady(AudioRequest task)
            {
                handler.onFileReadyForPlayback(event);
            }

            @Override
            public void onStreamPaused(AudioRequest task)
            {
                handler.fragment.applyAudioState(PlaybackState.PAUSED);
            }
        }
    }

  private FrameLayout bottomContainer;
  private LinearLayout buttonBarLayout;
  private View separatorHandle;
  private TextView titleText;
  private View middleSeparator;
  private View endHandle;
  private AppCompatImageButton previousChapterButton;
  private AppCompatImageButton rewindButton;
  private String currentAudioKey;
  private SortedNameList repeatSelection;
  private AppCompatImageButton nextChapterButton;
  private AppCompatImageButton speedButton;
  private AudioController audioController;
  private AppCompatImageButton closeAudioButton;
  private AppCompatImageButton highlightButton;
  private AppCompatImageButton copyButton;
  private AppCompatImageButton noteButton;
  private AppCompatImageButton clearSelectionButton;
  private AppCompatImageButton searchButton;
  private TextView elapsedTimeView;
  private TextView totalTimeView;
  private LinearLayout audioBarLayout;
  private SeekBar seekBar;
  private TextView speedTextView;
  private TextView repeatCountView;
  private TextView messageView;
  private ControlBar mainBar;
  private View progressLineView;
  private ControlBar textSelectBar;
  private String pendingBookId;
  private View contentView;
  private Transition pageTransformer;
  private CustomViewPager leftPager;
  private PageAdapter leftAdapter;
  private PageAdapter altAdapter;
  private int dividerPosition;
  /**
   * The reflected ViewPager "mScroller" field, read by setupPager to install pagerScroller in
   * place of the pager's own scroller.
   */
  private Field cachedField;
  private ProgressListener actionCallbacks;
  /**
   * Set on ACTION_DOWN by the divider's touch listener; ACTION_UP compares with these to tell a
   * tap (under 175 ms and within 3 px on each axis) from a drag.
   */
  private long touchDownTime;
  private float touchDownX;
  private LinearLayout barLayout;
  private float touchDownY;
  private int pendingChapterNumber = -1;
  private boolean audioBarVisible = true;
  /**
   * 0 for the left pane and any larger value for the second; getCurrentChapterFragment and
   * getCurrentBible follow it, and setActivePane clears the selection before changing it.
   */
  private int activePanelIndex = 0;
  /**
   * The ticker started by the latest startKeepAlive; releaseScreenAndAudio and pauseTimers stop it
   * but leave the reference in place.
   */
  private KeepAliveTicker keepAliveTicker = null;
  /**
   * The timing item highlighted now; updatePlayback compares each segment with it to redraw only
   * on a change, and clearHighlights removes its highlight.
   */
  private AudioItem currentSection = null;
  private String audioItemId = null;
  /**
   * The host activity as AudioListener, set in onAttach; updatePagerPosition reports the shown
   * book to it on every move.
   */
  private AudioListener audioEventListener = null;
  /**
   * Main-thread handler shared by scheduleAdvance, schedulePageChanged, pauseImageAnimationLater
   * and the repeat-mode hint; showRepeatModeHint clears every callback pending on it, not only its
   * own.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean autoPlayPending = false;
  private int repeatCount = 0;
  private boolean seeking = false;
  private ScoredMatch startMatch = null;
  private ScoredMatch endMatch = null;
  private boolean dividerMoving = false;
  /**
   * Receives the ticker's messages on the main thread, so the background thread never touches
   * views itself; each message carries the sending ticker as obj.
   */
  private final Handler timerHandler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message message)
    {
      // A stopped ticker's messages still queued are dropped: the tap or pause that stopped it may
      // have moved the audio, and they would read the player before its seek is done.
      if (((KeepAliveTicker) message.obj).stopRequested.get())
      {
        return;
      }
      // Message 0 refreshes the seek bar, 1 follows the playing segment and 2 hides the tabs; any
      // other value is ignored.
      int what = message.what;
      if (what != 0)
      {
        if (what != 1)
        {
          if (what == 2)
          {
            AudioPlayerFragment.this.onHideTimer();
          }
        }
        else
        {
          AudioPlayerFragment.this.updatePlayback();
        }
      }
      else
      {
        AudioPlayerFragment.this.updateSeekVisibility();
      }
    }
  };

  private AudioPlayer buildPlaybackController()
  {
    // The new player gets the completion callback of createAudioListener before it is attached, so
    // a file finishing on it is released and may advance to the next page.
    AudioPlayer controller = new AudioPlayer(this.getContext());
    this.setAudioListener(controller);

    DataSource library = this.getPlaybackController();

    // Without a controller the player is returned unattached.
    if (library != null)
      library.attach(controller);

    return controller;
  }

  private LinearLayout findPanelLayout()
  {
    // The container in the inflated layout that holds the control bars which are not overlays, as
    // addBarToLayout places them.
    return (LinearLayout) rootView.findViewById(R.id.barContainer);
  }

  private void removeSeparatorViews()
  {
    // Each view is removed from the frame and its field cleared so createPaneHandles can add fresh
    // ones; loadArguments calls this before rebuilding the panes.
    View view = separatorHandle;
    if (view != null)
    {
      bottomContainer.removeView(view);
      separatorHandle = null;
    }
    View secondView = middleSeparator;
    if (secondView != null)
    {
      bottomContainer.removeView(secondView);
      middleSeparator = null;
    }
    View thirdView = endHandle;
    if (thirdView != null)
    {
      bottomContainer.removeView(thirdView);
      endHandle = null;
    }
  }

  private void updateBookTitle()
  {
    if (titleText != null)
    {
      // With no current document the title is set empty.
      String title = currentDocument() != null ? currentDocument().getTitle() : "";
      titleText.setText(title);
    }
  }

  private void addProgressLine()
  {
    // Added once; clearBars drops the reference so a rebuilt layout gets a new line.
    if (progressLineView == null)
    {
      // Thin line along the bottom of the frame
      View view = new View(getActivity());
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, toPixels(4));
      params.setMargins(0, 0, 0, 0);
      params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      view.setLayoutParams(params);
      view.setPadding(0, 0, 0, 0);
      bottomContainer.addView(view);
      progressLineView = view;
      // The background is the shadow drawable built from the page background and the toolbar
      // shadow colour of the current theme.
      applyToolbarColors(view);
    }
  }

  private int getBookIndex(Book book)
  {
    return getLibrary().getBookIndex(book);
  }

  private boolean isChapterAudioAvailable()
  {
    // The page counts as having audio when its section is on hand or can be downloaded; a position
    // without a page gives false.
    Locator reference = currentPosition();
    boolean available = false;
    if (reference != null && reference.hasTerm())
    {
      Audio audio = findAudioFor(reference);
      if (audio != null && (audio.isAvailable() || audio.canDownload()))
      {
        available = true;
      }
    }
    return available;
  }

  private void clampSelectedIndex(int index, int count)
  {
    // Resets a tab index that points past the tabs now shown: a saved index 5 with 3 tabs becomes
    // 0, and with no tabs (count 0) every index from 0 up becomes 0.
    if (getLibrary().getTabIndex(index) > count - 1)
    {
      getLibrary().setTabIndex(index, 0);
    }
  }

  private void postEvent(Event event)
  {
    EventQueue queue = getEventQueue();
    if (queue != null)
    {
      queue.add(event);
    }
  }

  private void buildHighlightColorBar()
  {
    // The bar is built and added to the layout before its buttons, using textSelectBar as the
    // slot; createSelectBars then moves it to highlightColorBar.
    addBarToLayout(textSelectBar = createTextSelectBar("ui.bar.text-select"), isTextSelectBarOverlay());
    LinearLayout layout = textSelectBar.getLayout();
    List<FontSettings> styles = collectHelpStyles();
    int margin = toPixels(4);
    int padding = toPixels(4);
    // One button per style plus a final one, sharing the available width
    int buttonWidth = (getViewportWidth() - toPixels(16) - 12 - toPixels(10)) / (styles.size() + 1) - margin * 2;
    int buttonHeight = toPixels(36);
    for (FontSettings style : styles)
    {
      // One button per help style, filled with that style's background colour and tagged with the
      // number at the end of its name.
      addHighlightColorButton(layout, createTextButton(buttonWidth, buttonHeight, margin, padding), style.getName());
    }
    // The final button has no style name and a white fill.
    addHighlightColorButton(layout, createTextButton(buttonWidth, buttonHeight, margin, padding), "");
  }

  private ChapterFragment getCurrentChapterFragment()
  {
    return getChapterFragment(activePanelIndex);
  }

  private boolean hasSeekProgress()
  {
    SeekBar bar = seekBar;
    // Any progress above zero counts, and updateProgressForPage then seeks to the bar's position
    // rather than to the page's timings.
    return bar != null && bar.getProgress() > 0;
  }

  public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
  {
    // Static so the one-shot layout listener in setupTwoPane can pass itself and stop after the
    // first layout pass.
    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }

  private void startAudio()
  {
    // Starts the controller's player together with the pending entry's player through
    // startPlayers.
    startPlayers(getPlaybackCallbacks(), getPendingAudioPlayer());
  }

  private Player createPlayer(AudioPlayer audioPlayer)
  {
    // The Player entry comes from the controller, which owns the queue; null when there is no
    // controller.
    DataSource library = getPlaybackController();
    Player player;
    if (library != null)
    {
      player = library.createPlayer();
      player.setAudioPlayer(audioPlayer);
    }
    else
    {
      player = null;
    }
    return player;
  }

  private AppCompatImageButton createImageButton(int iconId, int leftMargin, int rightMargin)
  {
    // A gray, content-sized button with no layout weight.
    return createImageButton(iconId, leftMargin, rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Color.GRAY);
  }

  private List<Term> getChapters(Book book)
  {
    return getLibrary().getPages(book);
  }

  private boolean shouldShowSeekBar(Locator reference)
  {
    // Example for SHOW_IF_NO_TIMING_INFO: a chapter with audio and no timings shows the bar when
    // it has no source list, or exactly one source whose length is 3600000 or more; two sources,
    // or one shorter source, hide it.
    Term chapter = reference.getTerm();
    boolean show = false;
    if (chapter != null)
    {
      // An absent or unknown setting falls back to SHOW_IF_NO_TIMING_INFO; any style other than
      // the two cases below hides the bar.
      AudioSeekbarStyle style = AudioSeekbarStyle.fromString(getAppSettings().getSettingsMap().getString("audio-seekbar-style"));
      AudioSeekbarStyle seekbarStyle = style == null ? AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO : style;
      switch (seekbarStyle)
      {
        case SHOW_ALWAYS:
          show = chapter.hasAudio();
          break;
        case SHOW_IF_NO_TIMING_INFO:
          if (chapter.hasAudio())
          {
            Audio audio = findAudioFor(reference);
            if (!audio.hasTimings() && (!audio.hasSource() || audio.getSources().size() == 1 && audio.getSources().get(0).getLength() >= 3600000L))
            {
              show = true;
            }
          }
          break;
        default:
          break;
      }
    }
    return show;
  }

  private void releasePanels()
  {
    // Nothing is released before the pane container exists, which is the case on the first load.
    if (paneContainer != null)
    {
      PageAdapter primary = leftAdapter;
      if (primary != null)
      {
        primary.release();
        leftAdapter = null;
      }
      PageAdapter secondary = altAdapter;
      if (secondary != null)
      {
        secondary.release();
        altAdapter = null;
      }
      paneContainer.removeAllViews();
      leftPager = null;
      secondaryPager = null;
    }
  }

  private void startPlayers(AudioPlayer audioPlayer, AudioPlayer pendingPlayer)
  {
    // Trace: with both players and a state other than PLAYING, the pending player starts and
    // startReadingAudio runs 1000 ms later without audioPlayer being started; with both and
    // PLAYING, only audioPlayer starts; with one player, that one starts.
    boolean hasAudioPlayer = audioPlayer != null;
    boolean hasPendingPlayer = pendingPlayer != null;
    // Whatever the controller's current entry is playing is stopped before either player starts.
    if (hasAudioPlayer)
    {
      Player player = getPlaybackController().getCurrent();
      if (player != null)
      {
        player.stop();
      }
    }
    if (hasAudioPlayer && hasPendingPlayer)
    {
      PlaybackState state = getPlaybackState();
      switch (state)
      {
        case PLAYING:
          break;
        default:
          pendingPlayer.start();
          scheduleAdvance(1000);
          return;
      }
    }
    else if (!hasAudioPlayer)
    {
      if (hasPendingPlayer)
      {
        pendingPlayer.start();
      }
      return;
    }
    audioPlayer.start();
  }

  private void addTab(TabSettings settingsTab)
  {
    // A null tab setting adds nothing; a tab of a type other than IMAGE or TEXT is still added,
    // without icon or text.
    if (settingsTab != null)
    {
      TabLayout.Tab tab = tabLayout.newTab();
      switch (settingsTab.getType())
      {
        case IMAGE:
          if (settingsTab.hasImage())
          {
            // The icon is the tab's image scaled to 24 dp, or its default image when there is no
            // scaled one, read from the app's assets.
            int size = toPixels(24);
            Cue image = settingsTab.getChapter().getScaled(size, size);
            Cue imageFile = image == null ? settingsTab.getChapter().getDefault() : image;
            Bitmap bitmap = UnitUtils.loadBitmap(getPlaybackHost().getAssets(), imageFile.getValue());
            tab.setIcon(new BitmapDrawable(getResources(), bitmap));
          }
          break;
        case TEXT:
        {
          tab.setText(settingsTab.getText(getAppSettings().getCurrentLanguage()));
          break;
        }
        default:
          break;
      }
      tabLayout.addTab(tab);
    }
  }

  private AppCompatImageButton createImageButton(int iconId, int leftMargin, int rightMargin, int width, int height, int weight, int color)
  {
    // Without an activity no button is made and null is returned; the button returned is not yet
    // in any layout.
    FragmentActivity activity = getActivity();
    AppCompatImageButton button;
    if (activity != null)
    {
      button = new AppCompatImageButton(activity);
      setButtonLayout(button, leftMargin, rightMargin, width, height, weight);
      setButtonIcon(button, iconId, color);
      setButtonBackground(button);
      // 5 dp at the sides and 8 dp at the top and bottom around the icon.
      int horizontalPadding = toPixels(5);
      int verticalPadding = toPixels(8);
      button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
    else
    {
      button = null;
    }
    return button;
  }

  /**
   * Maps a page index of the second pager to the main pager: the document session gives the
   * reference at that index, whose book and chapter are looked up in the current pane's Bible; -1
   * when the book or page can't be found.
   */
  private int getPageIndexForReference(int index)
  {
    Bible collection = getCurrentBible();
    Bible mainCollection = getCurrentBible();
    Locator reference = getDocumentSession().getReference(mainCollection, index);
    if (reference.hasBook())
    {
      Book book = collection.findBook(reference.getBook().getBookId());
      if (book != null)
      {
        // The book is selected in the document session as a side effect, before the page index is
        // computed.
        getDocumentSession().selectBook(collection, book);
        int chapterNumber;
        // A reference without a chapter, or with chapter 0, maps to the book's first page.
        if (reference.hasTerm())
        {
          chapterNumber = reference.getTerm().getNumber();
        }
        else
        {
          chapterNumber = 0;
        }
        Term chapter;
        if (chapterNumber > 0)
        {
          chapter = book.findPage(chapterNumber);
        }
        else
        {
          chapter = book.getFirstPage();
        }
        if (chapter != null)
        {
          return computePageIndex(book, chapter);
        }
      }
    }
    return -1;
  }

  private boolean isCurrentBookValid()
  {
    Locator reference = currentPosition();
    return hasLibrary() && Book.hasValidBookId(reference.getBook());
  }

  private void waitForRepeatSelection()
  {
    // The wait is a flag in the saved state, so pauseAudio or resetPlaybackState clearing it
    // before the delay ends cancels the replay.
    Handler handler = new Handler(Looper.getMainLooper());
    getAppSettings().getStatePrefs().putBoolean("repeat-selection-waiting", true);
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // Checked when the delay ends (the "audio-repeat-selection-wait-time" setting, 2000 ms by
        // default): only a wait still pending replays, and the flag is cleared first so one wait
        // replays once.
        if (AudioPlayerFragment.this.getPreferences().getBoolean("repeat-selection-waiting", false))
        {
          AudioPlayerFragment.this.getPreferences().putBoolean("repeat-selection-waiting", false);
          AudioPlayerFragment fragment = AudioPlayerFragment.this;
          // Passes repeatSelection on; playRepeatSelection adopts it when it is not null and
          // builds a list from the panel's selection when it is null.
          fragment.playRepeatSelection(fragment.repeatSelection);
        }
      }
    }, getAppSettings().getSettingsMap().getInt("audio-repeat-selection-wait-time", 2000));
  }

  private void refreshCurrentChapter()
  {
    ChapterFragment fragment = getCurrentChapterFragment();
    if (fragment != null)
    {
      fragment.refreshPage();
    }
  }

  @SuppressLint("NewApi")
  private void addHighlightColorButton(LinearLayout layout, TextButton button, String styleName)
  {
    // Named styles take their background colour in the current colour theme; an empty name gives
    // white.
    String theme = getAppSettings().getColorTheme();
    String color = StringUtils.isNotEmpty(styleName) ? getAppSettings().getTextFromSourceInTheme(styleName, "background-color", theme) : "#FFFFFF";
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(Color.parseColor(color));
    drawable.setCornerRadius(5.0F);
    // The 1 px border is white in the "Dark" theme and gray otherwise, with 5 px rounded corners.
    drawable.setStroke(1, theme.equals("Dark") ? Color.WHITE : Color.GRAY);
    UnitUtils.setBackground(button, drawable);
    // The tag is the number parsed from the end of the style name; the click listener highlights
    // with it when it is above zero and clears the highlight otherwise.
    button.setTag(Integer.valueOf(StringUtils.parseLastInt(styleName)));
    layout.addView(button);
    setColorButtonClickListener(button);
  }

  private View.OnTouchListener createDividerTouchListener()
  {
    return new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        // The same listener is set on the handle and both grips; events from any other view are
        // left unconsumed.
        if (view != AudioPlayerFragment.this.separatorHandle
            && view != AudioPlayerFragment.this.middleSeparator
            && view != AudioPlayerFragment.this.endHandle)
        {
          return false;
        }
        // Only DOWN, MOVE and UP change anything; every action on the divider views returns true
        // so they keep receiving the rest of the gesture.
        int action = event.getAction();
        // Other actions are consumed without effect.
        if (action != MotionEvent.ACTION_DOWN)
        {
          if (action != MotionEvent.ACTION_UP)
          {
            if (action == MotionEvent.ACTION_MOVE)
            {
              if (AudioPlayerFragment.this.isVerticalLayout())
              {
                // dragOffset keeps the point where the finger grabbed the divider: a divider at
                // 400 grabbed at raw 410 gives offset 10, and moving to raw 510 resizes to 500.
                int position = (int) (event.getRawY() - AudioPlayerFragment.this.dragOffset);
                AudioPlayerFragment.this.resizeVertical(position);
              }
              else
              {
                int position = (int) (event.getRawX() - AudioPlayerFragment.this.dragOffset);
                // In right-to-left layouts the size is measured from the right edge, so with a
                // 1000 px container a pointer at 300 sets the left pager to 700.
                int adjustedPosition = AudioPlayerFragment.this.isRightToLeft()
                    ? AudioPlayerFragment.this.paneContainer.getMeasuredWidth() - position
                    : position;
                AudioPlayerFragment.this.resizeHorizontal(adjustedPosition);
              }
            }
          }
          else
          {
            // A short touch without movement counts as a tap on the divider
            if (AudioPlayerFragment.this.touchDownX < event.getX() + 3.0F
                && AudioPlayerFragment.this.touchDownX > event.getX() - 3.0F
                && AudioPlayerFragment.this.touchDownY < event.getY() + 3.0F
                && AudioPlayerFragment.this.touchDownY > event.getY() - 3.0F
                && SystemClock.elapsedRealtime() - AudioPlayerFragment.this.touchDownTime < 175L)
            {
              // With both panes open a tap hides the left pane, if both Bibles allow a single
              // pane; with a pane collapsed it restores the size saved by collapsePane.
              if (!AudioPlayerFragment.this.isCollapsed() && !AudioPlayerFragment.this.isPagerCollapsed())
              {
                if (AudioPlayerFragment.this.canHidePane())
                {
                  AudioPlayerFragment.this.collapseLeftPane();
                }
              }
              else
              {
                AudioPlayerFragment fragment = AudioPlayerFragment.this;
                fragment.resize(fragment.lastPaneSize);
              }
            }
            // performClick keeps accessibility click handling for a view that handles its own
            // touches, and the drag ends whether or not the touch was a tap.
            view.performClick();
            AudioPlayerFragment.this.setDragging(false);
          }
        }
        else
        {
          // The down time and position are the reference for the tap test on ACTION_UP.
          AudioPlayerFragment.this.touchDownTime = SystemClock.elapsedRealtime();
          AudioPlayerFragment.this.touchDownX = event.getX();
          AudioPlayerFragment.this.touchDownY = event.getY();
          AudioPlayerFragment fragment;
          float rawPosition;
          int position;
          if (AudioPlayerFragment.this.isVerticalLayout())
          {
            fragment = AudioPlayerFragment.this;
            rawPosition = event.getRawY();
            position = AudioPlayerFragment.this.getDividerY();
          }
          else
          {
            fragment = AudioPlayerFragment.this;
            rawPosition = event.getRawX();
            position = AudioPlayerFragment.this.getDividerX();
          }
          // The offset is the distance from the pointer to the divider along the dragging axis;
          // MOVE subtracts it so the divider does not jump under the finger.
          fragment.dragOffset = rawPosition - position;
          AudioPlayerFragment.this.setDragging(true);
        }
        return true;
      }
    };
  }

  private long getCurrentPosition()
  {
    // Milliseconds in the current entry's file; 0 when the queue has no current entry, which
    // skipBack treats as being near the start of the page.
    return getPlaybackController().hasCurrent() ? getPlaybackController().getCurrent().getPosition() : 0L;
  }

  private boolean isLayoutRightToLeft()
  {
    // The saved direction 1 is right to left, the value of View.LAYOUT_DIRECTION_RTL.
    return getAppSettings().getStatePrefs().getInt("layout-direction", 0) == 1;
  }

  private void resetProgressState()
  {
    // ProgressListener.DEFAULT goes to the listener in actionCallbacks, if one is set; the left
    // pager does this when a swipe changed the book.
    notifyProgressListener(ProgressListener.DEFAULT);
  }

  private void trackAudioPlay(Player player)
  {
    AudioPlayer audioPlayer = player.getAudioPlayer();
    // Only recorded when the app shares usage, the entry has a player and that player reports its
    // first play.
    if (getAppSettings().getAppInfo().isShareUsage() && audioPlayer != null && audioPlayer.isFirstPlay())
    {
      BibleReader library = getLibrary();
      Book book = library.getCurrentBook();
      Bible collection = library.findBookOf(book);
      Device audioFile = player.getAudioFile();
      if (collection != null && audioFile != null)
      {
        String collectionId = collection.getName();
        Term chapter = getCurrentChapter();
        MediaSource source = getLibrary().getMediaSourceFor(audioFile);
        String damId;
        // The identifier is the media source's note, or the file's alias when there is no source
        // or its note is empty.
        if (source != null)
        {
          damId = source.getNote();
        }
        else
        {
          damId = "";
        }
        if (StringUtils.isEmpty(damId))
        {
          damId = audioFile.getAlias();
        }
        // "server" for sources fetched over the network, "local" otherwise, including when the
        // source is unknown.
        String access = isRemote(source) ? "server" : "local";
        String bookAbbrev;
        if (book.hasAbbreviation())
        {
          bookAbbrev = book.getAbbreviation();
        }
        else
        {
          bookAbbrev = book.getTitle();
        }
        // Both events are handed to the player's analytics object; this method sends nothing
        // itself.
        AnalyticsEventAudioPlay play = new AnalyticsEventAudioPlay();
        play.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", collectionId)
            .withAttribute("bookId", book.getBookId()).withAttribute("bookAbbrev", bookAbbrev)
            .withAttribute("chapter", chapter.getNumberString());
        AnalyticsEventAudioDuration duration = new AnalyticsEventAudioDuration();
        duration.withAttribute("damId", damId).withAttribute("bookCol", collectionId).withAttribute("bookId", book.getBookId())
            .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", chapter.getNumberString());
        audioPlayer.getAnalytics().setPlayEvent(play).setDurationEvent(duration);
      }
    }
  }

  private void setColorButtonClickListener(TextButton button)
  {
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The tag set by addHighlightColorButton is the style number: above zero highlights the
        // selection in that style, zero or below clears its highlight.
        int intValue = (Integer) ((TextView) view).getTag();
        if (intValue > 0)
        {
          AudioPlayerFragment.this.selectedTextListener.onHighlight(intValue);
        }
        else
        {
          AudioPlayerFragment.this.selectedTextListener.onClearHighlight();
        }
        // Either way both select bars close afterward.
        AudioPlayerFragment.this.hideSelectBars();
      }
    });
  }

  private PlayButton createPlayButton(int leftMargin, int rightMargin)
  {
    FragmentActivity activity = getActivity();
    PlayButton button;
    if (activity != null)
    {
      button = new PlayButton(activity);
      // The style comes from "audio-play-button-style", ARROW when unset, and the size from
      // "audio-play-button-size".
      button.setButtonStyle(PlayButtonStyle.fromString(getAppSettings().getSettingsMap().getStringOrDefault("audio-play-button-style", PlayButtonStyle.ARROW.getValue())));
      button.setButtonSize(getPlayButtonSize());
      int horizontalPadding = toPixels(4);
      int verticalPadding = toPixels(2);
      int buttonSizeInPixels = button.getButtonSizeInPixels();
      setButtonLayout(button, leftMargin, rightMargin, buttonSizeInPixels + verticalPadding * 2, buttonSizeInPixels + horizontalPadding * 2, 0);
      button.setIconColor(Color.GRAY);
      setButtonBackground(button);
      button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
    else
    {
      button = null;
    }
    return button;
  }

  private ChapterFragment getChapterFragment(int paneIndex)
  {
    // Any index above 0 means the second pane.
    return paneIndex > 0 ? getRightPageHolder() : getLeftPageHolder();
  }

  private boolean isAudioBarVisible()
  {
    return audioBarVisible;
  }

  private void clearBars()
  {
    // Only references are dropped; onCreateView calls this after inflating a new root, so the bars
    // are built afresh against it.
    barLayout = null;
    mainBar = null;
    textSelectBar = null;
    progressLineView = null;
  }

  private void prepareResize()
  {
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
    // The second pager gets weight 1 so it fills what the left pager's fixed size leaves; the top
    // image is resized 100 ms later.
    layoutParams.weight = 1.0F;
    secondaryPager.setLayoutParams(layoutParams);
    resizeTopImageLater();
  }

  public void clearSelection()
  {
    ChapterFragment fragment = getCurrentChapterFragment();
    if (fragment != null)
    {
      fragment.clearSelection();
    }
  }
    private PlayButton playButton;
    private AppCompatImageButton skipBackButton;
    private AppCompatImageButton skipForwardButton;
    private String savedReference;
    private AppCompatImageButton nextButton;
    /**
     * The verses replayed in REPEAT_SELECTION mode; updatePlayback pauses once the playing segment
     * starts after the last name in it.
     */
    private SortedNameList repeatedSelection;
    /**
     * The selection being made into shared media; makeSelectionMedia sets it and
     * loadSharedSelectionAudio reads it once the page's file is at hand.
     */
    private SortedNameList shareSelection;
    private AppCompatImageButton previousItemButton;
    private AppCompatImageButton audioSettingsButton;
    /**
     * Null until buildControls; loadRepeatMode then falls back to continuing to the next page.
     */
    private RepeatButton repeatButton;
    private AppCompatImageButton previousButton;
    private AppCompatImageButton nextItemButton;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton highlightsButton;
    private AppCompatImageButton notesButton;
    private AppCompatImageButton textOnImageButton;
    private AppCompatImageButton copyTextButton;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton playSelectionButton;
    private AppCompatImageButton repeatSelectionButton;
    private TextView durationText;
    private TabLayout tabLayout;
    private View mainView;
    private View dividerView;
    private CustomViewPager secondaryPager;
    private LinearLayout paneContainer;
    private int touchCount;
    private long lastTouchTime;
    private float lastTouchX;
    private LinearLayout audioControlsLayout;
    private float lastTouchY;
    /**
     * -1 until getCachedPageCount computes it from the first document it is given.
     */
    private int cachedPageCount = -1;
    private boolean initialLoad = true;
    private String pendingAudioRef = null;
    private ScoredMatch currentMatch = null;

    private void addTextSelectButtons(Bible library) {
        // A new bar is built and added on each call; showTextSelectBar and createSelectBars call
        // this only while textSelectBar is null.
        textSelectBar = createTextSelectBar("ui.bar.text-select");
        addBarToLayout(textSelectBar, isTextSelectBarOverlay());

        List<ImageButton> buttons = new ArrayList<ImageButton>();
        LinearLayout actionLayout = textSelectBar.getButtonLayout();
        String rawTextSelectColor = getAppSettings().getTextFromSource("ui.bar.text-select.icon", "color");
        // Icon colour from "ui.bar.text-select.icon", with gray as the default.
        int textSelectColor = UnitUtils.parseColor(rawTextSelectColor, Color.GRAY);

        // App features decide most buttons; the collection's options decide copy and share, and
        // text on image needs both.
        BookOptions captions = library.getOptions();
        if (isFeatureEnabled("text-select-play-audio")) {
            // Width 0 with weight 1 makes the buttons share the bar's width equally, e.g. four
            // buttons each take a quarter.
            playSelectionButton = createImageButton(R.drawable.ic_play_selection, 1, 1, 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(playSelectionButton);
            playSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.playRepeatSelection(null);
                }
            });
            // The repeat-selection button exists only when the play-selection feature is on as
            // well.
            if (isFeatureEnabled("audio-repeat-selection-button")) {
                repeatSelectionButton = createImageButton(R.drawable.ic_repeat_selection, 1, 1, 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
                buttons.add(repeatSelectionButton);
                repeatSelectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The mode is set before playing; updatePlayback reads it through
                        // loadRepeatMode to decide whether to stop at the selection's end.
                        getAppSettings().setRepeatMode(RepeatMode.REPEAT_SELECTION);
                        AudioPlayerFragment.this.playRepeatSelection(null);
                    }
                });
            }
        }

        if (isFeatureEnabled("text-on-image") && captions.isEnabled("bc-allow-text-on-image")) {
            textOnImageButton = createImageButton(R.drawable.ic_text_on_image, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(textOnImageButton);
            textOnImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.openTextOnImage();
                }
            });
        }
        if (isFeatureEnabled("annotation-highlights")) {
            highlightsButton = createImageButton(R.drawable.ic_highlight, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(highlightsButton);
            highlightsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the highlight colour bar, building both select bars on first use.
                    AudioPlayerFragment.this.showSelectBars();
                }
            });
        }
        if (isFeatureEnabled("annotation-notes")) {
            notesButton = createImageButton(R.drawable.ic_note, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(notesButton);
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.addSelectionNote();
                }
            });
        }
        if (isFeatureEnabled("annotation-bookmarks")) {
            bookmarkButton = createImageButton(R.drawable.ic_bookmark, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(bookmarkButton);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.toggleSelectionBookmark();
                }
            });
        }
        if (captions.isEnabled("bc-allow-copy-text")) {
            copyTextButton = createImageButton(R.drawable.ic_copy, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(copyTextButton);
            copyTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.copySelection();
                }
            });
        }
        if (captions.isEnabled("bc-allow-share-text")) {
            shareButton = createImageButton(R.drawable.ic_share, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a page with audio a menu offers text, audio or video; otherwise the
                    // page's text is shared directly.
                    AudioPlayerFragment.this.showShareMenu();
                }
            });
        }

        // Buttons go in the order collected: play, repeat, text on image, highlight, note,
        // bookmark, copy, share.
        for (ImageButton button : buttons) {
            actionLayout.addView(button);
        }
    }

    private ChapterFragment getLeftPageHolder() {
        // Null before the left adapter exists and after releasePanels.
        return leftAdapter != null ? leftAdapter.getCurrentFragment() : null;
    }

    private void restartImageAnimationLater() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The holder is looked up when the runnable runs, not when it is posted, so after a swipe
        // within the 100 ms the new page is the one restarted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment holder = AudioPlayerFragment.this.getLeftPageHolder();
                if (holder != null) {
                    holder.restartImageAnimation();
                }
            }
        }, 100);
    }

    /**
     * The order matters here. The tab is set first, then selection and playback are cleared, and
     * the new position is added to history before the adapters reload their pages. The first tab,
     * selected as the tabs are made while the layout is built, adds nothing to history: the
     * opening of the book has added the place.
     */
    private void updateAfterTabChange(int tab) {
        // Only pane 0's tab index is stored; the second pane's tab index is left as it was.
        getLibrary().setTabIndex(0, tab);
        Log.d("BookFragment", "updateAfterTabChange " + tab);
        clearSelection();
        stopAndReset();
        Locator position = currentPosition();
        // configuringLayout is true while onCreateView or onConfigurationChanged builds the
        // layout.
        if (!configuringLayout) {
            getHistory().add(position);
        }
        applyAudioState(PlaybackState.PAUSED);
        getLibrary().refreshPages();
        // After the library refreshed its pages, each adapter is refreshed so its pages are made
        // again for the new tab.
        if (leftAdapter != null) {
            leftAdapter.refresh();
        }
        if (altAdapter != null) {
            altAdapter.refresh();
        }
    }

    private void attachLeftPagerListener() {
        leftPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // When the left pager settles, the second pager is moved to the same chapter
                // without animation.
                if (AudioPlayerFragment.this.secondaryPager != null && i == ViewPager.SCROLL_STATE_IDLE) {
                    AudioPlayerFragment.this.syncSecondaryPager(false);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Any scroll of the left pager resets the touch time of its current page.
                AudioPlayerFragment.this.getLeftPageHolder().resetTouchTime();
            }

            @Override
            public void onPageSelected(int position) {
                // The audio state is refreshed first, so the toolbar matches the new page before
                // the host handles it.
                AudioPlayerFragment.this.refreshAudioState();
                Log.d("BookFragment", "onPageSelected " + position);
                // The current book is read before and after the host handles the selection; if the
                // host switched books, the progress listener is reset.
                Book current = getLibrary().getCurrentBook();
                // In the reversed layout the host is not told of left-pager selections.
                if (!AudioPlayerFragment.this.isReversedLayout()) {
                    AudioPlayerFragment.this.pageChangeListener.onPageSelected(position);
                }
                // currentPage feeds preloadNeighbourPages.
                AudioPlayerFragment.this.setLastPageIndex(position);
                Book selected = getLibrary().getCurrentBook();
                if (current != selected) {
                    AudioPlayerFragment.this.resetProgressState();
                }
            }
        });
    }

    private AudioPlayer createAudioPlayer(long length) {
        AudioPlayer player = new AudioPlayer(getContext());
        // Silence and filler players load a bundled raw resource: above 10000 ms the long one,
        // otherwise the short one; e.g. 12000 picks long_duration and 5000 short_duration.
        int resourceId = getDurationResource(length);
        boolean result = player.loadResource(getActivity(), resourceId);
        // A failed load releases the player and returns null.
        if (!result) {
            player.release();
            player = null;
        }
        return player;
    }

    private ChapterFragment getRightPageHolder() {
        return altAdapter != null ? altAdapter.getCurrentFragment() : null;
    }

    private boolean canAutoAdvance() {
        return getAppSettings().isAutoPlayEnabled();
    }

    private void refreshButtonTints() {
        // The five navigation buttons are redrawn in the audio icon colour; the settings and
        // repeat buttons only when they were built.
        int iconColor = getAudioIconColor();
        // playButton must exist here, since it is used without a null check.
        playButton.setIconColor(iconColor);
        setButtonIcon(skipBackButton, getPrevIconId(), iconColor);
        setButtonIcon(previousItemButton, getSkipPreviousIconId(), iconColor);
        setButtonIcon(nextButton, getNextIconId(), iconColor);
        setButtonIcon(skipForwardButton, getSkipNextIconId(), iconColor);
        setButtonIcon(previousButton, R.drawable.ic_previous, iconColor);
        setButtonIcon(nextItemButton, R.drawable.ic_next, iconColor);
        if (audioSettingsButton != null) {
            setButtonIcon(audioSettingsButton, getAudioSettingsIconId(), iconColor);
        }
        if (repeatButton != null) {
            repeatButton.setIconColor(iconColor);
        }
    }

    private void attachRightPagerListener() {
        secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // When the second pager settles the main pager follows it through syncMainPager,
                // which leaves it in place once the audio has started.
                if (AudioPlayerFragment.this.leftPager != null && i == ViewPager.SCROLL_STATE_IDLE) {
                    AudioPlayerFragment.this.syncMainPager();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                AudioPlayerFragment.this.getRightPageHolder().resetTouchTime();
            }

            @Override
            public void onPageSelected(int i) {
                // A selection on the second pager only refreshes the toolbar; currentPage is
                // recorded from the left pager alone.
                AudioPlayerFragment.this.refreshAudioState();
            }
        });
    }

    private void addDurationText(FrameLayout layout) {
        durationText = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Side margins of a tenth of the screen width
        double width = getWindowWidth();
        // Example: a 1080 px window gives 108 px side margins; the bottom margin is a fixed 100
        // px.
        int margin = (int) (width * 0.1);
        params.setMargins(margin, 0, margin, 100);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        durationText.setLayoutParams(params);
        durationText.setGravity(Gravity.CENTER);
        durationText.setPadding(20, 6, 20, 6);
        // Styled like the book selector, empty and invisible until it is filled.
        SettingsStore.INSTANCE.applyStyle(getLibrary(), durationText, "ui.selector.book", getActivity());
        durationText.setText("");
        durationText.setVisibility(View.INVISIBLE);
        layout.addView(durationText);
    }

    private String resolveSelectedText(Term term, Audio audio) {
        // Trace: with no current section and a term phrase "v3" that is not literal, "v3" is
        // looked up in the timings and the found item's id returned, or "" when none matches; a
        // literal phrase is returned stripped.
        AudioTrack timings = audio.getTimings();
        String phrase = term.getPhrase();
        boolean hasPhrase = StringUtils.isNotEmpty(phrase);
        // The current section's id overrides the term's phrase, but hasPhrase still reflects the
        // term, so a non-literal override is returned unchanged when the term had no phrase.
        if (currentSection != null) {
            phrase = currentSection.getId();
        }
        if (StringUtils.isLiteral(phrase)) {
            phrase = StringUtils.stripLiteral(phrase);
        } else if (hasPhrase) {
            // Follow the references until a literal text is reached
            if (StringUtils.isNotEmpty(phrase) && !StringUtils.isLiteral(phrase)) {
                AudioItem item = timings.findItem(phrase);
                phrase = (item != null) ? item.getId() : "";
                if (StringUtils.isLiteral(phrase)) {
                    phrase = StringUtils.stripLiteral(phrase);
                }
            }
        }
        return phrase;
    }

    private boolean isAudioActive() {
        // A null player counts as inactive.
        AudioPlayer player = getPlaybackCallbacks();
        return player != null && DataSource.isPlaying(player);
    }

    /**
     * Like restartImageAnimationLater, this resolves the default panel only when the delay has
     * passed and skips a null panel.
     */
    private void resumeImageAnimationLater() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment panel = AudioPlayerFragment.this.getLeftPageHolder();
                if (panel != null) {
                    panel.resumeImageAnimation();
                }
            }
        }, 100);
    }

    private void applyBarBackground() {
        if (hasControlsLayout()) {
            // Over a picture story the controls, duration text and header share a translucent
            // black (alpha 60 of 255) so the picture shows through.
            if (isPictureStoryShown()) {
                int dim = Color.argb(60, 0, 0, 0);
                audioControlsLayout.setBackgroundColor(dim);
                if (durationText != null) {
                    durationText.setTextColor(Color.WHITE);
                    durationText.setBackgroundColor(dim);
                }
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(dim);
                }
            } else {
                String colorInput = getAppSettings().getTextFromSource("ui.bar.audio", "background-color");
                if (StringUtils.isNotEmpty(colorInput)) {
                    // Inserting "FF" after "#" makes the colour opaque, e.g. "#336699" becomes
                    // "#FF336699".
                    String normalized = colorInput.replace("#", "#" + "FF");
                    audioControlsLayout.setBackgroundColor(Color.parseColor(normalized));
                }
            }
            // Button tints follow, since the icon colour also depends on whether a picture story
            // is shown.
            refreshButtonTints();
        }
    }

    // Adds a filler player for the time left until the audio's end position
    private void scheduleSegmentPlayer(Audio audio, AudioPlayer player) {
        // Continuous audio gets no filler, nor does a null audio.
        if (audio != null && !audio.isContinuous()) {
            long playbackPosition = player.getPosition();
            // Example: audio of 60000 ms with the player at 45000 queues a filler of 15000 ms,
            // which loads the long silence resource.
            long duration = audio.getDuration() - playbackPosition;
            if (duration > 0) {
                AudioPlayer nextClip = createAudioPlayer(duration);
                Player nextSession = createPlayer(nextClip);
                nextSession.setDuration(duration);
                // The entry is marked as a filler with that duration.
                nextSession.setFiller(true);
            }
        }
    }

    private ControlBar createTextSelectBar(String header) {
        // The bar is a vertical pair: a 4 dp shadow line on top, then a row of toolbar height that
        // holds the buttons.
        int barHeight = toolbarHeight();
        int padding = toPixels(8);
        int verticalPadding = toPixels(4);

        LinearLayout barLayout = new LinearLayout(getActivity());
        barLayout.setOrientation(LinearLayout.VERTICAL);

        View indicatorView = new View(getActivity());
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(4));
        indicatorParams.setMargins(0, 0, 0, 0);
        indicatorView.setLayoutParams(indicatorParams);
        indicatorView.setPadding(0, 0, 0, 0);
        applyToolbarColors(indicatorView);
        barLayout.addView(indicatorView);

        LinearLayout buttonLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        buttonParams.setMargins(0, 0, 0, 0);
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(padding, verticalPadding, padding, verticalPadding);
        barLayout.addView(buttonLayout);

        // The row's background comes from the style named by header, white by default.
        int colorInt = UnitUtils.parseColor(getAppSettings().getTextFromSource(header, "background-color"), Color.WHITE);
        buttonLayout.setBackgroundColor(colorInt);
        // ControlBar keeps the root, the shadow line, the button row and the style name together.
        return new ControlBar(barLayout, indicatorView, buttonLayout, header);
    }

    /**
     * Mode 1 builds the file name from the link target, mode 2 uses a fixed
     * output file in the audio folder; any other mode gives an empty name.
     */
    @NonNull
    private String getAudioFileName(LinkTarget target, int mode) {
        String audioFilename = "";
        switch (mode) {
            case 1 -> audioFilename = getExportFilePath(target, "mp3");
            case 2 -> audioFilename = FileUtils.joinPath(getPlaybackHost().getDocumentSession().getFileStore().getFileFor("audio"), "output.mp3");
        }
        return audioFilename;
    }

    private boolean hasAudioForCurrentPage() {
        Term chapter = getCurrentChapter();
        Book document = currentDocument();
        // The library decides whether the current book and page have audio.
        return getLibrary().hasAudio(document, chapter);
    }

    private void setPlayerListener(AudioPlayer player) {
        if (player != null) {
            // The finish listener releases a finished player and advances only when that entry had
            // been prepared; see createFinishListener.
            player.setCallback(createFinishListener());
        }
    }

    private void playSegmentAudio(Book book, Term term, Audio audio) {
        // Word-level segments from the audio's timings, ending phrases at the characters of
        // "audio-phrase-end-chars"; showPhrase does this when the timings are not loaded.
        SegmentSpec config = new SegmentSpec();
        config.setPhraseEndChars(getAppSettings().getSettingsMap().getString("audio-phrase-end-chars"));
        config.setBook(book);
        config.setLibrary(getLibrary());
        config.setWordLevel(true);
        config.setTimings(audio.getTimings());
        SegmentPlayer player = new SegmentPlayer(config, getAppSettings().getSettingsMap());
        player.apply(book, term);
    }

    private void buildHeader() {
        LinearLayout layout = new LinearLayout(getActivity());
        // A full-width row at the top of the frame, holding the optional back button and the
        // title.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(layoutParams);
        layout.setPadding(2, 8, 2, 8);
        bottomContainer.addView(layout);
        headerLayout = layout;

        // The back button shows only when the library asks for it and acts as the activity's Back.
        if (getLibrary().showBloomBackButton()) {
            ImageButton button = createImageButton(R.drawable.ic_back, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Color.GRAY);
            button.setPadding(30, 6, 0, 6);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.requireActivity().onBackPressed();
                }
            });
        }
        titleText = new TextView(getActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(textParams);
        titleText.setPadding(30, 6, 20, 6);
        SettingsStore.INSTANCE.applyStyle(getLibrary(), titleText, "ui.selector.book", getActivity());
        titleText.setVisibility(View.VISIBLE);
        // The title is filled from the current document before the view is added.
        updateBookTitle();
        layout.addView(titleText);
    }

    // Styles whose selector extends "div.hlp"
    private ElementRegistry collectHelpStyles() {
        // Example: "div.hlp1" is kept, "div.hlp" itself is not.
        ElementRegistry styles = new ElementRegistry();
        for (FontSettings style : getAppSettings().getTextSources()) {
            if (style.getName().startsWith("div.hlp") && !style.getName().equals("div.hlp")) {
                styles.add(style);
            }
        }
        return styles;
    }

    private boolean isMediaDisabled() {
        return false;
    }

    private void playPage(AudioPlayer player, Book document, int position) {
        // The state is read before anything is stopped, so a page turned during playback goes on
        // playing.
        boolean isPlaying = getPlaybackState() == PlaybackState.PLAYING;
        // Screen-on, audio focus and the ticker are released, and the player paused, before the
        // page's audio is chosen.
        releaseScreenAndAudio();
        if (DataSource.isPlaying(player)) {
            player.pause();
        }
        Term page = document.findPage(position);
        if (page != null) {
            Audio audioData = page.getSection();
            if (audioData != null) {
                // CONTINUE_FROM_PREVIOUS keeps the queue; PLAY_FILE replaces it with the page's
                // own file; any other mode, or no audio, empties it.
                switch (audioData.getMode()) {
                    case CONTINUE_FROM_PREVIOUS -> {
                        // Continue the audio from previous track
                    }
                    case PLAY_FILE -> {
                        // Play the audio for the track
                        releaseAudio();
                        playSection(page, null);
                    }
                    default -> releaseAudio();
                }
            } else {
                releaseAudio();
            }
            // The page becomes current and the pagers move to it with animation whether or not it
            // has audio.
            markPageCurrent(page);
            updatePagerPosition(true);
            // Reading resumes 2000 ms later only when it was playing on entry; startReadingAudio
            // acts only if the player is playing by then.
            if (isPlaying) {
                scheduleAdvance(2000);
            }
        }
    }

    private void attachDrawerCallback(AudioPlayer player) {
        if (player != null) {
            // The drawer state follows the player's changes through DrawerCallback.
            DrawerState state = getPlaybackHost().getDrawerState();
            player.setStateCallback(new DrawerCallback(state));
        }
    }

    private void addBarToLayout(ControlBar bar, boolean overlay) {
        LinearLayout barLayout = bar.getRootLayout();

        // An overlay bar floats at the bottom of the frame over the pages; otherwise it is stacked
        // in the bar container.
        if (overlay) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            barLayout.setLayoutParams(params);
            bottomContainer.addView(barLayout);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            barLayout.setLayoutParams(params);
            LinearLayout panelLayout = findPanelLayout();
            panelLayout.addView(barLayout);
        }
    }

    private void schedulePageChanged(int delay) {
        // onPageChangedInternal highlights the current section and closes the select bars once the
        // delay has passed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayerFragment.this.onPageChangedInternal();
            }
        }, delay);
    }

    private int getAudioSettingsIconId() {
        // Direction 1, right to left, uses the mirrored icon.
        return LayoutHelper.getLayoutDirection(getLibrary()) == 1 ? R.drawable.ic_audio_settings_alt : R.drawable.ic_audio_settings;
    }

    private boolean isTextSelectBarOverlay() {
        return getAppSettings().getLayoutConfig().getSettings().isEnabled("text-select-bar-overlay");
    }

    private void updateRepeatButton() {
        // The button is offered only with the feature on and a book that is not a picture story.
        boolean hasAudio = isRepeatButtonShown();
        int visible = 0;
        EnumSet<RepeatMode> modes;
        if (hasAudio) {
            // Two distinct modes are always added, so the set holds at least two and the button
            // shows whenever it is offered; repeat-selection is added for a page with phrases and
            // timing.
            modes = EnumSet.noneOf(RepeatMode.class);
            Locator position = currentPosition();
            Book book = position.getBook();
            Term term = position.getTerm();
            modes.add(getLibrary().getRepeatMode(book, term));
            modes.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            modes.add(RepeatMode.REPEAT_PAGE);
            if (term != null &&
                term.hasPhrases() &&
                term.hasTiming()) {
                modes.add(RepeatMode.REPEAT_SELECTION);
            }
            // INVISIBLE rather than GONE keeps the button's space in the row.
            visible = (modes.size() > 1) ? 1 : 0;
            if (repeatButton != null) {
                repeatButton.setRepeatMode(loadRepeatMode());
                repeatButton.setAvailableRepeatModes(modes);
            }
        } else {
            visible = 0;
        }
        if (repeatButton != null) {
            repeatButton.setVisibility(visible == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setNextPlayer(DataSource session, Player player) {
        // Chaining uses MediaPlayer.setNextMediaPlayer, which starts the next player as the
        // current one ends; it is done only when the current file is prepared.
        Player current = session.getCurrent();
        if (current != null) {
            try {
                if (current.getAudioPlayer().isPrepared()) {
                    current.getAudioPlayer().getMediaPlayer().setNextMediaPlayer(player.getAudioPlayer().getMediaPlayer());
                    // The current entry is marked as chained.
                    current.setChained(true);
                }
            } catch (Exception e) {
                // A failure is only logged.
                Log.e("Audio", "Failed to set next audio player");
            }
        }
    }

    private void scheduleAdvance(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayerFragment.this.startReadingAudio();
            }
        }, delay);
    }

    private int getPagerWidth() {
        // The visible pane width: the second pager's when split, the left pager's otherwise.
        return (isSplitScreen() ? secondaryPager : leftPager).getMeasuredWidth();
    }

    private boolean isPagerCollapsed() {
        // Reads as (stacked and under 30 px tall) or (side by side and under 30 px wide);
        // collapsePane leaves a pane at 1 px, well under this.
        return isVerticalLayout() && secondaryPager.getMeasuredHeight() < 30 || !isVerticalLayout() && secondaryPager.getMeasuredWidth() < 30;
    }

    private void scrollLeftPageToTop(boolean smooth) {
        ChapterFragment holder = getLeftPageHolder();
        if (holder != null) {
            holder.scrollToTop(smooth);
        }
    }

    private void updateRepeatedSelection() {
        // Only REPEAT_SELECTION mode keeps a list.
        if (loadRepeatMode() == RepeatMode.REPEAT_SELECTION) {
            Locator pos = currentPosition();
            Audio audio = findAudioFor(pos);
            String selected = resolveSelectedText(pos.getTerm(), audio);
            // Start a new list when the selected text is not in it yet
            if (repeatedSelection == null || !repeatedSelection.contains(selected)) {
                repeatedSelection = new SortedNameList();
                repeatedSelection.addName(selected);
            }
        }
    }

    // Moves on to the next queued player, or handles the end of the page by the repeat mode
    private void advanceAudio() {
        // Trace: after a 30000 ms file with offset 0 the offset becomes 30000, and updatePlayback
        // adds it to the next file's position to find the segment.
        DataSource session = getPlaybackController();
        Player finishedPlayer = session.getCurrent();
        if (finishedPlayer != null) {
            session.setOffset(session.getOffset() + finishedPlayer.getDuration());
        }
        // moveNext makes the next queued entry current, if there is one.
        session.moveNext();
        if (session.hasCurrent()) {
            // The controller seeks to the accumulated offset.
            session.seekTo(session.getOffset());
            Player player = session.getCurrent();
            // A loaded entry goes through playSilentAudio; one following a non-standalone entry is
            // prepared and started once ready; otherwise ensureAudioReady only prepares the
            // pending entry.
            if (player.isLoaded()) {
                playSilentAudio(player);
            } else if (finishedPlayer != null && !finishedPlayer.isStandalone()) {
                prepareAudioThen(player, new Action() {
                    @Override
                    public void perform() {
                        Player nextTrack = AudioPlayerFragment.this.getPlaybackController().getCurrent();
                        if (nextTrack.isReady()) {
                            AudioPlayerFragment.this.startSegment(nextTrack);
                        }
                        AudioPlayerFragment.this.ensureAudioReady(null);
                    }
                });
            } else {
                ensureAudioReady(null);
            }
        } else if (hasAudioForCurrentPage() && isAudioActive()) {
            // Queue exhausted while the page has audio and is still playing: startCountdown
            // rebuilds the player after 2000 ms.
            startCountdown(2000);
        } else {
            final RepeatMode repeatMode = loadRepeatMode();
            // End of page: screen and focus are released and the hidden text cleared before the
            // repeat mode decides what follows.
            releaseScreenAndAudio();
            clearAudioHiddenText();
            boolean retriggered = false;
            switch (repeatMode) {
                // REPEAT_PAGE empties the queue, scrolls to the top and starts the page's audio
                // again.
                case REPEAT_PAGE -> {
                    releaseAudio();
                    scrollLeftPageToTop(false);
                    showAndInitializePlayer(true);
                }
                case REPEAT_SELECTION -> waitForRepeatSelection();
                // Continuing: a page with audio moves on to the next book only in the reversed
                // layout with "audio-goto-next-book"; a page without its own audio moves to the
                // next chapter when the library allows it.
                case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE -> {
                    if (hasAudioForCurrentPage()) {
                        releaseAudio();
                        if (isReversedLayout() && isFeatureEnabled("audio-goto-next-book")) {
                            openNextBook(true);
                            retriggered = true;
                        }
                    } else if (getLibrary().shouldAdvanceAudio(currentDocument())) {
                        openNextChapter(true, true);
                        retriggered = true;
                    }
                }
            }
            // When something new was started the paused state is not set over it; modes not
            // listed, such as REPEAT_OFF_STOP_AT_END_OF_PAGE, end here paused.
            if (!retriggered) {
                applyAudioState(PlaybackState.PAUSED);
            }
        }
    }

    /**
     * Set in onAttach from the host; left-pager selections are forwarded to it.
     */
    private ViewPager.OnPageChangeListener	 pageChangeListener	= null;
    /**
     * Pane size saved by collapsePane and restored by a tap on the divider.
     */
    private int						lastPaneSize;
    private View					bottomBorderView;
    private TextView				positionText;
    private TextView				audioHintView;
    private TextView				bookNameText;
    private String					pendingItemId;
    /**
     * isReversedLayout returns this flag.
     */
    private boolean					isSeeking		= false;
    /**
     * Last range scrolled to in the second pane by scheduleBookSwitch; the same range again is
     * skipped.
     */
    private VerseRange			pendingAltTrack	= null;

    private void onLayoutChanged()
    {
    }

    private void openMedia(PlayRequest request, AudioPlayer player)
    {
        final Player media = request.getPlayer();

        // A request without a player ends here without running its callback.
        if (media == null)
            return;

        // The entry is activated and the player given the saved speed before any position is set.
        media.activate();

        player.setSpeed(this.getAudioSpeed());

        // Only the controller's current entry is positioned; a pending entry that got ready keeps
        // its start.
        if (media == this.getPlaybackController().getCurrent())
        {
            Locator	position = this.currentPosition();
            Audio	audio	 = this.findAudioFor(position);

            if (audio != null)
            {
                this.updateProgressForPage(position, audio, player);
                // The filler covers the time from the current position to the audio's end when the
                // audio is not continuous.
                this.scheduleSegmentPlayer(audio, player);

                // pendingItemId is a one-shot target: it is cleared after the first attempt, even
                // when no timing section matches it.
                if (StringUtils.isNotEmpty(pendingItemId))
                {
                    AudioItem	section	= audio.getTimings().findItem(pendingItemId);

                    if (section != null)
                    {
                        this.clearHighlights();
                        this.playAudioItem(this.getPlaybackCallbacks(), section);
                    }
                    pendingItemId = null;
                }
            }
        }
        // The callback runs for current and pending entries alike.
        if (request.hasCallback())
            request.getCallback().perform();
    }

    private String formatTime(long ms)
    {
        return (StringUtils.formatTime((int)ms));
    }

    private boolean isCollapsed()
    {
        return ((this.isSearchEnabled() && this.leftPager.getMeasuredHeight() < 30) || (this.isNetworkConnected() && this.leftPager.getMeasuredWidth() < 30));
    }

    private void applyPagePosition(Locator pos, Audio audio, AudioPlayer player)
    {
        // Without timings the player's position is left as it is.
        if (audio.hasTimings())
        {
            BibleReader		library		 = this.getLibrary();
            AudioItem	defaultTrack = audio.getTimings().getFirst();
            AudioItem	selectedItem = null;

            // The first item takes the player's duration as its end when it has none.
            if (!defaultTrack.hasEnd())
                defaultTrack.setEnd((int)player.getDuration());

            // A highlight saved in the library wins; otherwise a single-file book seeks to the
            // item whose index is the chapter number, e.g. chapter 3 to item 3.
            if (library.hasHighlight())
                selectedItem = audio.getTimings().findItem(library.getHighlight());
            else if (Book.isSingleFileBook(pos.getBook()))
            {
                int	index = pos.getTerm().getNumber();

                selectedItem = audio.getTimings().get(index);
            }
            if (selectedItem != null)
                this.setAudioPosition(player, selectedItem.getStart());
        }
    }

    private void updateSeekVisibility()
    {
        Locator			pos		   = this.currentPosition();
        Book			document   = pos.getBook();
        DataSource		controller = this.getPlaybackController();
        PlaybackState	state	   = (controller != null) ? controller.getState() : PlaybackState.OFF;

        // Nothing is drawn before the seek bar exists, for a position without a book, or with
        // playback off.
        if (this.seekBar == null)
            return;

        if (document == null || state == PlaybackState.OFF)
            return;

        // Online picture stories use the book-wide seek bar; everything else the per-page progress
        // bar.
        if (this.isNetworkConnected() && Book.isPictureStoryBook(document))
            this.updateSeekBar(pos);
        else
            this.updateProgressBar(pos);
    }

    private void setupSinglePane(Book document, LinearLayout panel)
    {
        // The only pane uses the first selected Bible and pane index 0.
        this.leftPager	= this.createPager(panel, 1.0f);
        this.leftAdapter = this.createPageAdapter(this.getLibrary().getSelectedBooks().get(0), this.getLibrary().getPageCount(document), 0);
        this.setupPager(this.leftPager, this.leftAdapter, document);
        this.attachLeftPagerListener();
    }

    private void setupTwoPane(Book primary, Book secondary, LinearLayout panel)
    {
        // With the panes stacked the "size-portrait" setting applies, side by side
        // "size-landscape".
        String	sizeKey	 = this.isSearchEnabled() ? "size-portrait" : "size-landscape";
        int		percent	 = this.getAppSettings().getLayouts().getLayout(LayoutMode.TWO_PANE).getSettings().getInt(sizeKey);
        // no configured size means an even split
        double	size	 = (percent == 0) ? 50 : percent;
        // Example: a setting of 60 gives the second pager weight 0.6 and the left one 0.4; 0 gives
        // 0.5 each.
        float	weight	 = (float)(size / 100.0);

        this.leftPager	= this.createPager(panel, 1.0f - weight);
        this.separatorLine	= new View(this.getActivity());

        // The line width is in dp, 2 when the setting is unset or not positive.
        int	lineWidth = this.getAppSettings().getIntValue("ui.pane-separator-line", "width");

        if (lineWidth <= 0)
            lineWidth = 2;

        // When stacked, the line spans the full width and is lineWidth dp tall; side by side it is
        // lineWidth dp wide and spans the full height.
        int	width	 = this.isSearchEnabled() ? LinearLayout.LayoutParams.MATCH_PARENT : this.toPixels(lineWidth);
        int	height	 = this.isSearchEnabled() ? this.toPixels(lineWidth) : LinearLayout.LayoutParams.MATCH_PARENT;

        separatorLine.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        panel.addView(this.separatorLine);
        this.createPaneHandles();
        // Size changes of the left pager call layoutControls, which places the handles again.
        this.leftPager.setSizeChangedListener(this);
        this.secondaryPager = this.createPager(panel, weight);
        // The handles need measured sizes, so they are placed once after the first layout pass and
        // the listener then removes itself.
        this.bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override public void onGlobalLayout()
            {
                AudioPlayerFragment.removeGlobalLayoutListener(AudioPlayerFragment.this.bottomContainer, this);
                AudioPlayerFragment.this.updateSeparatorPosition();
            }
        });
        // Each pane's adapter gets its own Bible and pane index, 0 for the left and 1 for the
        // second.
        this.leftAdapter = this.createPageAdapter(this.firstBible(), this.getLibrary().getPageCount(primary), 0);
        this.setupPager(this.leftPager, this.leftAdapter, primary);
        this.attachLeftPagerListener();
        this.altAdapter = this.createPageAdapter(this.secondBible(), this.getLibrary().getPageCount(secondary), 1);
        this.setupPager(this.secondaryPager, this.altAdapter, secondary);
        this.attachRightPagerListener();
    }

    private void setAudioListener(AudioPlayer player)
    {
        if (player != null)
            player.setCallback(this.createAudioListener());
    }

    private void playVerse(PlayRequest request)
    {
        Locator	pos   = this.currentPosition();
        Audio	audio = this.findAudioFor(pos);

        if (audio != null)
        {
            Bible bible = this.firstBible();

            // Starts a file action for the page's audio with autoPlay on, passing the request so
            // the flow can go on once the file is at hand.
            startFileAction(new AudioRequest(bible, pos.getBook(), getAppSettings().getSettingsData().indexOf(getMediaSource(audio)), audio.getFile()), true, request);
        }
    }

    private void playCurrentVerse()
    {
        DocumentSession session = this.getPlaybackSession();

        if (session != null)
        {
            // The session's next queued request, if any, is started with autoPlay on;
            // queuePageAudio fills that queue.
            AudioRequest request = session.getNextRequest();

            if (request != null)
                this.startFileAction(request, true, null);
        }
    }

    private void updateProgressForPage(Locator position, Audio audio, AudioPlayer player)
    {
        // When the seek bar is shown and has been moved from the start, the bar's position is
        // used. Otherwise the position comes from the page and its timings.
        if (this.shouldShowSeekBar(position) && this.hasSeekProgress())
            this.seekToProgress(this.seekBar.getProgress());
        else
            this.applyPagePosition(position, audio, player);
    }

    private void seekToProgress(int progress)
    {
        Term section = this.currentPosition().getTerm();

        if (section != null)
        {
            AudioPlayer	player	 = this.getPlaybackCallbacks();
            // The page duration comes from getAudioDuration, which may read it from the player.
            long		duration = this.getAudioDuration(section);
            double		ratio	 = progress;

            ratio /= this.seekBar.getMax();
            ratio *= duration;

            int positionMs = (int)ratio;

            if (player != null)
                this.setAudioPosition(player, positionMs);
            this.updatePositionLabel((long)positionMs);
        }
    }

    private void setAudioPosition(AudioPlayer player, long positionMs)
    {
        if (player != null)
            player.seekTo(positionMs);
    }

    private TextButton createTextButton(int w, int h, int border, int padding)
    {
        TextButton button = new TextButton(this.getActivity());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(w, h);

        layout.setMargins(border, border, border, border);
        button.setLayoutParams(layout);
        button.setPadding(padding, padding, padding, padding);
        button.setSingleLine();
        button.setGravity(Gravity.CENTER);
        return (button);
    }

    private void updatePositionLabel(long ms)
    {
        if (this.positionText != null)
        {
            this.positionText.setText(formatTime(ms));
        }
    }

    private int computePageIndexAt(Book document, int which)
    {
        if (document != null)
        {
            Term section = document.findPage(which);

            // An empty page counts as missing when "hide-empty-chapters" is on, giving -1.
            if (section != null && section.isEmpty() && this.isFeatureEnabled("hide-empty-chapters"))
                section = null;
            if (section != null)
                return (this.computePageIndex(document, section));
        }
        return (-1);
    }

    private int computePageIndex(Book document, Term section)
    {
        // An introduction, or no page, keeps index 0.
        int index = 0;

        if (section != null && !section.isIntroduction())
        {
            List<Term> verses = this.getLibrary().getPages(document);

            // When the pager lists every page of the book the page's id is its index; when it
            // lists fewer, the page's position in that list is used, -1 if absent.
            if (verses != null)
                index = (verses.size() == document.getPages().size()) ? section.getId() : verses.indexOf(section);
            // Front matter takes index 0, shifting every page by one.
            if (document.hasFrontMatter())
                ++index;
        }

        Bible	bible = this.getLibrary().findBookOf(document);

        // In the reversed layout the book's offset is added so the index runs across the whole
        // Bible, counted from its end when the scope is active.
        if (this.isReversedLayout())
        {
            index += bible.offsetOf(document);

            if (bible.isScopeActive())
                index = bible.getCount() - index - 1;
        }
        else if (bible.isScopeActive())
            index = this.getCachedPageCount(document) - index - 1;
        // Counting from the end with the scope active, index 0 of 50 cached pages becomes 49.
        return (index);
    }

    private int getCurrentPageIndex(Book document)
    {
        // -1 without a document.
        return ((document != null) ? this.computePageIndex(document, this.getCurrentChapter()) : -1);
    }

    /**
     * Computed from the first document passed in and then reused for every later call while
     * cachedPageCount stays non-negative. Count plus one when the document has front matter.
     */
    private int getCachedPageCount(Book forDocument)
    {
        if (this.cachedPageCount < 0)
        {
            this.cachedPageCount = this.getLibrary().getPageCount(forDocument);
            if (forDocument.hasFrontMatter())
                ++this.cachedPageCount;
        }
        return (this.cachedPageCount);
    }

    private boolean isReversedLayout()
    {
        return (this.isSeeking);
    }

    private void setAutoAdvance(boolean enable)
    {
        this.autoAdvance = enable;
    }

    private void playPageOrChapter(PlayRequest action)
    {
        // A picture story queues every section's files and plays the first; other books fetch the
        // page's audio and continue the request.
        Book page = this.currentPosition().getBook();

        if (Book.isPictureStoryBook(page))
            this.queuePageAudio();
        else
            this.playVerse(action);
    }

    private void queueAudioFiles(Audio track)
    {
        DataSource playbackController = this.getPlaybackController();

        // One entry per source file for multi-file audio, one for a single file; audio with
        // neither queues nothing.
        if (track.isMultiple())
        {
            for (Device file : track.getSources())
            {
                Player player = playbackController.createPlayer();

                player.addFile(file);
                player.setAudio(track);
            }
        }
        else if (track.hasSingleFile())
        {
            Player player = playbackController.createPlayer();

            player.addFile(track.getFile());
            player.setAudio(track);
        }
    }

    private int getPaneSize()
    {
        // The size collapsePane saves: height when stacked, width side by side.
        return (this.isSearchEnabled()) ? this.leftPager.getMeasuredHeight() : this.leftPager.getMeasuredWidth();
    }

    private void togglePagePlayback(Term term, boolean force)
    {
        // force resumes playback; otherwise the toolbar goes to paused.
        Action action = new Action()
        {
            @Override public void perform()
            {
                if (force)
                    AudioPlayerFragment.this.resumeAudio();
                else
                    AudioPlayerFragment.this.applyAudioState(PlaybackState.PAUSED);
            }
        };
        // A page continuing an earlier file plays that file and runs the action from its start
        // listener; any other page runs the action at once.
        if (this.isContinuingTrack(term))
            this.playSection(term, action);
        else
            action.perform();
    }

    private void notifyProgressListener(int newVal)
    {
        ProgressListener listener = this.actionCallbacks;

        if (listener != null)
            listener.onProgress(newVal);
    }

    private void queuePageAudio()
    {
        Book		document = this.currentPosition().getBook();
        Bible		library	 = this.firstBible();
        AudioQueue	queue	 = new AudioQueue();

        // Primary and secondary files of every section are queued in order, all against the first
        // Bible.
        for (Audio part : document.getSections())
        {
            if (part.hasPrimaryFile())
                queue.add(library, document, part.getSourceId(), part.getFile());
            if (part.hasSecondaryFile())
                queue.add(library, document, part.getSourceId(), part.getSecondaryFile());
        }

        // The queue goes to the session before the first request is taken from it.
        this.setSessionAudioQueue(queue);
        this.playCurrentVerse();
    }

    private void playPageAudio()
    {
        // Nothing is fetched unless downloads are automatic and file permission is granted.
        if (!this.shouldAutoDownload() || !Permissions.isGranted(this.requireContext()))
            return;

        Locator verse = this.resolveAudioPage();

        if (verse == null)
            return;

        Audio audio = this.findAudioFor(verse);

        if (audio == null)
            return;

        MediaSource fileType = this.getMediaSource(audio);
        // Streamed sources are not downloaded ahead.
        if (this.isStreaming(fileType))
            return;
        String fileName = audio.getFile().getAlias();
        // only fetch audio that has not been stored yet
        if (StringUtils.isEmpty(this.getPlaybackSession().findAudioFile(fileName, fileType)))
        {
            Bible library = this.firstBible();
            this.startFileAction(new AudioRequest(library, verse.getBook(), getAppSettings().getSettingsData().indexOf(fileType), audio.getFile()), false, null);
        }
    }

    private Locator resolveAudioPage()
    {
        Term		section	 = this.getCurrentChapter();
        Locator		location = this.getLibrary().getLocation(this.firstBible(), this.currentDocument(), section);

        // A found location is reported to the document session.
        if (location != null)
            this.getDocumentSession().onLocationChanged(location);
        return (location);
    }

    private void applyTabColors()
    {
        int tabBgColor	= this.getColorSetting("ui.book.tabs", "background-color");

        this.tabLayout.setBackgroundColor(tabBgColor);

        String		skin		= this.getAppSettings().getColorTheme();
        int			selectedColor;

        // In the "Dark" theme the indicator is light gray; otherwise it takes the tabs' "color".
        if (skin.equals("Dark"))
            selectedColor = Color.LTGRAY;
        else
            selectedColor = this.getColorSetting("ui.book.tabs", "color");
        this.tabLayout.setSelectedTabIndicatorColor(selectedColor);

        // All three states map to one colour, so icons and text do not change when a tab is
        // checked.
        int[][] states = {
            new int[] { -android.R.attr.state_checked },
            new int[] { android.R.attr.state_checked },
            new int[] { }
        };

        int	tabIconColor		 = UnitUtils.parseColor(this.getAppSettings().getStringValue("ui.book.tabs.icon", "color"), Color.BLACK);
        int[]			iconColors		 = new int[] { tabIconColor, tabIconColor, tabIconColor };
        ColorStateList	icons			 = new ColorStateList(states, iconColors);

        this.tabLayout.setTabIconTint(icons);

        int	tabTextColor = UnitUtils.parseColor(this.getAppSettings().getStringValue("ui.book.tabs.text", "color"), Color.BLACK);
        int[]			textColors	 = new int[] { tabTextColor, tabTextColor, tabTextColor };
        ColorStateList	text		 = new ColorStateList(states, textColors);

        this.tabLayout.setTabTextColors(text);
    }

    private void onAudioSettingChanged(RepeatMode setting)
    {
        // The mode is stored before the hint and the selection update, which reads it back through
        // loadRepeatMode.
        this.getAppSettings().setRepeatMode(setting);
        this.showRepeatModeHint(setting);
        this.updateRepeatedSelection();
    }

    private void updateOrientationLock()
    {
        Book page = this.currentDocument();

        if (page != null)
        {
            // The book's "lock-orientation" option applies, overridden by portrait for quizzes and
            // for two-pane layouts locked to portrait.
            String lockMode = page.getOptions().getString("lock-orientation");

            if (page.isQuiz())
                lockMode = "portrait";
            if (this.getAppSettings().getLayouts().getTwoPane().isPortraitLocked() && this.getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE)
                lockMode = "portrait";
            // No option leaves the orientation as it was; any value other than portrait or
            // landscape allows rotation.
            if (lockMode != null)
            {
                if (lockMode.equalsIgnoreCase("portrait"))
                    this.lockPortrait();
                else if (lockMode.equalsIgnoreCase("landscape"))
                    this.lockLandscape();
                else
                    this.allowRotation();
            }
        }
    }

    private void setScreenAwake(boolean on)
    {
        this.getAppSettings().setKeepScreenOn(on);
    }

    private void setButtonVisible(ImageButton view, boolean visible)
    {
        if (view != null)
        {
            // GONE frees the button's space in the row.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayButtonEnabled()
    {
        // A non-clickable play button also turns off the four skip buttons.
        return (this.playButton.isClickable());
    }

    /**
     * The bookmark state is drawn on bookmarkButton: red tint when on, gray when off.
     */
    private void updateBookmarkButton(boolean bookmarked)
    {
        boolean	local	 = bookmarked;
        int		icon	 = (local) ? R.drawable.ic_bookmark_on : R.drawable.ic_bookmark;
        int		tint	 = (local) ? Color.parseColor("#B20000") : Color.GRAY;

        this.setButtonIcon(this.bookmarkButton, icon, tint);
    }

    private float getAudioSpeed()
    {
        return (this.getAppSettings().getSettingsMap().getFloat("audio-speed"));
    }

    private int getPaneIndexOf(Bible library)
    {
        // Anything that is not the second Bible, null included, maps to pane 0.
        return (library == this.secondBible()) ? 1 : 0;
    }

    /**
     * Renders the current page again, then its neighbours, each only if it exists, so that they
     * follow a change of the text's size, line height or colours.
     */
    private void preloadAdjacentPages(CustomViewPager pager) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                // Example: on item 0 of 10 pages, pages 0 and 1 are rendered again; on item 9,
                // pages 9 and 8.
                this.notifyPageVisible(pager, currentItem);
                if (currentItem > 0) {
                    this.notifyPageVisible(pager, currentItem - 1);
                }
                if (currentItem < adapter.getCount() - 1) {
                    this.notifyPageVisible(pager, currentItem + 1);
                }
            }
        }
    }

    private void notifySegmentChanged(Term term, boolean force)
    {
        // The pending entry is prepared and chained first; then the page's playback is resumed or
        // paused.
        this.ensureAudioReady(new Action()
        {
            @Override public void perform()
            {
                AudioPlayerFragment.this.togglePagePlayback(term, force);
            }
        });
    }

    private Transition createTransition()
    {
        return (new Transition(TransitionType.SLIDE));
    }

    private void createPaneHandles()
    {
        this.separatorHandle = new View(this.getActivity());

        // Sizes are dp from "ui.pane-separator-handle", 12 by 60 by default, swapped when the
        // panes are stacked so the handle lies across the divider.
        int	handleWidth = StringUtils.toInt(this.getAppSettings().getStringValue("ui.pane-separator-handle", "width"));

        if (handleWidth <= 0)
            handleWidth = 12;

        int	handleHeight = StringUtils.toInt(this.getAppSettings().getStringValue("ui.pane-separator-handle", "height"));

        if (handleHeight <= 0)
            handleHeight = 60;

        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.toPixels(handleHeight) : this.toPixels(handleWidth), this.isSearchEnabled() ? this.toPixels(handleWidth) : this.toPixels(handleHeight));

        this.separatorHandle.setLayoutParams(handleParams);
        this.bottomContainer.addView(this.separatorHandle);

        this.middleSeparator = new View(this.getActivity());

        // The grips are 1 by 30 dp, or 30 by 1 when stacked.
        FrameLayout.LayoutParams middleParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.toPixels(30) : this.toPixels(1), this.isSearchEnabled() ? this.toPixels(1) : this.toPixels(30));

        this.middleSeparator.setLayoutParams(middleParams);
        this.bottomContainer.addView(this.middleSeparator);

        this.endHandle = new View(this.getActivity());

        FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.toPixels(30) : this.toPixels(1), this.isSearchEnabled() ? this.toPixels(1) : this.toPixels(30));

        this.endHandle.setLayoutParams(endParams);
        this.bottomContainer.addView(this.endHandle);

        // One listener serves all three views, checking which by identity.
        View.OnTouchListener listener = this.createDividerTouchListener();

        this.separatorHandle.setOnTouchListener(listener);
        this.middleSeparator.setOnTouchListener(listener);
        this.endHandle.setOnTouchListener(listener);
        this.positionPaneHandles();
    }

    /**
     * Until the first layout pass has measured the panes (then updateSeparatorPosition puts them
     * on the split), the handle and its two grips sit in the middle of the pane container.
     */
    private void positionPaneHandles()
    {
        ((FrameLayout.LayoutParams)this.separatorHandle.getLayoutParams()).gravity = Gravity.CENTER;
        ((FrameLayout.LayoutParams)this.middleSeparator.getLayoutParams()).gravity = Gravity.CENTER;
        ((FrameLayout.LayoutParams)this.endHandle.getLayoutParams()).gravity = Gravity.CENTER;
    }

    private Book loadBookById(String id)
    {
        Bible	bible = this.firstBible();
        Book	book;
        // The book shown before is kept to tell whether this load changes the current book.
        Book	shown = this.getLibrary().getCurrentBook();

        if (bible != null)
        {
            book = bible.findBook(id);
            // The library's current book is set to the result, null included.
            this.getLibrary().setCurrentBook(book);
            if (book != null)
            {
                // Content is loaded on first use, extra content when the collection has related
                // books, and the page list every time.
                if (!book.hasContent())
                    this.getDocumentSession().loadBook(bible, book);
                if (!bible.getRelatedBooks(book).isEmpty())
                    this.getDocumentSession().loadExtraContent(bible, book);
                this.getLibrary().loadPages(book);
                // Shown again after another book (Back): the page this book was left at.
                if (this.getLibrary().getCurrentBook() != shown)
                {
                    Term	page = book.findPage(this.getDocumentSession().getSavedChapterNumber(book));
                    this.getLibrary().setCurrentPage((page != null) ? page : book.getFirstPage());
                }
            }
        }
        else
            book = null;
        return (book);
    }

    private void showShareProgress(int type)
    {
        String	title = "";
        String	message;

        // 1 shares audio, 2 shares video
        if (type == 1)
        {
            title	= this.localize("Share_Audio");
            message	= this.localize("Audio_Creating_Audio");
        }
        else if (type == 2)
        {
            title	= this.localize("Share_Video");
            message	= this.localize("Video_Creating_Video");
        }
        else
            message = "";

        MessageData dialog = new MessageData(title, message);

        dialog.setProgressType(ProgressType.INDETERMINATE);
        // Only a Cancel button; it stops the media being made.
        dialog.setButtons(EnumSet.of(DialogButton.CANCEL));
        dialog.setListener(new DialogListener()
        {
            @Override public void onOptionChanged(MessageDialog source, int value, boolean flag)
            {
            }

            @Override public void onButtonClicked(MessageDialog source, DialogButton button)
            {
                if (button == DialogButton.CANCEL)
                    AudioPlayerFragment.this.cancelSharing();
            }
        });
        this.showDialog(dialog);
    }

    private Book loadSecondaryBook(String id)
    {
        // The same book id is looked up in the second Bible; the library's current book is left
        // alone.
        Bible	bible = this.secondBible();
        Book	book;

        if (bible != null)
        {
            book = bible.findBook(id);
            if (book != null)
            {
                if (!book.hasContent())
                    this.getDocumentSession().loadBook(bible, book);
                this.getLibrary().loadPages(book);
            }
        }
        else
            book = null;
        return (book);
    }

    private void collapsePane(View expanded, View collapsed)
    {
        // The size before collapsing is saved so a tap on the divider can restore it.
        this.lastPaneSize = this.getPaneSize();

        LinearLayout.LayoutParams collapsedParams = (LinearLayout.LayoutParams)collapsed.getLayoutParams();
        LinearLayout.LayoutParams expandedParams  = (LinearLayout.LayoutParams)expanded.getLayoutParams();

        // The collapsed pane keeps 1 px along the dragging axis with no weight; the other takes
        // all the space.
        collapsedParams.weight = 0.0f;
        expandedParams.weight  = 1.0f;
        if (this.isSearchEnabled())
            collapsedParams.height = 1;
        else
            collapsedParams.width = 1;
        collapsed.setLayoutParams(collapsedParams);
        expanded.setLayoutParams(expandedParams);
        this.resizeTopImageLater();
    }

    private void collapseLeftPane()
    {
        // The left pager collapses and the second pager expands.
        this.collapsePane(this.secondaryPager, this.leftPager);
    }

    private void markPageCurrent(Term section)
    {
        this.getLibrary().setCurrentPage(section);
    }

    public void prepareForNavigation()
    {
        this.dismissPopups();
        this.getPlaybackHost().getAudioController().reset();
    }

    private ButtonSize getPlayButtonSize()
    {
        return (ButtonSize.fromName(this.getAppSettings().getSettingsMap().getStringOrDefault("audio-play-button-size", ButtonSize.NORMAL.getValue())));
    }

    private void selectPage(int index)
    {
        AudioPlayer player = this.getPlaybackCallbacks();

        // Auto advance is turned on before any move, so playback goes on page to page.
        this.setAutoAdvance(true);
        // Picture stories pass the index as navigateToChapter's mode; other books map 0 to
        // skipBack, 3 to the next chapter (playing if audio is active) and 1 or 2 to the previous
        // or next timing item.
        if (Book.isPictureStoryBook(this.currentPosition().getBook()))
            this.navigateToChapter(index, player);
        else if (index == 0)
            this.skipBack();
        else if (index == 3)
            this.openNextChapter(this.isAudioActive(), true);
        else
            this.skipAudioItem(index);
    }

    private void setPanesFontSize(int fontSize)
    {
        ChapterFragment left = this.getLeftPageHolder();

        if (left != null)
            left.setFontSize(fontSize);

        ChapterFragment right = this.getRightPageHolder();

        if (right != null)
            right.setFontSize(fontSize);
    }

    private void playLink(Link link)
    {
        // Plays the link from the active media source, with autoPlay on.
        this.startFileAction(new LinkRequest(link, getAppSettings().getSettingsData().indexOf(getMediaSourceById(getAppSettings().getSettingsData().getActiveId()))), true, null);
    }

    private AppCompatImageButton backButton;
    private View separatorLine;
    private float dragStartPosition;
    private long dragStartTime;
    private float dragX;
    private float dragY;
    private String currentHref = null;
    /**
     * Set in onAttach; the highlight colour buttons report to it.
     */
    private ChapterFragment.OnSelectedTextListener selectedTextListener = null;
    /**
     * True only while updatePagerPosition moves the pagers.
     */
    private boolean updatingPages = false;

    // mode 0: previous chapter, 1: previous audio item, 2: next audio item, 3: next chapter
    private void navigateToChapter(int mode, AudioPlayer player) {
        Locator locator = currentPosition();
        Book book = locator.getBook();
        Term chapter = locator.getTerm();
        Audio audio = findAudioFor(locator);
        int indexOf;
        // -1 when nothing is highlighted or the page has no audio, so mode 2 then starts from item
        // 0.
        if (currentSection != null && audio != null) {
            indexOf = audio.getTimings().indexOf(currentSection);
        } else {
            indexOf = -1;
        }
        int chapterNumber = chapter.getNumber();
        // Playback pauses while moving and resumes at the end if it was on.
        boolean wasPlaying = DataSource.isPlaying(player);
        if (wasPlaying) {
            pauseAudio();
        }
        clearHighlights();
        boolean moved = false;
        if (mode == 0) {
            Locator previous = getPreviousLocator();
            if (previous != null) {
                int number = previous.getTerm().getNumber();
                // Moving into another book makes that book current first.
                boolean bookChanged = book != previous.getBook();
                if (bookChanged) {
                    book = previous.getBook();
                    getLibrary().setCurrentBook(book);
                }
                setAudioChapter(player, book, number);
                // A new book, or a book with a file per chapter, loads the chapter's audio again;
                // a single-file book only seeks to the chapter's first item.
                if (bookChanged || !book.hasSingleAudioFile()) {
                    showAndInitializePlayer(wasPlaying);
                    moved = true;
                } else {
                    Audio previousAudio = findAudioFor(previous);
                    if (previousAudio != null && previousAudio.hasTimings()) {
                        AudioItem item = previousAudio.getTimings().findForChapter(number);
                        if (item != null) {
                            setAudioPosition(player, item.getStart());
                            currentSection = item;
                            moved = true;
                        }
                    }
                }
            }
        } else if (mode == 1) {
            // Mode 1 steps back one timing item; the item's chapter is parsed from its id, and an
            // item in another chapter switches page and seeks instead of highlighting.
            int index = indexOf - 1;
            if (index >= 0 && audio.hasTimings()) {
                AudioItem item = audio.getTimings().get(index);
                int itemChapter = StringUtils.parseInt(item.getId());
                if (itemChapter != chapterNumber) {
                    setAudioChapter(player, book, itemChapter);
                    setAudioPosition(player, item.getStart());
                    currentSection = item;
                    moved = true;
                } else {
                    playAudioItem(player, item);
                }
            }
        } else if (mode == 2) {
            if (audio != null && audio.hasTimings()) {
                // Mode 2 steps forward one item; on the last item nothing changes.
                int index = indexOf + 1;
                if (index < audio.getTimings().size()) {
                    AudioItem item = audio.getTimings().get(index);
                    int itemChapter = StringUtils.parseInt(item.getId());
                    if (itemChapter != chapterNumber) {
                        setAudioChapter(player, book, itemChapter);
                        setAudioPosition(player, item.getStart());
                        currentSection = item;
                        moved = true;
                    } else {
                        playAudioItem(player, item);
                    }
                }
            }
        } else if (mode == 3) {
            Locator next = getNextLocator();
            if (next != null) {
                int number = next.getTerm().getNumber();
                boolean bookChanged = book != next.getBook();
                if (bookChanged) {
                    book = next.getBook();
                    getLibrary().setCurrentBook(book);
                }
                setAudioChapter(player, book, number);
                if (bookChanged || !book.hasSingleAudioFile()) {
                    showAndInitializePlayer(false);
                    moved = true;
                } else {
                    Audio nextAudio = findAudioFor(next);
                    AudioItem item;
                    if (nextAudio != null && nextAudio.hasTimings() && (item = nextAudio.getTimings().findForChapter(number)) != null) {
                        setAudioPosition(player, item.getStart());
                        currentSection = item;
                        moved = true;
                    }
                }
            }
        }
        // After a move, playback resumes 2000 ms later; without one it resumes at once; when it
        // was not playing, a move only highlights after 1500 ms.
        if (wasPlaying) {
            if (moved) {
                resumeAudioLater(2000);
            } else {
                resumeAudio();
            }
        } else if (moved) {
            schedulePageChanged(1500);
        }
    }

    private boolean resizeVertical(int size) {
        // Example: a 1000 px container with a 4 px line and a request of 1200 sets the top pager
        // to 996; a negative request becomes 0.
        int max = Math.max(0, size);
        int measuredHeight = paneContainer.getMeasuredHeight();
        int min = Math.min(max, measuredHeight - separatorLine.getMeasuredHeight());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPager.getLayoutParams();
        int height = layoutParams.height;
        // For a MATCH_PARENT height, the measured content height stands in.
        int currentHeight = height != LinearLayout.LayoutParams.MATCH_PARENT ? height : measuredHeight;
        // While the second pane is collapsed the top one may not grow, and false is returned.
        if (secondaryPager.getMeasuredHeight() < 1 && min > currentHeight) {
            return false;
        }
        if (min >= 0) {
            // A fixed height with no weight; prepareResize gives the second pager weight 1 for the
            // rest.
            layoutParams.height = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        leftPager.setLayoutParams(layoutParams);
        layoutSeparators(layoutParams.height);
        return true;
    }

    private void setPageFontSize(CustomViewPager pager, int position, int fontSize) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            // Only fragments that are already resumed get the size; others are skipped.
            if (fragment.isResumed()) {
                fragment.setFontSize(fontSize);
            }
        }
    }

    private Locator getPreviousLocator() {
        Term chapter = getCurrentChapter();
        Locator locator = getLibrary().findPreviousPage(getCurrentBible(), getCurrentBook(), chapter);
        if (locator != null) {
            // Unlike getNextLocator, the found location is reported to the document session.
            getDocumentSession().onLocationChanged(locator);
        }
        return locator;
    }

    private void playAudioItem(AudioPlayer player, AudioItem item) {
        if (item != null) {
            // A null item only clears currentSection; 2 is passed to highlightVerse as the
            // centring mode.
            setAudioPosition(player, item.getStart());
        }
        currentSection = item;
        highlightSegment(item, 2);
    }

    private boolean resize(int size) {
        if (isVerticalLayout()) {
            return resizeVertical(size);
        }
        return resizeHorizontal(size);
    }

    private void setNeighbourPagesFontSize(CustomViewPager pager, int fontSize) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            int currentItem = pager.getCurrentItem();
            // Neighbours only; setPanesFontSize handles the current pages.
            if (currentItem > 0) {
                setPageFontSize(pager, currentItem - 1, fontSize);
            }
            if (adapter != null && currentItem < adapter.getCount() - 1) {
                setPageFontSize(pager, currentItem + 1, fontSize);
            }
        }
    }

    private void setPanesLineHeight(int lineHeight) {
        ChapterFragment mainFragment = getLeftPageHolder();
        if (mainFragment != null) {
            mainFragment.applyLayout(lineHeight);
        }
        ChapterFragment secondaryFragment = getRightPageHolder();
        if (secondaryFragment != null) {
            secondaryFragment.applyLayout(lineHeight);
        }
    }

    private int getDurationResource(long duration) {
        return duration > 10000L ? R.raw.long_duration : R.raw.short_duration;
    }

    public void updatePagerPosition(boolean animate) {
        if (leftPager != null) {
            // An animated move blocks page events for a second.
            if (animate) {
                blockPageEvents(1000);
            }
            updatingPages = true;
            Book book = getCurrentBook();
            int index = getCurrentPageIndex(book);
            leftPager.setCurrentItem(index, animate);
            ChapterFragment fragment = leftAdapter.getCurrentFragment();
            if (fragment != null) {
                // The new page is marked visible to the user.
                fragment.setUserVisibleHint(true);
            }
            if (secondaryPager != null) {
                syncSecondaryPager(animate);
            }
            updatingPages = false;
            // The host is told of the book so it can update its title; audioEventListener is set
            // in onAttach.
            audioEventListener.onBookTitleChanged(book);
        }
    }

    private boolean resizeHorizontal(int size) {
        // Same clamping as resizeVertical, along the width.
        int max = Math.max(0, size);
        int measuredWidth = paneContainer.getMeasuredWidth();
        int min = Math.min(max, measuredWidth - separatorLine.getMeasuredWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPager.getLayoutParams();
        int width = layoutParams.width;
        int currentWidth = width != LinearLayout.LayoutParams.MATCH_PARENT ? width : measuredWidth;
        if (secondaryPager.getMeasuredWidth() < 1 && min > currentWidth) {
            return false;
        }
        if (min >= 0) {
            layoutParams.width = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        leftPager.setLayoutParams(layoutParams);
        // In right-to-left layouts the handles go at the mirrored x, e.g. a 300 px left pager in a
        // 1000 px container places them at 700.
        layoutSeparators(isRightToLeft() ? paneContainer.getMeasuredWidth() - layoutParams.width : layoutParams.width);
        return true;
    }

    private void updateButtonStates() {
        Audio audio = findAudioFor(currentPosition());
        boolean enabled = audio != null && audio.hasTimings();
        // Play and back stay enabled; previous and next need timings.
        setButtonEnabled(playButton, true);
        setButtonEnabled(backButton, true);
        setButtonEnabled(previousButton, enabled);
        setButtonEnabled(nextButton, enabled);
    }

    private void setPageLineHeight(CustomViewPager pager, int position, int lineHeight) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.applyLayout(lineHeight);
            }
        }
    }

    private void refreshHighlights() {
        ChapterFragment fragment = getCurrentChapterFragment();
        if (fragment != null) {
            fragment.refreshPage();
        }
    }

    private void setButtonIcon(AppCompatImageButton button, int drawableId, int color) {
        if (button != null) {
            button.setImageDrawable(UnitUtils.tint(ResourcesCompat.getDrawable(getResources(), drawableId, null), color));
        }
    }

    private void clearAllHighlights() {
        // Every timing item's highlight, or for untimed audio each source file's, is removed; then
        // the current section and file are forgotten.
        Audio audio = findAudioFor(currentPosition());
        if (audio != null) {
            if (audio.hasTimings()) {
                Iterator<AudioItem> iterator = audio.getTimings().iterator();
                while (iterator.hasNext()) {
                    removeItemHighlight(iterator.next());
                }
            } else if (audio.hasSource()) {
                for (Device file : audio.getSources()) {
                    removeHighlight(file.getDeviceId());
                }
            }
        }
        currentSection = null;
        currentHref = null;
        refreshHighlights();
    }

    private void loadSelectionAudio(SortedNameList selection, String path, int mode) {
        String title = getSelectionTitle(selection, mode);
        MediaLoader.Listener listener = new MediaLoader.Listener() {};
        // A content URI is turned into a file path, the temporary media folder being made ready
        // first.
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            getFileStore().prepareDirectory(getTempMediaFolder());
            path = FileUtils.getPath(requireContext(), uri);
        }
        Term chapter = currentPosition().getTerm();
        // The loader makes the media of the selection from the file at path, titled with its
        // reference.
        getMediaLoader().load(selection, chapter.getId(), path, title, listener, true);
    }

    private void openNextBook(boolean play) {
        // The next book of the same collection; nothing happens at the last book.
        Book book = getLibrary().findBookOf(getCurrentBook()).nextBook(getCurrentBook());
        if (book != null) {
            getLibrary().loadBook(getLibrary().findBookOf(book), book);
            List<Term> chapters = getChapters(book);
            if (chapters != null && !chapters.isEmpty()) {
                Term chapter = chapters.get(0);
                // Only an available first chapter is opened.
                if (chapter.isAvailable()) {
                    getLibrary().setCurrentBook(book);
                    getLibrary().setCurrentPage(chapter);
                    updatePagerPosition(true);
                    showAndInitializePlayer(play);
                }
            }
        }
    }

    public static AudioPlayerFragment newInstance(String bookId) {
        AudioPlayerFragment frag = new AudioPlayerFragment();
        Bundle bundle = new Bundle();
        // loadArguments reads the book id back; the fragment id comes from FragmentIds.
        bundle.putString("book-id", bookId);
        bundle.putInt("fragment-id", FragmentIds.nextId());
        frag.setArguments(bundle);
        return frag;
    }

    private void setButtonLayout(AppCompatImageButton button, int leftMargin, int rightMargin, int width, int height, int weight) {
        // A weight of 0 adds no weight to the layout params.
        LinearLayout.LayoutParams params = weight > 0 ? new LinearLayout.LayoutParams(width, height, weight)
                : new LinearLayout.LayoutParams(width, height);
        params.setMargins(leftMargin, 0, rightMargin, 0);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void clearHighlights() {
        // Only the current section's and file's highlights; clearAllHighlights removes every one.
        removeItemHighlight(currentSection);
        removeHighlight(currentHref);
    }

    private void startCountdown(int duration) {
        // A daemon timer, so it does not keep the process running.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DataSource playback = AudioPlayerFragment.this.getPlaybackController();
                playback.decrementCountdown();
                if (playback.getCountdown() == 0) {
                    timer.cancel();
                    timer.purge();
                    AudioPlayerFragment.this.resetPlaybackController();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioPlayerFragment.this.showAndInitializePlayer(true);
                        }
                    }, 100L);
                }
            }
        };
        // Example: 2000 ms with a countdown of 4 ticks every 500 ms; at zero the controller is
        // reset and the player shown again 100 ms later on the main thread.
        long period = duration / getPlaybackController().getCountdown();
        timer.schedule(task, period, period);
    }

    private Locator openNextChapter(boolean play, boolean onlyIfAvailable) {
        Locator locator = getNextLocator();
        Term chapter = null;
        if (locator != null) {
            Term next = locator.getTerm();
            // Crossing into another book needs "book-swipe-between-books".
            if (locator.getBook() != getCurrentBook() && !isFeatureEnabled("book-swipe-between-books")) {
                next = null;
            }
            if (next != null) {
                // With onlyIfAvailable false the pagers move even to a page that is not available,
                // but a player is shown only for an available page.
                if (next.isAvailable() || !onlyIfAvailable) {
                    getLibrary().setCurrentBook(locator.getBook());
                    getLibrary().setCurrentPage(next);
                    updatePagerPosition(true);
                    if (next.isAvailable()) {
                        showAndInitializePlayer(play);
                    }
                    chapter = next;
                }
            }
        }
        if (locator != null) {
            // The returned locator's term is the page moved to, or null when none was, so callers
            // test hasTerm.
            locator.setTerm(chapter);
        }
        return locator;
    }

    private void skipAudioItem(int direction) {
        Audio audio = findAudioFor(currentPosition());
        if (audio != null) {
            AudioTrack list = audio.getTimings();
            int indexOf;
            // -1 when nothing is highlighted.
            if (currentSection != null) {
                indexOf = list.indexOf(currentSection);
            } else {
                indexOf = -1;
            }
            boolean wasPlaying = isAudioActive();
            if (wasPlaying) {
                pauseAudio();
            }
            AudioItem item;
            // Direction 1 steps back and 2 forward; any other direction picks no item.
            if (direction == 1) {
                int index = indexOf - 1;
                item = index < 0 ? null : list.get(index);
            } else if (direction == 2) {
                int index = indexOf + 1;
                item = index >= list.size() ? null : list.get(index);
            } else {
                item = null;
            }
            clearHighlights();
            if (item != null) {
                playAudioItem(getPlaybackCallbacks(), item);
            } else {
                // Past either end the chapter changes and the last or first item of its audio is
                // played.
                currentSection = null;
                if (direction == 1) {
                    Locator locator = openPreviousChapter(false, false);
                    if (locator != null && locator.hasTerm()) {
                        Audio previousAudio = findAudioFor(locator);
                        if (previousAudio != null && previousAudio.hasTimings()) {
                            playAudioItem(getPlaybackCallbacks(), previousAudio.getTimings().getLast());
                        }
                    }
                } else if (direction == 2) {
                    Locator locator = openNextChapter(false, false);
                    if (locator != null && locator.hasTerm()) {
                        Audio nextAudio = findAudioFor(locator);
                        if (nextAudio != null && nextAudio.hasTimings()) {
                            playAudioItem(getPlaybackCallbacks(), nextAudio.getTimings().getFirst());
                        }
                    }
                }
            }
            // Playback resumes whether or not anything moved.
            if (wasPlaying) {
                resumeAudio();
            }
        }
    }

    private void setButtonBackground(AppCompatImageButton button) {
        Activity activity = getActivity();
        if (activity != null) {
            // The background is the theme's buttonBackground attribute; the TypedArray is recycled
            // after reading.
            TypedArray array = activity.obtainStyledAttributes(new int[]{R.attr.buttonBackground});
            button.setBackgroundResource(array.getResourceId(0, 0));
            array.recycle();
        }
    }

    private void removeHighlight(String id) {
        if (StringUtils.hasText(id)) {
            ChapterFragment fragment = getLeftPageHolder();
            if (fragment != null) {
                // An empty colour with a hard refresh removes the highlight from the left page.
                fragment.highlightVerse(id, "", 0, true);
            }
        }
        refreshHighlights();
    }

    private void prepareAudio(AudioRequest request, Action action) {
        FileEventHandler callback = new FileEventHandler(this, getPlaybackController().getCurrent());
        // The toolbar shows preparing while the file is looked for.
        applyAudioState(PlaybackState.PREPARING);
        MediaSource source = getLibrary().getMediaSourceFor(request.getAudioFile());
        PlayRequest playRequest = new PlayRequest(request.getBook(), source, request.getAudioFile(), request);
        playRequest.setAction(action);
        findAudioFile(playRequest, callback);
    }

    private Locator openPreviousChapter(boolean play, boolean onlyIfAvailable) {
        Locator locator = getPreviousLocator();
        Term chapter = null;
        if (locator != null) {
            Term previous = locator.getTerm();
            if (locator.getBook() != getCurrentBook() && !isFeatureEnabled("book-swipe-between-books")) {
                previous = null;
            }
            if (previous != null) {
                // The location is reported again, after getPreviousLocator already did so.
                getDocumentSession().onLocationChanged(locator);
                if (previous.isAvailable() || !onlyIfAvailable) {
                    getLibrary().setCurrentBook(locator.getBook());
                    getLibrary().setCurrentPage(previous);
                    updatePagerPosition(true);
                    if (previous.isAvailable()) {
                        showAndInitializePlayer(play);
                    }
                    chapter = previous;
                }
            }
        }
        if (locator != null) {
            locator.setTerm(chapter);
        }
        return locator;
    }

    private void skipBack() {
        Locator locator = currentPosition();
        Term chapter = locator.getTerm();
        Audio audio = findAudioFor(locator);
        if (audio != null) {
            AudioTrack timings = audio.getTimings();
            boolean hasTiming = audio.hasTimings();
            ElementTypeMap elementTypes = getAppSettings().getElementTypeMap();
            boolean wasPlaying = isAudioActive();
            if (wasPlaying) {
                pauseAudio();
            }
            long position = getCurrentPosition();
            boolean goToPreviousChapter = true;
            AudioItem item;
            // Within the first 3000 ms the previous chapter plays; later the current page restarts
            // at a verse or item.
            if (position < 3000L) {
                item = null;
            } else if (!hasTiming) {
                // Without timings the audio is stopped and the page stays.
                stopAudioPlayback();
                item = null;
                goToPreviousChapter = false;
            } else if (chapter.hasVerses()) {
                // The verse being played is resolved; when it resolves to itself, the verse of its
                // timing id is tried instead.
                String verse = getPlayingVerse(chapter, audio);
                String target = chapter.resolveVerse(verse, elementTypes);
                if (StringUtils.hasText(target) && target.equals(verse)) {
                    String timingId = chapter.getTimingId(verse);
                    target = StringUtils.hasText(timingId) ? chapter.resolveVerse(timingId, elementTypes) : "";
                }
                if (StringUtils.hasText(target)) {
                    // The first verse maps to the first item and other verses to the item of their
                    // timing id; no item falls back to the previous chapter.
                    if (target.equals(chapter.getFirstVerse())) {
                        item = timings.getFirst();
                    } else {
                        item = timings.findItem(chapter.getTimingId(target));
                    }
                } else {
                    item = null;
                }
                if (item != null) {
                    goToPreviousChapter = false;
                }
            } else {
                // For pages without verses, an item past the first goes back to the first; the
                // first item stays put.
                AudioItem current = currentSection;
                if ((current != null ? timings.indexOf(current) : -1) > 0) {
                    item = timings.getFirst();
                } else {
                    item = null;
                }
                goToPreviousChapter = false;
            }
            clearHighlights();
            if (item == null) {
                if (goToPreviousChapter) {
                    currentSection = null;
                    Locator previous = openPreviousChapter(false, false);
                    if (previous != null && previous.hasTerm()) {
                        Audio previousAudio = findAudioFor(previous);
                        if (previousAudio != null && previousAudio.hasTimings()) {
                            AudioTrack previousTimings = previousAudio.getTimings();
                            Term previousChapter = previous.getTerm();
                            String lastVerse = previousChapter.getLastVerse(elementTypes);
                            // The previous chapter plays from its last verse's item, or from its
                            // first item when its last verse is empty or is also its first.
                            if (StringUtils.hasText(lastVerse) && !lastVerse.equals(previousChapter.getFirstVerse())) {
                                item = previousTimings.findItem(previousChapter.getTimingId(lastVerse));
                            } else {
                                item = previousTimings.getFirst();
                            }
                            playAudioItem(getPlaybackCallbacks(), item);
                        }
                    }
                }
            } else {
                playAudioItem(getPlaybackCallbacks(), item);
            }
            if (wasPlaying && canResumeAudio()) {
                resumeAudio();
            } else {
                refreshAudioState();
            }
        }
    }

    private void shareSelectionMedia(int mode) {
        ChapterFragment fragment = getCurrentChapterFragment();
        if (fragment != null) {
            // Only video shows a progress dialog before the media is made.
            if (mode == 2) {
                showShareProgress(mode);
            }
            // The selection is taken before the page's selection is cleared.
            SortedNameList selection = fragment.getSelectedElements();
            fragment.clearSelection();
            makeSelectionMedia(selection, mode);
        }
        // The host is told the selection is handled even when there is no page.
        onSelectionHandled();
    }

    private void removeItemHighlight(AudioItem item) {
        if (item != null) {
            removeHighlight(item.getId());
        }
    }

    private void findAudioFile(PlayRequest request, FileEventListener callback) {
        MediaSource source = request.getSource();
        // A request without a source is handled as an asset.
        SourceType type = source != null ? source.getType() : SourceType.ASSETS;
        Log.d("AB-Audio", "Find file #" + request.getIndex());
        String message;
        switch (type) {
            case ASSETS:
                {
                    message = ": Look in app assets";
                    break;
                }
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                {
                    Device file = request.getTrack();
                    // A file source with an existing local path is ready; otherwise a background
                    // task searches for or fetches the file and reports to the callback.
                    if (file.hasFilePath() && FileUtils.exists(file.getFilePath())) {
                        message = ": Already have path to file on device";
                        break;
                    }
                    Log.d("AB-Audio", "Find file #" + request.getIndex() + ": Search for file on device");
                    new FileDownloadTask(request, callback).execute(new String[0]);
                    return;
                }
            // Other source types get no callback at all.
            default:
                return;
        }
        Log.d("AB-Audio", "Find file #" + request.getIndex() + message);
        callback.onFileReadyForPlayback(request);
    }

    private boolean isRepeatButtonShown() {
        Locator locator = currentPosition();
        return isFeatureEnabled("audio-repeat-mode-button") && !Book.isPictureStoryBook(locator.getBook());
    }

    private AppCompatImageButton prevButton;
    private AppCompatImageButton menuButton;
    private TextView audioHiddenText;
    private View rootView;

    private int lastRequestedPageIndex = -1;


    private boolean audioStarted = false;
    /**
     * Page index last selected on the left pager.
     */
    private int currentPage = 0;
    /**
     * True after animateControlsOut until the controls are shown again.
     */
    private boolean controlsHidden = false;

    private VerseRange pendingTrack = null;

    /**
     * True while onCreateView or onConfigurationChanged builds the layout; updateAfterTabChange
     * and applyAudioState read it.
     */
    private boolean configuringLayout = false;

    private void reloadAudioForCurrentPage() {
        Locator locator = currentPosition();
        Term term = locator.getTerm();
        Audio pageAudio = findAudioFor(locator);
        if (pageAudio != null) {
            AudioTrack timings = pageAudio.getTimings();
            boolean wasPlaying = isPlaying();
            if (wasPlaying) {
                pauseAudio();
            }
            // With an item highlighted, the selected text decides the item; with none, the first
            // item is used.
            String selectedText = resolveSelectedText(term, pageAudio);
            AudioItem item;
            if (pageAudio.hasTimings()) {
                if (currentSection == null) {
                    item = timings.getFirst();
                } else {
                    item = timings.findItem(term.findTimingId(selectedText, getAppSettings().getElementTypeMap()));
                }
            } else {
                item = null;
            }
            clearHighlights();
            // No item moves to the previous chapter and plays its first item.
            if (item == null) {
                currentSection = null;
                Locator previous = openPreviousChapter(false, false);
                if (previous != null && previous.isValid()) {
                    Audio previousAudio = findAudioFor(previous);
                    if (previousAudio != null && previousAudio.hasTimings()) {
                        item = previousAudio.getTimings().getFirst();
                        playAudioItem(getPlaybackCallbacks(), item);
                    }
                }
            } else {
                playAudioItem(getPlaybackCallbacks(), item);
            }
            // Playback resumes only when it was playing and the controller is still active.
            if (wasPlaying && isPlaybackActive()) {
                resumeAudio();
            } else {
                refreshAudioState();
            }
        }
    }

    private void showShareMenu() {
        BookOptions options = getCurrentBible().getOptions();
        Term term = currentWindowPosition().getTerm();
        // A page with audio offers a menu with ids 100 to 102, which handleAction maps to text,
        // audio and video; a page without audio shares its text directly when allowed.
        if (term != null && term.hasAudio()) {
            MenuItems items = new MenuItems();
            if (options.isEnabled("bc-allow-share-text")) {
                LanguageConfig lang = getAppSettings().getCurrentLanguage();
                // Right-to-left languages get the mirrored share-text icon.
                items.add(100, lang != null && lang.getDirection().isRightToLeft() ? R.drawable.share_text_alt : R.drawable.share_text, localize("Share_Text"));
            }
            if (options.isEnabled("bc-allow-share-audio")) {
                items.add(101, R.drawable.share_audio, localize("Share_Audio"));
            }
            if (options.isEnabled("bc-allow-share-video")) {
                items.add(102, R.drawable.share_video, localize("Share_Video"));
            }
            ShareHandler shareHandler = new ShareHandler((BaseDrawerActivity) getActivity(), getPlaybackHost());
            shareHandler.setBook(getCurrentBook());
            shareHandler.setChapter(getCurrentChapter());
            shareHandler.showMenu(items, 0, findPanelLayout());
        } else if (options.isEnabled("bc-allow-share-text")) {
            ChapterFragment fragment = getCurrentChapterFragment();
            if (fragment != null) {
                fragment.shareText();
            }
        }
    }

    private void refreshPageAt(int position) {
        // Only positions inside the adapter, and only resumed fragments, are refreshed.
        if (position >= 0 && position < leftAdapter.getCount()) {
            ChapterFragment fragment = (ChapterFragment) leftAdapter.instantiateItem(leftPager, position);
            if (fragment.isResumed()) {
                fragment.refreshPage();
            }
        }
    }

    private void prepareLinkAudio(LinkTarget target, int mode) {
        // A file that would be streamed is handled like one that needs downloading.
        FileEventListener listener = new FileEventListener() {
            @Override
            public void onFileReadyForPlayback(AudioEvent request) {
                // The page's file path is handed on to make the media from it.
                String path = request.getTrack().getFilePath();
                AudioPlayerFragment.this.loadSharedSelectionAudio(target, path, mode);
            }

            @Override
            public void onFileNeedsStreaming(AudioEvent request) {
                onFileNeedsDownload(request);
            }

            @Override
            public void onFileNeedsDownload(AudioEvent request) {
                AudioPlayerFragment.this.dismissProgress();
                AudioPlayerFragment.this.offerAudioDownload((PlayRequest) request);
            }

            @Override
            public void onFileError(AudioEvent request) {
                AudioPlayerFragment.this.dismissProgress();
                AudioPlayerFragment.this.showAudioNotFound(request.getTrack().getAlias());
            }
        };
        // The current page's audio section is located through BaseAudioFragment.prepareAudioFile.
        prepareAudioFile(currentPosition().getTerm().getSection(), listener);
    }

    private boolean isAudioSpeedEnabled() {
        // Also requires the player to support speed changes.
        return isFeatureEnabled("settings-audio-speed") && AudioPlayer.isSupported();
    }

    private void clearAudioHiddenText() {
        TextView view = audioHiddenText;
        if (view != null) {
            view.setText("");
            audioHiddenText.setVisibility(View.INVISIBLE);
        }
    }

    private int getAudioIconColor() {
        // The icon is white while a picture story is shown. Otherwise it uses the styled
        // colour, falling back to gray.
        return isPictureStoryShown() ? Color.WHITE : UnitUtils.parseColor(getAppSettings().getStringValue("ui.bar.audio.icon", "color"), Color.GRAY);
    }

    private boolean hasControlsLayout() {
        return audioControlsLayout != null;
    }

    private void setNeighbourPagesLineHeight(CustomViewPager pager, int lineHeight) {
        if (pager == null)
            return;
        var adapter = (PageAdapter)pager.getAdapter();
        int currentIndex = pager.getCurrentItem();
        if (currentIndex > 0) {
            this.setPageLineHeight(pager, currentIndex - 1, lineHeight);
        }
        if (adapter != null && currentIndex < adapter.getCount() - 1) {
            this.setPageLineHeight(pager, currentIndex + 1, lineHeight);
        }
    }

    private long getAudioDuration(Term term) {
        Audio pageAudio = term.getSection();
        long duration = 0L;
        if (pageAudio != null) {
            duration = pageAudio.getDuration();
            // A duration of 0 is worked out: from the player for audio with sources (and stored as
            // the file's length), 5000 ms for default silence, else the set silence length.
            if (duration == 0L) {
                if (pageAudio.hasSource()) {
                    AudioPlayer player = getPlaybackCallbacks();
                    if (player != null) {
                        duration = player.getDuration();
                        if (pageAudio.hasPrimaryFile()) {
                            pageAudio.getFile().setLength((int) duration);
                        }
                    }
                } else if (pageAudio.usesDefaultSilence()) {
                    duration = 5000L;
                } else {
                    duration = pageAudio.getSilenceLength();
                }
            }
        }
        return duration;
    }

    // Audio that continues from the previous chapter is looked up there
    private boolean isAudioAvailable(Term term) {
        Audio pageAudio;
        if (term != null) {
            pageAudio = term.getSection();
        } else {
            pageAudio = null;
        }
        if (pageAudio != null) {
            // The chain is followed back page by page; if it runs past the first page the audio
            // counts as unavailable.
            while (pageAudio != null && pageAudio.getMode() == AudioMode.CONTINUE_FROM_PREVIOUS) {
                term = currentDocument().getPreviousPage(term);
                if (term != null) {
                    pageAudio = term.getSection();
                    continue;
                }
                pageAudio = null;
            }
        }
        return pageAudio != null && pageAudio.isAvailable();
    }

    private void showRepeatModeHint(RepeatMode mode) {
        if (audioHintView != null && isFeatureEnabled("audio-repeat-mode-hint")) {
            // All callbacks on the shared handler are removed, so a pending scheduleAdvance or
            // pauseImageAnimationLater is dropped as well as an earlier hide.
            handler.removeCallbacksAndMessages(null);
            // Dashes in the mode's value become underscores after "Audio_", e.g. a value "a-b"
            // looks up "Audio_a_b".
            String hint = localize("Audio_" + mode.getValue().replace("-", "_"));
            audioHintView.setText(hint);
            Typeface typeface = SettingsStore.INSTANCE.getTypeface(getActivity(), getLibrary(), "ui.bar.audio.hint.text");
            SettingsStore.INSTANCE.applyTitleStyle(getLibrary(), audioHintView, "ui.bar.audio.hint.text", typeface);
            String backgroundColor = getAppSettings().getStringValue("ui.bar.audio.hint.text", "background-color");
            if (StringUtils.isNotEmpty(backgroundColor)) {
                audioHintView.setBackgroundColor(Color.parseColor(backgroundColor));
            }
            audioHintView.setVisibility(View.VISIBLE);
            Runnable hideHint = new Runnable() {
                @Override
                public void run() {
                    AudioPlayerFragment.this.audioHintView.setVisibility(View.GONE);
                }
            };
            // The hint hides after 1500 ms.
            handler.postDelayed(hideHint, 1500L);
        }
    }

    private void updateTransition(PlaybackState state) {
        if (pageTransformer != null) {
            TransitionType defaultType = TransitionType.SLIDE;
            // Auto-advancing media books fade while playing and slide over while paused; other
            // books slide.
            TransitionType type = canAutoAdvance() && Book.isMediaBook(currentDocument()) ? state == PlaybackState.PLAYING ? TransitionType.FADE : TransitionType.SLIDE_OVER : defaultType;
            pageTransformer.setType(type);
        }
    }

    private Audio findAudioFor(Locator locator) {
        return findSection(locator.getBook(), locator.getTerm());
    }

    private void resizeTopImageLater() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = AudioPlayerFragment.this.getLeftPageHolder();
                if (fragment != null) {
                    fragment.resizeTopImage();
                }
            }
        }, 100L);
    }

    private void syncMainPager() {
        var currentPage = secondaryPager.getCurrentItem();
        // -1 when the second pager's page has no counterpart; the main pager then locks.
        var selectedPage = getPageIndexForReference(currentPage);
        if (selectedPage >= 0) {
            // keep the main pager on the page matching the secondary pager
            leftPager.setSwipeable(true);
            leftAdapter.setLocked(false);
            // Once audio has started the main pager is not moved, but currentPage still records
            // the match.
            if (!this.audioStarted) {
                leftPager.setCurrentItem(selectedPage, false);
                var currentPageHolder = leftAdapter.getCurrentFragment();
                if (currentPageHolder != null) {
                    currentPageHolder.resumeWebView();
                    if (currentPageHolder.isTextHidden())
                        currentPageHolder.showText();
                }
                pageChangeListener.onPageSelected(selectedPage);
            }
            this.currentPage = selectedPage;
        } else
            lockMainPager();
    }

    private void copySelection() {
        var currentFragment = this.getCurrentChapterFragment();
        if (currentFragment != null)
            currentFragment.copyText();
    }

    private int getSkipPreviousIconId() {
        return R.drawable.ic_skip_previous;
    }

    private void showBar(ControlBar bar) {
        if (bar != null)
            bar.getContainer().setVisibility(View.VISIBLE);
    }

    private void syncSecondaryPager(boolean animate) {
        var secondaryBook = this.findSecondaryBook();
        var term = this.getCurrentChapter();
        int selectedPage = -1;
        // The second pane's page is found by chapter number in the same book of the second Bible;
        // -1 locks that pane.
        if (term != null)
            selectedPage = computePageIndexAt(secondaryBook, term.getNumber());
        if (selectedPage >= 0) {
            secondaryPager.setSwipeable(true);
            altAdapter.setLocked(false);
            // animate is passed to ViewPager as the smoothScroll flag.
            secondaryPager.setCurrentItem(selectedPage, animate);
            var currentPageHolder = altAdapter.getCurrentFragment();
            if (currentPageHolder != null) {
                currentPageHolder.resumeWebView();
                if (currentPageHolder.isTextHidden())
                    currentPageHolder.showText();
            }
        } else
            this.lockAltPager();
    }

    private CustomViewPager createPager(LinearLayout layout, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        // each pager added to the layout gets its own id
        pager.setId(layout.getChildCount() + 453543);
        // The weight splits the space with sibling pagers.
        pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight));
        pager.setPadding(0, 0, 0, 0);
        // Pagers can't be swiped while the library is editing.
        pager.setSwipeable(!getLibrary().isEditing());
        layout.addView(pager);
        return pager;
    }

    private int getSkipNextIconId() {
        return R.drawable.ic_skip_next;
    }

    private void lockMainPager() {
        // Locked adapter and no swiping until a later sync finds a matching page.
        leftAdapter.setLocked(true);
        leftPager.setSwipeable(false);
    }

    private void pauseAllPlayers() {
        var page = getLeftPageHolder();
        if (page != null)
            page.pauseContent();
        var otherPage = getRightPageHolder();
        if (otherPage != null)
            otherPage.pauseContent();
    }

    private void showPlaceholder() {
        this.addProgressLine();
        if (this.bottomBorderView != null) {
            this.bottomBorderView.setVisibility(View.VISIBLE);
        }
    }

    private void applyDefaultPaneColors() {
        this.applyPaneColors(false);
    }

    private void playSilence(Audio pageAudio) {
        long length;
        // Default silence is 5000 ms.
        if (pageAudio.usesDefaultSilence()) {
            length = 5000L;
        } else {
            length = pageAudio.getSilenceLength();
        }
        AudioPlayer player = createAudioPlayer(length);
        setPlayerListener(player);
        if (player != null) {
            try {
                long silenceLength = length;
                player.setOnPreparedListener(new AudioPlayer.PreparedListener() {
                    @Override
                    public void onPrepared(AudioPlayer preparedPlayer) {
                        long total = preparedPlayer.getDuration();
                        // The player skips ahead so only the silence length remains, e.g. a 15000
                        // ms resource with 5000 ms of silence starts at 10000.
                        long skipPoint = Math.max(0L, total - silenceLength);
                        if (skipPoint > 0L && skipPoint < total) {
                            AudioPlayerFragment.this.setAudioPosition(preparedPlayer, skipPoint);
                        }
                        // Once prepared the player is wrapped in a silent entry;
                        // notifySegmentChanged with force false then prepares the pending entry
                        // and pauses unless the page continues a file.
                        Player session = AudioPlayerFragment.this.createPlayer(preparedPlayer);
                        session.setSilent(true);
                        session.setSilenceLength(silenceLength);
                        Locator locator = AudioPlayerFragment.this.currentPosition();
                        AudioPlayerFragment.this.notifySegmentChanged(locator.getTerm(), false);
                    }
                });
                player.prepare();
            } catch (Exception e) {
                // A failed prepare resets the player.
                player.reset();
            }
        }
    }

    private int getNextIconId() {
        return R.drawable.ic_next;
    }

    private void lockAltPager() {
        altAdapter.setLocked(true);
        secondaryPager.setSwipeable(false);
    }

    private void playSilentAudio(Player player) {
        var sessionPlayer = player.getAudioPlayer();
        this.setPlayerListener(sessionPlayer);
        var trackInitListener = new AudioPlayer.PreparedListener() {
            @Override
            public void onPrepared(AudioPlayer mp) {
                var playback = getPlaybackController();
                var session = playback.getCurrent();
                session.markPrepared();

                long total = mp.getDuration();
                long mediaLength = session.getSilenceLength();
                long skipPoint = Math.max(0, total - mediaLength);
                if (skipPoint > 0 && skipPoint < total ) {
                    AudioPlayerFragment.this.setAudioPosition(session.getAudioPlayer(), skipPoint);
                    // Skipping shortens the queue's total duration by the skipped time.
                    var newTotal = playback.getTotalDuration() - skipPoint;
                    playback.setTotalDuration(newTotal);
                }
                // The controller's player starts, which may differ from mp.
                AudioPlayerFragment.this.getPlaybackCallbacks().start();
            }
        };
        sessionPlayer.setOnPreparedListener(trackInitListener);
        try {
            sessionPlayer.prepare();
        } catch (Exception ex) {
            Log.e("Audio", "Failed to prepare silent audio");
        }
    }

    private void applyPaneColors(boolean reverseColors) {
        // Once separatorLine exists, the handle and grip views are assumed to exist too.
        if (this.separatorLine == null)
            return;

        // Reversed colours use white in "Dark" or the action bar's top colour; the default uses
        // the configured line and handle colours.
        var accentColor = reverseColors
            ? (getAppSettings().getColorTheme().equals("Dark")
                ? Color.WHITE : UnitUtils.parseColor(getAppSettings().getStringValue("ui.bar.action", "color-top"), Color.DKGRAY))
            : Color.BLACK;
        var background = reverseColors
            ? accentColor
            : UnitUtils.parseColor(getAppSettings().getStringValue("ui.pane-separator-line", "color"), Color.LTGRAY);
        this.separatorLine.setBackgroundColor(background);
        var handleColor = reverseColors
            ? accentColor
            : UnitUtils.parseColor(getAppSettings().getStringValue("ui.pane-separator-handle", "color"), Color.DKGRAY);
        this.separatorHandle.setBackgroundColor(handleColor);
        var gripColor = UnitUtils.parseColor(getAppSettings().getStringValue("ui.pane-separator-handle-grip", "color"), Color.WHITE);
        this.middleSeparator.setBackgroundColor(gripColor);
        this.endHandle.setBackgroundColor(gripColor);
    }

    private AudioPlayer newAudioPlayer() {
        AudioPlayer player = new AudioPlayer(getContext());
        setAudioListener(player);
        setPlayerListener(player);
        return player;
    }

    private int getPrevIconId() {
        return R.drawable.ic_previous;
    }

    private void hideBar(ControlBar bar) {
        if (bar != null)
            bar.getContainer().setVisibility(View.GONE);
    }

    private void playRepeatSelection(SortedNameList selection) {
        var currentPageHolder = this.getCurrentChapterFragment();
        if (currentPageHolder != null) {
            // Without a given selection, a new list is built from the panel's selection. A given
            // one is adopted and merged into the panel's selection. playFromSelection runs even
            // when there is no panel.
            if (selection == null)
                repeatedSelection = new SortedNameList(currentPageHolder.getSelectedElements());
            else {
                repeatedSelection = selection;
                currentPageHolder.getSelectedElements().merge(selection);
            }
        }
        this.playFromSelection();
    }

    private void scheduleControlsHide() {
        // Only over a picture story while playing: after 1000 ms the controls slide out, starting
        // a further 2000 ms later.
        if (hasControlsLayout() && isPictureStoryShown() && isPlaying()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    AudioPlayerFragment.this.animateControlsOut(2000);
                }
            };
            var handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(r, 1000);
        }
    }

    private void updateSeparatorPosition() {
        if (this.separatorLine != null) {
            // The separator follows the top pager's height when stacked, the divider x otherwise.
            var separatorTarget = isSearchEnabled() ? leftPager.getMeasuredHeight() : getDividerX();
            layoutSeparators(separatorTarget);
        }
    }

    private void addControlButtons(LinearLayout wrapper) {
        this.setUpPlayButton();
        // Order in the row: skip back, previous item, play, next item, skip forward.
        this.skipBackButton = createImageButton(getPrevIconId(), 0, 1);
        this.previousItemButton = createImageButton(getSkipPreviousIconId(), 2, 2);
        this.nextButton = createImageButton(getNextIconId(), 2, 2);
        this.skipForwardButton = createImageButton(getSkipNextIconId(), 1, 0);
        var buttons = new ArrayList<ImageButton>();
        buttons.add(skipBackButton);
        buttons.add(previousItemButton);
        buttons.add(playButton);
        buttons.add(nextButton);
        buttons.add(skipForwardButton);
        for (var button: buttons) {
            wrapper.addView(button);
        }

        this.skipBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button acts only while the play button is clickable, passing its index to
                // selectPage.
                if (AudioPlayerFragment.this.isPlayButtonEnabled())
                    AudioPlayerFragment.this.selectPage(0);
            }
        });

        this.previousItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioPlayerFragment.this.isPlayButtonEnabled())
                    AudioPlayerFragment.this.selectPage(1);
            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioPlayerFragment.this.isPlayButtonEnabled())
                    AudioPlayerFragment.this.selectPage(2);
            }
        });

        this.skipForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioPlayerFragment.this.isPlayButtonEnabled())
                    AudioPlayerFragment.this.selectPage(3);
            }
        });

    }

    private RepeatMode loadRepeatMode() {
        RepeatButton source = repeatButton;
        // The saved "repeat-mode" wins; the button's mode, or continue-to-next-page without a
        // button, is only the default.
        RepeatMode mode = source != null ? source.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        return RepeatMode.fromId(getAppSettings().getStatePrefs().getString("repeat-mode", mode.getValue()));
    }

    private void hidePlaceholder() {
        if (this.bottomBorderView != null) {
            this.bottomBorderView.setVisibility(View.GONE);
        }
    }

    private void animateControlsOut(int delay) {
        // Nothing slides while the controls are not shown.
        if (this.seekBar == null || !this.hasControlsLayout() || !hasTopBar())
            return;

        // The controls slide down by their height over 1500 ms after delay and stay there
        // (fillAfter).
        var slideOut = new TranslateAnimation(0, 0, 0, this.audioControlsLayout.getHeight());
        slideOut.setDuration(1500);
        slideOut.setStartOffset(delay);
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        // slide the header bar upward together with the controls
        if (headerLayout != null && !isImmersiveMode()) {
            var slideUp = new TranslateAnimation(0, 0, 0, -headerLayout.getHeight());
            slideUp.setDuration(1500);
            slideUp.setStartOffset(delay);
            slideUp.setFillAfter(true);
            headerLayout.clearAnimation();
            headerLayout.startAnimation(slideUp);
        }

        this.audioControlsLayout.clearAnimation();
        this.audioControlsLayout.startAnimation(slideOut);
        // animatePanels and hasTopBar read this to know the controls are out of view.
        controlsHidden = true;
    }

    // Places the separator handle and its two grip marks around the split position
    // and stores the split as a percentage of the container size.
    private void layoutSeparators(int separatorY) {
        var config = getAppSettings();
        var options = config.getLayouts().getLayout(LayoutMode.TWO_PANE);
        var handleLp = (FrameLayout.LayoutParams)separatorHandle.getLayoutParams();
        var middleLp = (FrameLayout.LayoutParams)middleSeparator.getLayoutParams();
        var endHandleLp = (FrameLayout.LayoutParams)endHandle.getLayoutParams();
        boolean portrait = this.isSearchEnabled();

        var handleX = 0;
        var middleX = 0;
        var endHandleX = 0;
        var handleY = 0;
        var middleY = 0;
        var endHandleY = 0;
        var dimension = 0;

        // Stacked panes: the handle is centred across the width and on separatorY vertically, with
        // the grips above and below its centre.
        if (portrait) {
            handleX = bottomContainer.getMeasuredWidth()/2 - separatorHandle.getMeasuredWidth()/2;
            handleY = separatorY - separatorHandle.getMeasuredHeight()/2;
            middleX = handleX + separatorHandle.getMeasuredWidth()/2 - middleSeparator.getMeasuredWidth()/2;
            middleY = handleY + separatorHandle.getMeasuredHeight()/2 - middleSeparator.getMeasuredHeight()/2 - (middleSeparator.getMeasuredHeight()*2 + middleSeparator.getMeasuredHeight())/2;
            endHandleY = middleY + middleSeparator.getMeasuredHeight() + middleSeparator.getMeasuredHeight()*2;
            // The split is saved as a percentage of the frame, e.g. 400 of 1000 px stores 40.
            dimension = 100 * separatorY / bottomContainer.getMeasuredHeight();
            options.getSettings().putInt("size-portrait", dimension);
            endHandleX = middleX;
        } else {
            // Side by side example: separator at 400, handle 36 by 180, frame 1800 tall, grips 3
            // px wide: the handle goes at (382, 810), the grips at x 395 and 404.
            handleX = separatorY - separatorHandle.getMeasuredWidth()/2;
            handleY = bottomContainer.getMeasuredHeight()/2 - separatorHandle.getMeasuredHeight()/2;
            middleX = handleX + separatorHandle.getMeasuredWidth()/2 - middleSeparator.getMeasuredWidth()/2;
            middleX = middleX - (middleSeparator.getMeasuredWidth()*2 + middleSeparator.getMeasuredWidth())/2;
            endHandleX = middleX + middleSeparator.getMeasuredWidth() + middleSeparator.getMeasuredWidth()*2;
            middleY = handleY + separatorHandle.getMeasuredHeight()/2 - middleSeparator.getMeasuredHeight()/2;
            dimension = 100 * separatorY / bottomContainer.getMeasuredWidth();
            options.getSettings().putInt("size-landscape", dimension);
            endHandleY = middleY;
        }

        // NO_GRAVITY makes the margins absolute positions in the frame, replacing the centring of
        // positionPaneHandles.
        handleLp.gravity = Gravity.NO_GRAVITY;
        middleLp.gravity = Gravity.NO_GRAVITY;
        endHandleLp.gravity = Gravity.NO_GRAVITY;

        handleLp.setMargins(handleX, handleY, 0, 0);
        middleLp.setMargins(middleX, middleY, 0, 0);
        endHandleLp.setMargins(endHandleX, endHandleY, 0, 0);

        separatorHandle.requestLayout();
        middleSeparator.requestLayout();
        endHandle.requestLayout();
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    private LinearLayout headerLayout;
    private AppCompatImageButton extraButton;
    private AppCompatImageButton extraButton2;
    private AppCompatImageButton shuffleButton;
    private TextView     phraseText;
    private TextView     chapterText;      // "position / total"

    private ControlBar       highlightColorBar;

    // Book context (for mapping character offsets to pages)
    private Book    currentBook;
    private String         bookName;


    /**
     * Set by setAutoAdvance.
     */
    private boolean autoAdvance = true;

    private AudioPlayer.Callback createFinishListener() {
        return new AudioPlayer.Callback() {
            @Override public void onCompletion(AudioPlayer session) {
                // Without a controller the finished player is only released.
                DataSource controller = getPlaybackController();
                if (controller == null) { session.release(); return; }
                // A player the controller no longer knows is ignored.
                Player ps = controller.getPlayerFor(session);
                if (ps == null)return;
                // The entry is detached from its player before release; only an entry that had
                // been prepared advances the queue.
                boolean wasPrepared = ps.isPrepared();
                ps.setAudioPlayer(null);
                session.release();
                if (wasPrepared)
                    AudioPlayerFragment.this.advanceAudio();
            }
        };
    }

    // ── Header ────────────────────────────────────────────────────────────────
    private String paneStyleKey(CustomViewPager pager) {
        // Two-pane layouts style each pager as "ui.pane1" or "ui.pane2"; others use
        // "ui.background".
        return getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE
                ? (pager == leftPager ? "ui.pane1" : "ui.pane2")
                : "ui.background";
    }

    // ── Audio ─────────────────────────────────────────────────────────────────

    private void highlightPhrase(String phrase, int toCenter)
    {
        ChapterFragment f = getLeftPageHolder();
        if (f != null) {
            boolean isHardRefresh = isFeatureEnabled("audio-highlight-phrase");
            String color = getAppSettings().getTextFromSource("highlighting", "background-color");
            // The top inset is the controls' height while the top bar shows, 0 otherwise.
            f.setTopInset(hasTopBar() ? audioControlsLayout.getMeasuredHeight() : 0);
            // toCenter passes the scrolling mode on: 1 from playback, 2 after a manual move, 0 on
            // a colour refresh.
            f.highlightVerse(phrase, color, toCenter, isHardRefresh);
        }
    }

    private void playFromSelection() {
        ChapterFragment f = getCurrentChapterFragment();
        if (f != null) {
            LinkTarget sel = f.getCurrentReference();
            String href = null;
            // The first verse of the selected reference becomes the item name to play from.
            if (sel != null)
                href = Integer.toString(sel.getFirstVerse());
            f.clearSelectionState();
            // No selection plays nothing, but the bars still close.
            if (href != null)
                selectFile(href, true);
        }
        hideSelectBars();
    }

    private void requestAudioFocus() {
        AppConfig config = getAppSettings();
        // Focus is asked for only when the app has "audio-pause-on-phone-call"; losing it later
        // pauses through onAudioFocusChange.
        if (config == null|| !config.hasSetting("audio-pause-on-phone-call")) return;
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    // Follows the playback position and highlights the phrase being played.
    private void updatePlayback(){
        AudioPlayer player = getPlaybackCallbacks();
        if (!DataSource.isPlaying(player))return;
        Locator p = currentPosition();
        Book book = p.getBook();
        Term term = p.getTerm();
        Audio audio = findAudioFor(p);
        if(audio == null)
            return;
        // Timed audio: the segment is found at the queue position, the position in the current
        // file plus the lengths before it.
        if (audio.hasTimings()) {
            long filePosition = player.getPosition(); // local file position
            long queueOffset = getPlaybackController().getOffset();
            long queuePosition = filePosition + queueOffset;
            AudioItem seg = audio.getTimings().findAt((int) queuePosition);
            if (seg != null){
                // guard against re-rendering the segment we're already showing
                if (seg != currentSection){
                    clearHighlights();
                    // In REPEAT_SELECTION mode, a segment starting after the end of the
                    // selection's last verse pauses and waits to replay.
                    boolean pastSelectionEnd = loadRepeatMode() == RepeatMode.REPEAT_SELECTION && (repeatedSelection != null) && StringUtils.parseRangeStart(seg.getKey()) > StringUtils.parseRangeEnd(repeatedSelection.getLastName());
                    if(pastSelectionEnd){
                        setAutoAdvance(false);
                        pauseAudio();
                        clearAudioHiddenText();
                        waitForRepeatSelection();
                        return;
                    }
                    showPhrase(book, term, audio, seg);
                    // In a picture story each segment names its page; reaching another page turns
                    // to it when the book has audio, or stops the player.
                    if(book.isPictureStory()){
                        int page = seg.getChapter();
                        if (page != term.getNumber())
                        {
                            if(getLibrary().hasAudio(book))
                                playPage(player, book, page);
                            else
                                player.stop();
                        }
                        else
                            highlightSegment(seg,1);
                    }
                    else
                        highlightSegment(seg,1);
                    currentSection = seg;
                }
            }
            else{
                // Between segments nothing is highlighted.
                clearHighlights();
                currentSection = null;
            }
        }
        else if (audio.isMultiple()) {
            // Untimed multi-file audio highlights the element named by the current file's device
            // id, once per file.
            Player ps = getPlaybackController().getCurrent();
            if (ps != null){
                String newHref = ps.hasAudioFile() ? ps.getAudioFile().getDeviceId() : "";
                boolean differentFile = currentHref == null || !currentHref.equals(newHref);
                if (differentFile) {
                    clearHighlights();
                    highlightPhrase(newHref, 1);
                    currentHref = newHref;
                }
            }
        }
    }

    private ImageButton createPreviousButton() {
        this.previousButton = createImageButton(R.drawable.ic_skip_previous, 0, 10);
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                AudioPlayerFragment.this.skipBack();
            }
        });
        return this.previousButton;
    }

    private Book currentDocument()
    {
        // The reversed layout always reads the library; otherwise the first book read is cached in
        // currentBook and kept.
        if (isReversedLayout())
            return getCurrentBook();
        if (currentBook == null)
            currentBook = getCurrentBook();
        return currentBook;
    }

    // ── Section highlight / render ────────────────────────────────────────────

    /**
     * True while the fragment is not in the foreground: a player that gets ready then waits.
     */
    private boolean isPaused() {
        return !isResumed();
    }

    private void highlightSegment(AudioItem seg, int toCenter){
        if (seg != null)
            highlightPhrase(seg.getId(), toCenter);
    }

    private void onFileFound(AudioEvent e)
    {
        Log.d("AB-Audio", "Find file #" + e.getIndex() + ": onFileFound");
        PlayRequest request = (PlayRequest) e;
        Player ps = request.getPlayer();
        AudioPlayer session = ps.getAudioPlayer();
        // An entry without a player gets a new one with both callbacks.
        if (session == null) {
            session = newAudioPlayer();
            ps.setAudioPlayer(session);
        }
        // openMedia runs once the file is prepared.
        session.setOnPreparedListener(new AudioPlayer.PreparedListener() {
            @Override public void onPrepared(AudioPlayer s)
            {
                Log.d("AB-Audio", "Find file #" + e.getIndex() + ": Audio file prepared");
                openMedia(request, s);
            }
        });
        // A file that can't be copied or loaded leaves the toolbar paused.
        if (prepareAudioFile(ps.getAudioFile(), session) == LoadResult.IO_ERROR)
            applyAudioState(PlaybackState.PAUSED);
    }

    /**
     * Looks for the player's file where its media source says; once it is found, onFileFound
     * loads it into the player and the job runs when it is ready.
     */
    private void loadAudioThen(Player ps, Action job)
    {
        Device file = ps.getAudioFile();
        PlayRequest request = new PlayRequest(getCurrentBook(), getLibrary().getMediaSourceFor(file), file, null);
        request.setPlayer(ps);
        request.setAction(job);
        findAudioFile(request, new FileEventHandler(this, ps));
    }

    /**
     * Loads the audio file into the player, which prepares it in the background: from its path on
     * the device, else from the location the audio server gave. A file of the app's assets is
     * first copied to the temporary media folder, as BaseAudioFragment does.
     */
    private LoadResult prepareAudioFile(Device file, AudioPlayer player)
    {
        String path = file.hasFilePath() ? file.getFilePath() : file.getUrl();
        // Asset files have no path or URL and are copied to "input.<ext>" in the temporary media
        // folder, so successive assets reuse one file name.
        if (StringUtils.isEmpty(path))
        {
            path = FileUtils.joinPath(getTempMediaFolder(), "input." + StringUtils.getExtension(file.getAlias()));
            if (!FileUtils.copyAsset(getPlaybackHost(), file.hasAssetFilename() ? file.getAssetFilename() : file.getAlias(), path))
                return LoadResult.IO_ERROR;
        }
        return player.load(path);
    }

    private void setAudioState(PlaybackState state) {
        playButton.setState(state, getAudioIconColor());
    }

    private ImageButton createNextButton() {
        this.nextItemButton = createImageButton(R.drawable.ic_skip_next, 0, 10);
        this.nextItemButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                AudioPlayerFragment.this.skipAudioItem(2);
            }
        });
        return this.nextItemButton;
    }

    private Locator createPlaybackPosition(Bible bible)
    {
        Book doc = currentDocument();
        Term chapter = getCurrentChapter();
        // The pane's tab index: 0 shows the book itself, above 0 the related page the library
        // finds.
        int color = getTabIndex(getPaneIndexOf(bible));
        return color > 0 ? getLibrary().findPageAt(bible, doc, chapter, color) : new Locator(doc, chapter);
    }

    @SuppressLint("NewApi")
    private void ensureAudioReady(final Action job)
    {
        final DataSource controller = getPlaybackController();
        final Player ps = controller.getPendingPlayer();
        // Without a pending entry the job runs at once.
        if (ps != null)
            prepareAudioThen(ps, new Action() {
                @Override public void perform()
                {
                    // The pending entry is chained after the current one before the job runs.
                    AudioPlayerFragment.this.setNextPlayer(controller, ps);
                    if (job != null) job.perform();
                }
            });
        else if (job != null) job.perform();
    }

    private void updateProgressBar(Locator p)
    {
        if (seekBarRow == null) return;
        if (shouldShowSeekBar(p)) {
            DataSource controller = getPlaybackController();
            Player currentPlayer = controller.getCurrent();
            // position within the current file plus the lengths of the files before it
            long totalPos = 0;
            // Example: a fixed-length entry of 40000 whose player lasts 45000 and is at 15000
            // counts 40000 − (45000 − 15000) = 10000, then the durations of the entries before it
            // are added.
            if (currentPlayer != null) {
                AudioPlayer session = currentPlayer.getAudioPlayer();
                if (session != null && session.isPrepared())
                    totalPos = currentPlayer.hasFixedLength()
                            ? currentPlayer.getLength() - (session.getDuration() - session.getPosition())
                            : session.getPosition();
                // Adds the durations of every item before the current one.
                for (int i = 0; i < controller.getCurrentIndex(); i++)
                    totalPos += controller.getPlayers().get(i).getDuration();
            }
            long total = getAudioDuration(p.getTerm());
            // With no page duration the bar stays at the start.
            double ratio = total > 0 ? (double) totalPos / total : 0;
            seekBarRow.setVisibility(View.VISIBLE);
            seekBar.setProgress((int)(seekBar.getMax() * ratio));
            updatePositionLabel(totalPos);
            if (durationText != null)
                durationText.setText(formatTime(total));
        } else seekBarRow.setVisibility(View.GONE);
    }

    private AppCompatImageButton createSettingsButton(int leftMargin, int rightMargin) {
        AppCompatImageButton btn = null;
        FragmentActivity activity = getActivity();
        if (activity != null){
            btn = new AppCompatImageButton(activity);
            int iconSize = toPixels(24);
            int hPad     = toPixels(12);
            // Same size rules as createRepeatButton.
            setButtonLayout(btn, leftMargin, rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize + (toolbarHeight() - iconSize) / 2, 0);
            setButtonIcon(btn, getAudioSettingsIconId(), Color.GRAY);
            setButtonBackground(btn);
            btn.setPadding(hPad, 0, hPad, 0);
        }
        return btn;
    }

    private Locator currentPosition(){
        // The playback position is taken in the first Bible.
        return createPlaybackPosition(firstBible());
    }

    private void showSelectBars() {
        // highlightColorBar marks whether the bars exist, so they are created and colored once.
        if (highlightColorBar == null) {
            createSelectBars();
            applyBarColors();
        }
        showBar(textSelectBar);
        showBar(highlightColorBar);
    }

    private void prepareAudioThen(Player ps, Action job) {
        AudioPlayer session = ps.getAudioPlayer();
        // A prepared player runs the job at once; otherwise the file is found and loaded first.
        if (session != null && session.isPrepared()) {
            if (job != null) job.perform();
        } else {
            loadAudioThen(ps, job);
        }
    }

    private void updateSeekBar(Locator p) {
        Book book = p.getBook();
        Term term = p.getTerm();
        int page = term != null ? term.getNumber() : 0;
        DataSource controller = getPlaybackController();
        long position;
        // With several files, a picture story places page n at (n − 1) × 1000 ms after the current
        // entry's start plus the offset; other books add the page's start time in the book.
        if (controller != null && controller.isMultiFile()) {
            long start = (controller.hasCurrent() ? controller.getCurrent().getStartTime() : 0L) + controller.getOffset();
            if (book.isPictureStory()) {
                page--;
                position = start + page * 1000;
            } else {
                position = start + book.getPageStartTime(page);
            }
        } else {
            position = book.getPageStartTime(page);
        }
        long total = book.getTotalDuration();
        double ratio = total > 0 ? (double) position / total : 0;
        seekBar.setProgress((int)(seekBar.getMax() * ratio));
        if (chapterText != null)
            chapterText.setText(formatTime(position) + " / " + formatTime(total));
    }

    private void setUpPlayButton() {
        playButton = createPlayButton(14, 10);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PlaybackState audioState = playButton.getAudioState();
                // Any press marks playback as requested, so the main pager stops following the
                // second.
                AudioPlayerFragment.this.setPlaybackRequested(true);
                switch (audioState) {
                    case PAUSED: {
                        DataSource controller = getPlaybackController();
                        Player ps = controller.getCurrent();
                        boolean prepared = ps != null && ps.isPrepared();
                        // Pressing play ends a pending repeat-selection wait and turns auto
                        // advance on.
                        AudioPlayerFragment.this.resetPlaybackState();
                        // A ready controller with a prepared entry resumes; otherwise the page's
                        // player is built and prepared.
                        if (controller.isReady() && prepared) {
                            Log.i("AB-Audio", "Play button pressed: audio already prepared");
                            resumeAudio();
                            break;
                        }
                        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                        showAndInitializePlayer(true);
                        break;
                    }
                    case PLAYING:
                        Log.i("AB-Audio", "Pause button pressed");
                        pauseAudio();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private Locator currentWindowPosition() {
        // The window position uses the current pane's Bible.
        return createPlaybackPosition(getCurrentBible());
    }

    private void confirmAudioDownload(final PlayRequest request)
    {
        String title   = localize("Audio_Download_Title");
        String message = localize("Audio_Download_Confirm");
        EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
        app.ui.DialogListener listener = new app.ui.DialogListener() {
            // The checkbox makes downloads automatic when checked and prompting when cleared.
            @Override public void onOptionChanged(app.ui.MessageDialog d, int idx, boolean checked) {
                Reference mode = checked ? Reference.AUTOMATIC : Reference.ALWAYS_PROMPT;
                getAppSettings().setAudioDownloadMode(mode);
            }
            @Override public void onButtonClicked(app.ui.MessageDialog d, DialogButton id) {
                // Yes fetches and plays; No leaves the toolbar paused.
                if (id == DialogButton.YES) AudioPlayerFragment.this.playPageOrChapter(request);
                else applyAudioState(PlaybackState.PAUSED);
            }
        };
        MessageData dlg = new MessageData(title, message);
        dlg.setCheckboxText(localize("Audio_Download_Auto"));
        dlg.setButtons(buttons);
        dlg.setListener(listener);
        showDialog(dlg);
    }

    private void resumeAudioLater(int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                AudioPlayer player = getPlaybackCallbacks();
                if (player != null) player.resume();
            }
        }, delayMs);
    }

    private void setControlsVisible(boolean bookmarked)
    {
        updateBookmarkButton(bookmarked);
        if (shuffleButton != null) {
            Term term = currentWindowPosition().getTerm();
            // Shuffle and repeat-selection appear only for a term that is selectable.
            boolean hasTiming = term != null && term.hasTiming();
            shuffleButton.setVisibility(hasTiming ? View.VISIBLE : View.GONE);
            if (repeatSelectionButton != null) repeatSelectionButton.setVisibility(hasTiming ? View.VISIBLE : View.GONE);
        }
        // Next, bookmark and note buttons show only on the book's own tab, tab index 0.
        boolean visible = getTabIndex(getPaneIndexOf(getCurrentBible())) == 0;
        if (nextButton != null) nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (bookmarkButton != null) bookmarkButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (notesButton != null) notesButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        applyBarColors();
    }

    private TintedButton createTintedButton(int leftMargin, int rightMargin) {
        TintedButton btn = null;
        FragmentActivity activity = getActivity();
        if (activity != null){
            btn = new TintedButton(activity);
            int iconSize = toPixels(24);
            int hPad     = toPixels(12);
            setButtonLayout(btn, leftMargin, rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize + (toolbarHeight() - iconSize) / 2, 0);
            btn.setTintColor(Color.GRAY);
            setButtonBackground(btn);
            btn.setPadding(hPad, 0, hPad, 0);
        }
        return btn;
    }

    /**
     * Null when no collection is selected.
     */
    private Bible firstBible()  { return !getLibrary().getSelectedBooks().isEmpty() ? getLibrary().getSelectedBooks().get(0) : null; }

    private PageAdapter createPageAdapter(Bible book, int pageCount, int paneIndex) {
        return new PageAdapter(getAppContext(), getChildFragmentManager(), getLibrary(), book, pageCount, paneIndex);
    }

    private void confirmVideoDownload(final IndexGroup video)
    {
        String title   = localize("Video_Download_Title");
        String message = localize("Video_Download_Confirm");
        EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
        DialogListener listener = new DialogListener() {
            @Override public void onOptionChanged(MessageDialog d, int idx, boolean checked) {}
            @Override public void onButtonClicked(MessageDialog d, DialogButton id) {
                if (id == DialogButton.YES) AudioPlayerFragment.this.downloadVideo(video);
            }
        };
        MessageData dlg = new MessageData(title, message);
        dlg.setButtons(buttons);
        dlg.setListener(listener);
        showDialog(dlg);
    }

    private void applyBarColors()
    {
        // Tinting runs only after the select bars exist; highlightColorBar is created along with
        // textSelectBar.
        if (textSelectBar != null) {
            int bg = UnitUtils.parseColor(getAppSettings().getTextFromSource("ui.bar.text-select", "background-color"), Color.WHITE);
            tintControls(textSelectBar, bg);
            tintControls(highlightColorBar, bg);
            int iconColor = UnitUtils.parseColor(getAppSettings().getTextFromSource("ui.bar.text-select.icon", "color"), Color.GRAY);
            setButtonIcon(shuffleButton, R.drawable.ic_shuffle, iconColor);
            setButtonIcon(repeatSelectionButton, R.drawable.ic_repeat_selection, iconColor);
            setButtonIcon(highlightsButton, R.drawable.ic_highlight, iconColor);
            setButtonIcon(nextButton, R.drawable.ic_next, iconColor);
            setButtonIcon(notesButton, R.drawable.ic_note, iconColor);
            setButtonIcon(copyTextButton, R.drawable.ic_copy, iconColor);
            setButtonIcon(playSelectionButton, R.drawable.ic_play_selection, iconColor);
        }
    }

    private void buildSeekBarRow(LinearLayout parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Position label
        positionText = new TextView(getActivity());
        LinearLayout.LayoutParams posP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        posP.setMargins(0, 0, 0, 0);
        positionText.setLayoutParams(posP);
        int hPad = toPixels(12);
        int vPad = toPixels(3);
        positionText.setPadding(hPad, vPad, toPixels(8), vPad);
        positionText.setTextColor(Color.GRAY);
        parent.addView(positionText);

        // SeekBar — takes the width left between the two labels
        seekBar = (SeekBar) inflater.inflate(R.layout.seek_bar, null);
        LinearLayout.LayoutParams seekP = new LinearLayout.LayoutParams(0, toPixels(30));
        seekP.weight = 1;
        seekP.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(seekP);
        // 2000 steps; seekToProgress turns a step into milliseconds of the page.
        seekBar.setMax(2000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
                // Only moves made by the user seek.
                if (fromUser) AudioPlayerFragment.this.seekToProgress(p);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        parent.addView(seekBar);

        // Duration label
        durationText = new TextView(getActivity());
        LinearLayout.LayoutParams chapP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chapP.setMargins(0, 0, 0, 0);
        durationText.setLayoutParams(chapP);
        durationText.setPadding(toPixels(8), vPad, hPad, vPad);
        durationText.setTextColor(Color.GRAY);
        parent.addView(durationText);
    }

    private Bible secondBible() { return getLibrary().getSelectedBooks().size() > 1 ? getLibrary().getSelectedBooks().get(1) : null; }

    private void notifyPageVisible(CustomViewPager pager, int position) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter == null) return;
        ChapterFragment frag = (ChapterFragment)adapter.instantiateItem(pager, position);
        frag.refreshPage();
    }

    private void resetPlaybackController() {
        getPlaybackController().reset();
    }

    private void showPhrase(Book book, Term term, Audio audio, AudioItem seg)
    {
        if (phraseText != null) {
            // Unloaded timings are segmented before the phrase is shown.
            if(!audio.getTimings().isLoaded())
                playSegmentAudio(book, term, audio);
            String phrase = seg.getId();
            // An empty phrase clears the hidden text instead.
            if (StringUtils.isNotEmpty(phrase)) {
                FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) phraseText.getLayoutParams();
                glp.setMargins(glp.leftMargin, glp.topMargin, glp.rightMargin, 40);
                phraseText.setVisibility(View.VISIBLE);
                phraseText.setText(phrase);
                phraseText.requestLayout();
            } else clearAudioHiddenText();
        }
    }
    private TextView infoText;
    private AppCompatImageButton previousButton2;
    private LinearLayout seekBarRow;
    private View overlayView;
    private PagerScroller pagerScroller;
    /**
     * Set by onDownloadQueued; onDestroy cancels it.
     */
    private AudioDownloadTask downloadTask = null;

    private void buildAudioBar(LinearLayout layout) {
        List<View> audioBar = new ArrayList<>();
        boolean isRtl = this.isRightToLeft();
        // The play button is built first; in right-to-left layouts the list is reversed before
        // adding, so play ends on the right.
        this.setUpPlayButton();
        this.playButton.setPadding(20, 6, 12, 6);
        audioBar.add(this.playButton);

        this.seekBar = new SeekBar(this.getActivity());
        // Width 0 with weight 1 lets the seek bar take whatever space the fixed-size buttons
        // leave.
        LinearLayout.LayoutParams seekBarLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        seekBarLayout.weight = 1.0f;
        seekBarLayout.setMargins(0, 0, 0, 0);
        this.seekBar.setLayoutParams(seekBarLayout);
        int seekPadding = this.toPixels(12);
        this.seekBar.setPadding(seekPadding, 6, seekPadding, 6);
        this.seekBar.setMax(2000);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    Locator reference = AudioPlayerFragment.this.currentPosition();
                    Book book = reference.getBook();
                    Term startPage = reference.getTerm();
                    // Map the seek position onto the book's total audio duration
                    Term targetStart = book.findPage(book.getPageForTime(book.getTotalDuration() * progress / bar.getMax()));
                    // A move within the same page changes nothing; another page stops the audio,
                    // becomes current and waits paused.
                    if (targetStart != startPage) {
                        AudioPlayerFragment.this.stopAndReset();
                        AudioPlayerFragment.this.setCurrentTerm(targetStart);
                        AudioPlayerFragment.this.setPlayPending(false);
                        AudioPlayerFragment.this.applyAudioState(PlaybackState.PAUSED);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        audioBar.add(this.seekBar);
        this.titleText = new TextView(this.getActivity());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, 0);
        this.titleText.setLayoutParams(titleParams);
        this.titleText.setPadding(20, 6, 24, 6);
        this.titleText.setTextColor(Color.WHITE);
        audioBar.add(this.titleText);
        audioBar.add(this.createPreviousButton());
        audioBar.add(this.createNextButton());
        if (this.isAudioSpeedEnabled()) {
            this.audioSettingsButton = this.createImageButton(this.getAudioSettingsIconId(), 0, 1);
            audioBar.add(this.audioSettingsButton);
            this.audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.getAudioSession().onShowAudioSettingsMenu(AudioPlayerFragment.this.audioSettingsButton);
                }
            });
        }

        if (isRtl) {
            Collections.reverse(audioBar);
        }

        for (View view : audioBar) {
            layout.addView(view);
        }
    }

    private void setupPager(CustomViewPager pager, PageAdapter adapter, Book book) {
        boolean isLeftPager = pager == leftPager;
        int backgroundColor;
        // Picture-story books get a black background only while online. Otherwise the pane style's
        // background-color is used, falling back to white.
        if (Book.isPictureStoryBook(book) && isNetworkConnected()) {
            backgroundColor = Color.BLACK;
        } else {
            String pathName = paneStyleKey(pager);
            backgroundColor = UnitUtils.parseColor(getAppSettings().getTextFromSource(pathName, "background-color"), Color.WHITE);
        }
        pager.setBackgroundColor(backgroundColor);
        // Each call makes a new transformer; pageTransformer keeps the last pager's.
        this.pageTransformer = this.createTransition();
        pager.setPageTransformer(false, this.pageTransformer);
        // Audio of picture-story or audio-only books stops when the left pager is set up while
        // playback is inactive; the controls are built after.
        if (isLeftPager) {
            boolean shouldStopAudio = book != null && book.hasPagesWithAudio()
                    && !isPlaybackActive()
                    && (book.isPictureStory() || book.isAudioOnly());
            if (shouldStopAudio) {
                stopAudioPlayback();
            }
            setupPanels();
        }
        pager.setAdapter(adapter);
        int index = getCurrentPageIndex(book);
        if (index >= 0) {
            // Bloom player books and quizzes can't be swiped.
            boolean swipeable = book != null
                    && !book.isBloomPlayer() && !book.isQuiz();
            pager.setSwipeable(swipeable);
            pager.setCurrentItem(index, false);
        } else if (isLeftPager) {
            // No page index locks the pager.
            lockMainPager();
        } else if (pager == secondaryPager) {
            lockAltPager();
        }
        if (isLeftPager) {
            this.refreshTabs();
        }
        // Swap the pager's private scroller for one this fragment controls
        try {
            // The pager's private scroller is swapped by reflection; if the field is missing or
            // not accessible the pager keeps its own.
            this.cachedField = ViewPager.class.getDeclaredField("mScroller");
            this.cachedField.setAccessible(true);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            this.pagerScroller = new PagerScroller(pager.getContext(), interpolator);
            // collapsePanel closes the select bars between making and installing the scroller.
            collapsePanel();
            this.cachedField.set(pager, this.pagerScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    private void releaseAudio() {
        this.getPlaybackController().release();
    }

    private void refreshTabs() {
        Book document = this.currentDocument();
        ArrayList<Book> related = this.getCurrentBible().getRelatedBooks(document);
        BookTabs tabSource = this.getAppSettings().getTabs();
        this.tabLayout.removeAllTabs();
        int count;
        // The first tab is the book shown, then one per related book, each found by subject.
        if (related != null && !related.isEmpty()) {
            TabSettings currentTab = tabSource.findTab(this.currentDocument().getSubject());
            if (currentTab == null) {
                // A subject without a tab uses the first configured tab.
                currentTab = tabSource.get(0);
            }
            this.addTab(currentTab);
            count = 1;
            for (Book item : related) {
                this.addTab(tabSource.findTab(item.getSubject()));
                count = count + 1;
            }
            this.applyTabColors();
            this.tabLayout.setSelectedTabIndicatorHeight(this.toPixels(4));
            this.tabLayout.setVisibility(ImageButton.VISIBLE);
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                TabSettings tabItem = (index == 0 ? currentTab :
                        tabSource.findTab(related.get(index - 1).getSubject()));
                if (tabItem.getType() == BookTabType.IMAGE) {
                    // Image tabs get 40 dp side padding on their view in the tab strip.
                    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                    View tabView = tabStrip.getChildAt(index);
                    tabView.setPadding(this.toPixels(40), 0, this.toPixels(40), 0);
                    tabView.requestLayout();
                }
            }
        } else {
            this.tabLayout.setVisibility(ImageButton.GONE);
            count = 0;
        }
        // count equals the tabs added, so a saved index past them resets.
        this.clampSelectedIndex(0, count);
    }

    private void buildFooter(LinearLayout controlsLayout) {
        LinearLayout footer = new LinearLayout(this.getActivity());
        // The footer sits at the bottom of the frame over the pages; the header, duration text and
        // audio bar come with it.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, 0, 0);
        layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        footer.setLayoutParams(layout);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(2, 8, 2, 8);
        this.bottomContainer.addView(footer);
        this.audioControlsLayout = footer;
        this.buildHeader();
        this.addDurationText(this.bottomContainer);
        controlsLayout.setBackgroundColor(Color.BLACK);
        this.buildAudioBar(footer);
        this.controlsHidden = false;
    }

    private Book findSecondaryBook() {
        Book document = this.currentDocument();
        Book result = null;
        if (document != null) {
            Bible library = this.secondBible();
            if (library != null) {
                // The same book id in the second Bible; null without one.
                result = library.findBook(document.getBookId());
            }
        }
        return result;
    }

    private void setupTabListener() {
        this.tabLayout = (TabLayout) this.rootView.findViewById(R.id.tabs);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every selection, including the first made while building the tabs, goes through
                // updateAfterTabChange.
                AudioPlayerFragment.this.updateAfterTabChange(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    private void abandonAudioFocus() {
        Activity activity = this.getActivity();
        if (activity != null) {
            AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                // Focus is given up only with an activity.
                manager.abandonAudioFocus(this);
            }
        }
    }

    private void tintControls(ControlViews controls, int color) {
        if (controls != null) {
            // Both bars and the shadow view are coloured.
            controls.getTopBar().setBackgroundColor(color);
            controls.getBottomBar().setBackgroundColor(color);
            applyToolbarColors(controls.getShadowView());
        }
    }

    private void buildControls(LinearLayout blockControls) {
        boolean isRtl = this.isRightToLeft();
        this.addProgressLine();
        LinearLayout blockControlSet = new LinearLayout(this.getActivity());
        // The control row has toolbar height: 56 dp, or 76 dp with a large play button.
        int blockControlSetHeight = this.toolbarHeight();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, blockControlSetHeight);
        layout.setMargins(0, 0, 0, 0);
        blockControlSet.setLayoutParams(layout);
        blockControlSet.setGravity(Gravity.CENTER);
        blockControlSet.setOrientation(LinearLayout.HORIZONTAL);
        blockControls.addView(blockControlSet);
        this.audioControlsLayout = blockControls;
        // The block is pinned to left-to-right. Right-to-left is handled by swapping the repeat and
        // settings buttons between the two sides instead.
        ViewCompat.setLayoutDirection(blockControls, View.LAYOUT_DIRECTION_LTR);
        this.audioSettingsButton = this.createSettingsButton(0, 0);
        this.repeatButton = this.createRepeatButton(0, 0);
        // The repeat button shows the saved mode from the start.
        this.repeatButton.setRepeatMode(this.loadRepeatMode());
        this.audioHintView = new TextView(this.getActivity());
        this.audioHintView.setPadding(this.toPixels(4), this.toPixels(8), this.toPixels(4), this.toPixels(12));
        this.audioHintView.setGravity(Gravity.CENTER);
        // The hint view is added to the pane container and hidden until showRepeatModeHint.
        this.paneContainer.addView(this.audioHintView);
        this.audioHintView.setVisibility(ImageButton.GONE);
        // Left to right: repeat on the left, settings on the right; right to left swaps them.
        ImageButton leftSide = isRtl ? this.audioSettingsButton : this.repeatButton;
        blockControlSet.addView(leftSide);
        leftSide.setVisibility(ImageButton.VISIBLE);
        LinearLayout innerContainer = new LinearLayout(this.getActivity());
        // The centre container takes the remaining width with weight 1.
        LinearLayout.LayoutParams layoutInner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        layout.setMargins(0, 0, 0, 0);
        innerContainer.setLayoutParams(layoutInner);
        innerContainer.setGravity(Gravity.CENTER);
        innerContainer.setOrientation(LinearLayout.HORIZONTAL);
        blockControlSet.addView(innerContainer);
        this.addControlButtons(innerContainer);
        ImageButton rightSide = isRtl ? this.repeatButton : this.audioSettingsButton;
        blockControlSet.addView(rightSide);
        rightSide.setVisibility(ImageButton.VISIBLE);
        // Without speed support the settings button is hidden.
        if (this.isAudioSpeedEnabled()) {
            this.audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.this.getAudioSession().onShowAudioSettingsMenu(AudioPlayerFragment.this.audioSettingsButton);
                }
            });
        } else {
            this.audioSettingsButton.setVisibility(ImageButton.GONE);
        }
        if (this.isRepeatButtonShown()) {
            this.repeatButton.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeSelected(RepeatMode repeatMode) {
                    AudioPlayerFragment.this.onAudioSettingChanged(repeatMode);
                }
            });
        } else {
            this.repeatButton.setVisibility(ImageButton.GONE);
        }

        // The seek bar row starts hidden; updateProgressBar shows it when the page wants one.
        this.seekBarRow = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams seekBarRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekBarRowParams.setMargins(0, 0, 0, 18);
        this.seekBarRow.setLayoutParams(seekBarRowParams);
        this.seekBarRow.setGravity(Gravity.CENTER);
        this.seekBarRow.setOrientation(LinearLayout.HORIZONTAL);
        blockControls.addView(this.seekBarRow);
        this.buildSeekBarRow(this.seekBarRow);
        this.seekBarRow.setVisibility(ImageButton.GONE);
    }

    private void playSection(Term page, Action action) {
        // started tells whether a file lookup began; if not, the action runs at once.
        boolean started = true;
        if (page != null) {
            Audio pageMedia = page.getSection();
            boolean visited = false;
            // Step back to the page whose audio this one continues
            while (pageMedia != null && pageMedia.getMode() == AudioMode.CONTINUE_FROM_PREVIOUS) {
                page = this.currentDocument().getPreviousPage(page);
                if (page != null) {
                    pageMedia = page.getSection();
                } else {
                    pageMedia = null;
                }
                visited = true;
            }

            if (pageMedia != null) {
                boolean playingOriginally = this.isAudioActive();
                // A page that continues an earlier file does not restart it while audio is already
                // playing.
                if (!playingOriginally || !visited) {
                    if (playingOriginally) {
                        // A page with its own file empties the queue first when something plays.
                        this.releaseAudio();
                    }
                    if (pageMedia.hasSource()) {
                        FileEventListener callback = new FileEventListener() {
                            @Override
                            public void onFileReadyForPlayback(AudioEvent request) {
                                AudioPlayer player = AudioPlayerFragment.this.getOrCreateAudio();
                                player.setStartListener(new AudioPlayer.StartListener() {
                                    @Override
                                    public void onStarted(AudioPlayer target) {
                                        // The current file is recorded and the completion action
                                        // runs from the start listener.
                                        AudioPlayerFragment.this.setAudioStarted(true);
                                        AudioPlayerFragment.this.getPlaybackController().setCurrentFile(request.getTrack().getAlias());
                                        if (request.hasCompletionAction()) {
                                            request.getCompletionAction().perform();
                                        }
                                    }
                                });
                                // The started flag is set to false before startAudio and back to
                                // true in onStarted.
                                AudioPlayerFragment.this.setAudioStarted(false);
                                AudioPlayerFragment.this.startPlayback(request.getTrack(), player);
                            }

                            @Override
                            public void onFileNeedsStreaming(AudioEvent request) {
                                this.onFileReadyForPlayback(request);
                            }

                            @Override
                            public void onFileNeedsDownload(AudioEvent request) {
                                // A missing file hands the request to offerAudioDownload only
                                // when the top bar is not showing.
                                if (!AudioPlayerFragment.this.hasTopBar()) {
                                    AudioPlayerFragment.this.offerAudioDownload((PlayRequest) request);
                                }
                            }

                            // Errors are ignored, so the action does not run.
                            @Override
                            public void onFileError(AudioEvent request) {
                            }
                        };
                        MediaSource source = this.getMediaSource(pageMedia);
                        PlayRequest playRequest = new PlayRequest(this.getCurrentBook(), source, pageMedia.getFile(), null);
                        playRequest.setCompletionAction(action);
                        this.findAudioFile(playRequest, callback);
                    } else {
                        started = false;
                    }
                } else {
                    started = false;
                }
            } else {
                started = false;
            }
        } else {
            started = false;
        }

        if (!started && action != null) {
            action.perform();
        }
    }

    private void stopPlayback() {
        ChapterFragment holder = this.getLeftPageHolder();
        if (holder != null) {
            holder.invalidateTopImage();
        }
    }

    private void releaseScreenAndAudio() {
        View view = this.rootView;
        if (view != null) {
            // Screen-on is released, focus given up and the ticker stopped; its queued messages
            // are then dropped by timerHandler.
            view.setKeepScreenOn(false);
        }
        this.abandonAudioFocus();
        KeepAliveTicker ticker = this.keepAliveTicker;
        if (ticker != null) {
            ticker.stop();
        }
    }

    private void applyDefaultShadow() {
        applyToolbarColors(bottomBorderView);
    }

    private AudioPlayer.Callback createAudioListener() {
        return new AudioPlayer.Callback() {
            @Override
            public void onCompletion(AudioPlayer player) {
                // The finished player is released and cleared from the controller; the next page
                // follows only with auto play on.
                player.release();
                AudioPlayerFragment.this.getPlaybackController().setCurrentPlayer(null);
                if (AudioPlayerFragment.this.canAutoAdvance()) {
                    AudioPlayerFragment.this.advanceAudio();
                }
            }
        };
    }

    private int toolbarHeight() {
        int barHeightDp = this.getPlayButtonSize() == ButtonSize.LARGE ? 76 : 56;
        return this.toPixels(barHeightDp);
    }

    private void loadArguments() {
        Bundle args = this.getArguments();
        if (args != null) {
            this.bookId = args.getString("book-id");
            Book primaryBook = this.loadBookById(this.bookId);
            // The frame and pane container come from the inflated root.
            this.bottomContainer = (FrameLayout) this.rootView.findViewById(R.id.contentFrame);
            LinearLayout paneContainer = (LinearLayout) this.rootView.findViewById(R.id.paneContainer);
            // Earlier panes and handles are removed before new ones are built, so a configuration
            // change rebuilds them.
            releasePanels();
            removeSeparatorViews();
            // Stacked panes when isSearchEnabled, side by side otherwise.
            int paneOrientation = this.isSearchEnabled() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            paneContainer.setOrientation(paneOrientation);
            this.paneContainer = paneContainer;
            // Only TWO_PANE loads a second book. Every other layout mode falls back to a single
            // pane. Without arguments nothing is built.
            switch (this.getAppSettings().getLayoutMode()) {
                case TWO_PANE: {
                    Book secondaryBook = this.loadSecondaryBook(this.bookId);
                    this.setupTwoPane(primaryBook, secondaryBook, paneContainer);
                    break;
                }
                default: {
                    this.setupSinglePane(primaryBook, paneContainer);
                    break;
                }
            }
        }
    }

    private void clearViews() {
        ((LinearLayout) this.rootView.findViewById(R.id.topContainer)).removeAllViews();
        // The top container and each view added to the frame are removed and their fields cleared,
        // so setupPanels builds the controls again.
        if (this.headerLayout != null) {
            this.bottomContainer.removeView(this.headerLayout);
            this.headerLayout = null;
        }
        if (this.durationText != null && this.durationText.getParent() == this.bottomContainer) {
            this.bottomContainer.removeView(this.durationText);
            this.durationText = null;
        }
        if (this.bottomBorderView != null) {
            this.bottomContainer.removeView(this.bottomBorderView);
            this.bottomBorderView = null;
        }
        // Only controls placed in the frame, the picture-story footer, are removed here, and
        // seekBarRow goes with them.
        if (this.audioControlsLayout != null && this.audioControlsLayout.getParent() == this.bottomContainer) {
            this.bottomContainer.removeView(this.audioControlsLayout);
            this.audioControlsLayout = null;
            this.controlsHidden = false;
            this.seekBarRow = null;
        }
    }

    private void applyToolbarColors(View view) {
        if (view != null) {
            UnitUtils.setBackground(view,
                    UnitUtils.createShadow(getAppSettings().getTextFromSource("ui.background", "background-color"),
                            getAppSettings().resolveColor("ToolbarShadowColor", getAppSettings().getColorTheme())));
        }
    }

    @Override
    public int getFragmentId() {
        return 50;
    }

    /**
     * Starts downloading an audio file and resumes the pending request once the download ends.
     * @param audioFile Describes the audio file that is to be downloaded.
     * @param localFile The local file name for the downloaded file.
     * @param pendingRequest The request to continue with after the download has finished.
     */
    @Override
    protected void onDownloadQueued(DownloadItem audioFile, String localFile, PlayRequest pendingRequest) {
        BibleReader library = this.getLibrary();
        // The book and page at queue time let the finished download play only if the reader is
        // still on them.
        String currentBook = library.getCurrentBook() != null ? library.getCurrentBook().getBookId() : "";
        int currentVerse = library.getCurrentPage() != null ? library.getCurrentPage().getNumber() : 1;
        downloadTask = new AudioDownloadTask(audioFile, currentBook, currentVerse, pendingRequest);
        // The task gets the URL and the local folder as its arguments.
        downloadTask.execute(new String[] {audioFile.getUrl(), localFile});
    }

    public void insertMarker(String page, boolean imageStory) {
        ChapterFragment holder = this.getLeftPageHolder();
        if (holder != null) {
            holder.insertMarker(page, imageStory);
        }
    }

    /**
     * Disables flipping through chapters.
     */
    public void pauseSwipe() {
        ChapterFragment leftPageHolder = this.getLeftPageHolder();
        if (leftPageHolder != null) {
            leftPageHolder.showEditor();
        }
        this.leftPager.setSwipeable(false);
    }

    public void clearAndSaveSelection() {
        ChapterFragment leftPageHolder = this.getCurrentChapterFragment();
        if (leftPageHolder != null) {
            leftPageHolder.clearAndSaveSelection();
        }
    }

    public void enableSwipe() {
        ChapterFragment leftPageHolder = this.getLeftPageHolder();
        if (leftPageHolder != null) {
            leftPageHolder.showPreviousView();
        }
        this.leftPager.setSwipeable(true);
    }

    public boolean hasTopBar() {
        boolean visible = false;
        // The top bar counts as visible only when the controls layout exists and is VISIBLE. When
        // a picture story is shown, it must also not have been hidden by the fade-out.
        if (this.hasControlsLayout()) {
            visible = audioControlsLayout.getVisibility() == ImageButton.VISIBLE;
            if (visible && this.isPictureStoryShown()) {
                visible = !controlsHidden;
            }
        }
        return visible;
    }

    protected void startReadingAudio() {
        // Only an active player leads to the playing state: highlight, ticker, closed select bars
        // and a restarted top image.
        if (this.isAudioActive()) {
            this.refreshAudioState();
            this.highlightSegment(currentSection, 1);
            this.startKeepAlive();
            this.collapsePanel();
            this.applyAudioState(PlaybackState.PLAYING);
            restartImageAnimationLater();
        }
    }

    protected void stopReadingAudio() {
        AudioPlayer player = this.getPlaybackCallbacks();
        if (player != null) {
            // The playing flag is read before pauseAudio changes it. The player is then rewound
            // to 0 and resumed only if it was playing before.
            boolean isAudioActive = DataSource.isPlaying(player);
            this.pauseAudio();
            this.setAudioPosition(player, 0L);
            if (isAudioActive) {
                this.playVideos();
            }
        }
    }

    public void scheduleBookSwitch(VerseRange target, String collectionId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The collection named in the link chooses the pane: the first Bible the left
                // pane, any other the right.
                Bible foundBible = AudioPlayerFragment.this.getLibrary().findBook(collectionId);
                Bible targetBible = AudioPlayerFragment.this.firstBible();
                boolean needsToSetTrackInfo = false;
                ChapterFragment scrollPanel = null;
                if (foundBible == targetBible) {
                    // A range equal to the one last scrolled to in that pane is skipped.
                    needsToSetTrackInfo = AudioPlayerFragment.this.pendingTrack == null
                            || !AudioPlayerFragment.this.pendingTrack.matches(target);
                    if (needsToSetTrackInfo) {
                        scrollPanel = AudioPlayerFragment.this.getLeftPageHolder();
                        AudioPlayerFragment.this.pendingTrack = target;
                    }
                } else {
                    needsToSetTrackInfo = AudioPlayerFragment.this.pendingAltTrack == null
                            || !AudioPlayerFragment.this.pendingAltTrack.matches(target);
                    if (needsToSetTrackInfo) {
                        scrollPanel = AudioPlayerFragment.this.getRightPageHolder();
                        AudioPlayerFragment.this.pendingAltTrack = target;
                    }
                }

                // The page scrolls after 100 ms, when its pane has a page.
                if (needsToSetTrackInfo && scrollPanel != null) {
                    scrollPanel.resetTouchTime();
                    scrollPanel.scrollToTarget(target);
                }
            }
        }, 100L);
    }

    public boolean isPopupShowing() {
        boolean popupShowing = false;
        ChapterFragment holder = this.getLeftPageHolder();
        if (holder != null) {
            popupShowing = holder.isPopupShowing();
        }
        // The second pane is asked only when the first shows no popup.
        if (!popupShowing) {
            holder = this.getRightPageHolder();
            if (holder != null) {
                popupShowing = holder.isPopupShowing();
            }
        }
        return popupShowing;
    }

    public void refreshAudioState() {
        PlaybackState mainState = this.getPlaybackState();
        PlaybackState altState = this.getPlaybackMode();
        PlaybackState audioState = PlaybackState.PLAYING;
        // If either state reads PLAYING, playing is shown; otherwise the controller's state.
        if (mainState != audioState && altState != audioState) {
            DataSource controller = this.getPlaybackController();
            audioState = controller != null ? controller.getState() : PlaybackState.OFF;
        }
        applyAudioState(audioState);
    }

    public void applyAudioState(PlaybackState state) {
        // Nothing changes unless auto play is on.
        if (canAutoAdvance()) {
            DataSource controller = this.getPlaybackController();
            boolean isAudioMode = controller != null && controller.isAudioMode();
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            // In audio mode an active controller maps anything but playing and preparing to
            // paused, an inactive one to NO_AUDIO; outside audio mode the state is OFF.
            if (isAudioMode) {
                if (this.isPlaybackActive()) {
                    if (state != PlaybackState.PLAYING && state != PlaybackState.PREPARING) {
                        state = PlaybackState.PAUSED;
                    }
                } else {
                    state = PlaybackState.NO_AUDIO;
                }
            } else {
                state = PlaybackState.OFF;
            }
            // The resulting state is stored in the controller before the views change.
            if (controller != null) {
                controller.setState(state);
            }
            // Before the controls exist only the stored state changes.
            if (!this.hasControlsLayout()) {
                return;
            }
            switch (state) {
                // Paused: controls shown and not hidden, header shown unless full screen.
                case PAUSED: {
                    this.audioControlsLayout.setVisibility(ImageButton.VISIBLE);
                    this.audioControlsLayout.clearAnimation();
                    this.controlsHidden = false;
                    if (!this.isPictureStoryShown()) {
                        this.showPlaceholder();
                    }
                    if (this.headerLayout != null) {
                        this.headerLayout.clearAnimation();
                        this.updateBookTitle();
                        if (this.isFullScreen()) {
                            this.headerLayout.setVisibility(ImageButton.INVISIBLE);
                        } else {
                            this.headerLayout.setVisibility(ImageButton.VISIBLE);
                        }
                    }
                    this.setAudioState(PlaybackState.PAUSED);
                    this.updateButtonStates();
                    break;
                }
                // Playing over a picture story slides the controls out after 2500 ms, except while
                // the layout is being built.
                case PLAYING: {
                    this.setAudioState(PlaybackState.PLAYING);
                    if (this.isPictureStoryShown()) {
                        if (this.headerLayout != null) {
                            this.updateBookTitle();
                            if (this.isFullScreen()) {
                                this.headerLayout.clearAnimation();
                                this.headerLayout.setVisibility(ImageButton.INVISIBLE);
                            }
                        }
                        if (!this.configuringLayout) {
                            this.animateControlsOut(2500);
                        }
                    } else {
                        // With no picture story shown, the controls stay visible with a
                        // placeholder instead of fading out.
                        this.audioControlsLayout.setVisibility(ImageButton.VISIBLE);
                        this.showPlaceholder();
                        this.updateButtonStates();
                        this.controlsHidden = false;
                    }
                    break;
                }
                case PREPARING: {
                    this.setAudioState(PlaybackState.PREPARING);
                    break;
                }
                // OFF and NO_AUDIO hide the controls, the placeholder and the header.
                case OFF:
                case NO_AUDIO: {
                    this.audioControlsLayout.setVisibility(ImageButton.GONE);
                    this.hidePlaceholder();
                    if (this.headerLayout != null) {
                        this.headerLayout.setVisibility(ImageButton.GONE);
                    }
                    break;
                }
                default:
                    break;
            }

            // Over a picture story previousButton2 shows only in full screen and
            // previousItemButton only otherwise.
            if (this.isPictureStoryShown()) {
                boolean notFullScreen = !this.isFullScreen();
                this.setButtonVisible(previousButton2, !notFullScreen);
                this.setButtonVisible(previousItemButton, notFullScreen);
                this.audioControlsLayout.requestLayout();
            }

            // The seek bar and repeat button follow every state change.
            this.updateSeekVisibility();
            this.updateRepeatButton();
        }
    }
    private TextView statusText;
    private Book book;
    private String bookId;
    /**
     * Distance from the pointer to the divider when a drag began.
     */
    private float dragOffset;
    /**
     * Read from "book-swipe-between-books" in onCreateView.
     */
    private boolean swipeBetweenBooks = false;
    /**
     * Deadline set by blockPageEvents.
     */
    private long lastEventTime;

    /**
     * With freshSearch, the name becomes the pending item id and the player is rebuilt with the
     * PREPARING state. Otherwise the name is looked up as an item of the current track, and nothing
     * happens if the track or the item is missing.
     */
    public void selectFile(String name, boolean freshSearch)
    {
        if (freshSearch)
        {
            if (!isPlaybackActive())
            {
                // An inactive controller is stopped before the player is built again.
                stopAudioPlayback();
            }

            // openMedia consumes the name once the current entry's file is prepared.
            pendingItemId = name;
            showAndInitializePlayer(true);
        }
        else if (getPlaybackCallbacks() != null)
        {
            // Without a fresh search the player must already exist; the item is played and
            // highlighted at once.
            Audio audio = findAudioFor(currentPosition());
            if (audio != null)
            {
                AudioItem item = audio.getTimings().findItem(name);
                if (item != null)
                {
                    clearHighlights();
                    playAudioItem(getPlaybackCallbacks(), item);
                }
            }
        }
    }

    public void offerAudioDownload(PlayRequest request)
    {
        // Nothing is shown while detached or finishing.
        if (canInteract())
        {
            // With a connection, downloads are automatic or confirmed first; without one a message
            // is shown and the toolbar paused.
            if (Permissions.hasInternet(requireContext()))
            {
                if (shouldAutoDownload())
                {
                    playPageOrChapter(request);
                }
                else
                {
                    confirmAudioDownload(request);
                }
            }
            else
            {
                showMessage(localize("Audio_Download_Connect"));
                applyAudioState(PlaybackState.PAUSED);
            }
        }
    }

    public void refreshViews()
    {
        // Both pagers take the "ui.background" colour, white by default.
        int bgColor = UnitUtils.parseColor(getAppSettings().getTextFromSource("ui.background", "background-color"), Color.WHITE);
        leftPager.setBackgroundColor(bgColor);
        if (secondaryPager != null)
        {
            secondaryPager.setBackgroundColor(bgColor);
        }

        // Bars, pane handles, select bars, shadow and tabs are recoloured in that order, then each
        // page.
        applyBarBackground();
        applyDefaultPaneColors();
        applyBarColors();
        applyDefaultShadow();
        applyTabColors();

        ChapterFragment leftChap = getLeftPageHolder();
        if (leftChap != null)
        {
            leftChap.updateColors();
        }

        ChapterFragment rightChap = getRightPageHolder();
        if (rightChap != null)
        {
            rightChap.updateColors();
        }

        // The current section is highlighted again in the new colours without scrolling (mode 0).
        if (currentSection != null)
        {
            highlightSegment(currentSection, 0);
        }

        preloadAdjacentPages(leftPager);
        preloadAdjacentPages(secondaryPager);
    }

    /**
     * The panels are the select bars (the pending panels hideSelectBars hides): they close when
     * a pager is set up, the audio starts reading and the page changes.
     */
    public void collapsePanel()
    {
        hideSelectBars();
    }

    public void onFontSizeChanged()
    {
        // The zoom level is the font size, applied to the current pages, then to both pagers'
        // neighbours, then rendered.
        int fontSize = getAppSettings().getZoomLevel();
        setPanesFontSize(fontSize);
        setNeighbourPagesFontSize(leftPager, fontSize);
        setNeighbourPagesFontSize(secondaryPager, fontSize);
        preloadAdjacentPages(leftPager);
        preloadAdjacentPages(secondaryPager);
    }

    public void offerVideoDownload(IndexGroup video)
    {
        if (canInteract())
        {
            if (Permissions.hasInternet(requireContext()))
            {
                confirmVideoDownload(video);
            }
            else
            {
                showMessage(localize("Audio_Download_Connect"));
            }
        }
    }

    @Override
    public void layoutControls(int left, int top, int right, int bottom)
    {
        // Called by the left pager after layout; the handles follow the new split.
        updateSeparatorPosition();
    }

    public void requestNote()
    {
        ChapterFragment frg = getCurrentChapterFragment();
        if (frg != null)
        {
            frg.requestNote();
        }
    }

    public EditorHelper getEditorHelper()
    {
        ChapterFragment frg = getLeftPageHolder();
        return frg != null ? frg.getEditorHelper() : null;
    }

    public void scrollToPage(int position)
    {
        ChapterFragment frg = getLeftPageHolder();
        if (frg != null)
        {
            frg.scrollToPage(position);
        }
    }

    public void setActivePane(int index)
    {
        // Changing pane clears the selection in the pane being left.
        if (activePanelIndex != index)
        {
            clearSelectionState();
            activePanelIndex = index;
        }
    }

    public void shareSelectedAudio()
    {
        // Storage permission (request code 207) must be granted; otherwise the request goes out
        // and nothing is shared now.
        if (requestStoragePermission(207))
        {
            shareSelectionMedia(1);
        }
    }

    public void requestShare()
    {
        ChapterFragment pg = getCurrentChapterFragment();
        if (pg != null)
        {
            pg.requestShare();
        }
    }

    public void preloadNeighbourPages()
    {
        ChapterFragment curr = getLeftPageHolder();
        if (curr != null)
        {
            curr.resizeTopImage();
        }

        // Neighbours of the last selected left page are rendered again, when in range.
        refreshPageAt(currentPage - 1);
        refreshPageAt(currentPage + 1);
    }

    public void clearSelectionState()
    {
        ChapterFragment pg = getCurrentChapterFragment();
        if (pg != null)
        {
            pg.clearSelectionState();
        }
    }

    public void handleAction(int id)
    {
        // Ids 100 to 102 come from showShareMenu.
        switch (id)
        {
        case 100:
            ChapterFragment pg = getCurrentChapterFragment();
            if (pg != null)
            {
                pg.shareText();
            }

            break;
        case 101:
            shareSelectedAudio();
            break;
        case 102:
            shareSelectedVideo();
            break;
        default:
            break;
        }
    }

    public void shareSelectedVideo()
    {
        // Request code 208 for storage permission.
        if (requestStoragePermission(208))
        {
            shareSelectionMedia(2);
        }
    }

    public void onLineHeightChanged()
    {
        int lineHeight = getAppSettings().getLineHeight();
        setPanesLineHeight(lineHeight);
        setNeighbourPagesLineHeight(leftPager, lineHeight);
        setNeighbourPagesLineHeight(secondaryPager, lineHeight);
        preloadAdjacentPages(leftPager);
        preloadAdjacentPages(secondaryPager);
    }

    public void showPlayer()
    {
        showAndInitializePlayer(false);
    }

    public void showAndInitializePlayer(boolean preparing)
    {
        BibleReader libState = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(preparing));
        // The selection and select bars close before the page's audio is looked up.
        clearSelectionState();
        hideSelectBars();
        Locator selection = currentPosition();
        Term term = selection.getTerm();
        Audio track = findAudioFor(selection);
        if (track == null)
        {
            onNoAudioFound();
        }
        else
        {
            MediaSource source = getMediaSource(track);
            SourceType sourceType = source != null ? source.getType() : SourceType.NONE;
            // Without file permission (request 201) nothing plays.
            if (hasFilePermission(source, 201))
            {
                // For this source type the track's file takes the name kept by the listener when
                // one was received for the current book, page and term.
                if (sourceType == SourceType.FCBH)
                {
                    Bible bible = firstBible();
                    String alias = getPlaybackListener().getSourceAlias(bible, selection.getBook(), selection.getTerm());
                    if (alias != null)
                    {
                        track.getFile().setAlias(alias);
                    }
                }

                // Timings not loaded yet are loaded from the session.
                if (!track.isLoaded())
                {
                    getPlaybackSession().loadTimings(selection.getBook(), selection.getTerm());
                }

                // The highlight is forgotten; the selection is cleared when a saved highlight
                // exists but no timings, or when there is no highlight and the timings are loaded.
                currentSection = null;
                boolean forceOverride = libState.hasHighlight() ? !track.hasTimings() : track.isLoaded();
                if (forceOverride)
                {
                    clearSelection();
                }

                DataSource mgr = getPlaybackController();
                // The queue is reset before the page's files are added.
                mgr.reset();
                // Streamed tracks show preparing when asked, queue their files and prepare the
                // first; other tracks play through playTrack.
                if (track.isStreamed())
                {
                    if (preparing)
                    {
                        applyAudioState(PlaybackState.PREPARING);
                    }

                    queueAudioFiles(track);
                    Action onSuccess = new Action()
                    {
                        @Override
                        public void perform()
                        {
                            AudioPlayerFragment.this.notifySegmentChanged(term, preparing);
                        }
                    };
                    // moveNext makes the first queued entry current.
                    mgr.moveNext();
                    Player primary = mgr.getCurrent();
                    prepareAudioThen(primary, onSuccess);
                }
                else
                {
                    playTrack(track);
                }
            }
        }
    }

    public void dismissPopups()
    {
        ChapterFragment frg = getLeftPageHolder();
        if (frg != null)
        {
            frg.dismissPopup();
        }

        ChapterFragment frgAlt = getRightPageHolder();
        if (frgAlt != null)
        {
            frgAlt.dismissPopup();
        }
    }

    public void playVideos()
    {
        ChapterFragment frg = getLeftPageHolder();
        if (frg != null)
        {
            frg.playCurrentVideo();
        }

        ChapterFragment frgAlt = getRightPageHolder();
        if (frgAlt != null)
        {
            frgAlt.playCurrentVideo();
        }
    }

    public void requestCopy()
    {
        ChapterFragment pg = getCurrentChapterFragment();
        if (pg != null)
        {
            pg.requestCopy();
        }
    }

    public void updateBottomPanel()
    {
        if (audioControlsLayout != null)
        {
            // Picture stories keep the controls and refresh their state; other books hide them.
            if (isPictureStoryShown())
            {
                refreshAudioState();
            }
            else
            {
                audioControlsLayout.setVisibility(View.GONE);
                hidePlaceholder();
            }
        }
    }

    public boolean showTextSelectBar(Bible bible, boolean bookmarked)
    {
        // The text-select bar is built on first use. The return value tells whether it had
        // content and was shown.
        if (textSelectBar == null)
        {
            addTextSelectButtons(bible);
        }

        setControlsVisible(bookmarked);
        boolean visible = false;
        // A bar without buttons is not shown and false is returned.
        if (textSelectBar.hasContent())
        {
            updateBottomPanel();
            showBar(textSelectBar);
            visible = true;
        }

        return visible;
    }

    public void hideSelectBars()
    {
        hideBar(highlightColorBar);
        hideBar(textSelectBar);
        // In immersive mode the toolbar state is refreshed after the bars close.
        if (!!isImmersiveMode())
        {
            refreshAudioState();
        }
    }

    public void pauseAudio()
    {
        // Screen, focus and ticker go first.
        releaseScreenAndAudio();
        AudioPlayer plr = getPlaybackCallbacks();
        if (DataSource.isPlaying(plr))
        {
            plr.pause();
        }

        AudioPlayer cb = getPlaybackCallbacks();
        // The controller's player is paused again when the controller reports playing.
        if (cb != null && getPlaybackMode() == PlaybackState.PLAYING)
        {
            cb.pause();
        }

        // Pausing cancels any repeat-selection wait.
        getAppSettings().getStatePrefs().putBoolean("repeat-selection-waiting", false);
        pauseImageAnimationLater();
        applyAudioState(PlaybackState.PAUSED);
        updateTransition(PlaybackState.PAUSED);
    }

    public void animatePanels()
    {
        // Nothing to show unless the controls are hidden.
        if (seekBar == null || audioControlsLayout == null || !controlsHidden)
        {
            return;
        }

        audioControlsLayout.setVisibility(View.VISIBLE);
        // While playing, the controls slide in over 500 ms and out again 2500 ms later; while
        // paused they stay.
        boolean isPlaying = getPlaybackController().getState() == PlaybackState.PLAYING;
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, audioControlsLayout.getHeight(), 0);
        slideIn.setDuration(500);
        animSet.addAnimation(slideIn);
        if (isPlaying)
        {
            TranslateAnimation hideAfter = new TranslateAnimation(0, 0, 0, audioControlsLayout.getHeight());
            hideAfter.setDuration(1500);
            hideAfter.setStartOffset(2500);
            animSet.addAnimation(hideAfter);
        }

        animSet.setFillAfter(true);
        if (headerLayout != null && !isImmersiveMode())
        {
            AnimationSet headerSet = new AnimationSet(true);
            TranslateAnimation slideDown = new TranslateAnimation(0, 0, -headerLayout.getHeight(), 0);
            slideDown.setDuration(500);
            headerSet.addAnimation(slideDown);
            if (isPlaying)
            {
                TranslateAnimation hideUp = new TranslateAnimation(0, 0, 0, -headerLayout.getHeight());
                hideUp.setDuration(1500);
                hideUp.setStartOffset(2500);
                headerSet.addAnimation(hideUp);
            }

            headerSet.setFillAfter(true);
            headerLayout.clearAnimation();
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.startAnimation(headerSet);
        }

        audioControlsLayout.clearAnimation();
        audioControlsLayout.startAnimation(animSet);
        // Still hidden afterward only while playing.
        controlsHidden = isPlaying;
    }

    public void searchAndPlay(String term, final AudioPlayer.Callback cb)
    {
        Locator loc = currentPosition();
        Device hit = null;
        if (StringUtils.isNotEmpty(term))
        {
            BibleReader libState = getLibrary();
            // The library finds the track file for the term on the current page; an empty term
            // finds nothing.
            int page = loc.getTerm().getNumber();
            hit = libState.findTrackFile(term, page);
        }

        if (hit != null)
        {
            // Views are cleared before the search result plays.
            clearViews();
            FileEventListener cbs = new FileEventListener()
            {
                @Override
                public void onFileReadyForPlayback(AudioEvent ev)
                {
                    AudioPlayer audioPlayer = AudioPlayerFragment.this.getPlaybackCallbacks();
                    Player player = AudioPlayerFragment.this.createPlayer(audioPlayer);
                    player.setTrack(ev.getTrack());
                    // The track loops: finishing starts it again.
                    audioPlayer.setOnCompleteListener(new AudioPlayer.Callback()
                    {
                        @Override
                        public void onCompletion(AudioPlayer item)
                        {
                            item.start();
                        }
                    });
                    // The caller's callback is set on the player.
                    audioPlayer.setCallback(cb);
                    AudioPlayerFragment.this.startPlayback(ev.getTrack(), player.getAudioPlayer());
                }

                @Override
                public void onFileNeedsStreaming(AudioEvent ev)
                {
                    onFileReadyForPlayback(ev);
                }

                @Override
                public void onFileNeedsDownload(AudioEvent ev)
                {
                    Bible bible = AudioPlayerFragment.this.getCurrentBible();
                    Locator sel = AudioPlayerFragment.this.currentPosition();
                    // Source index 0 is used for the download.
                    AudioRequest fileInfo = new AudioRequest(bible, sel.getBook(), 0, ev.getTrack());
                    AudioPlayerFragment.this.startFileAction(fileInfo, true, (PlayRequest)ev);
                }

                @Override
                public void onFileError(AudioEvent ev)
                {
                    AudioPlayerFragment.this.showAudioNotFound(ev.getTrack().getAlias());
                }

            };
            MediaSource fileType = getLibrary().getMediaSourceFor(hit);
            findAudioFile(new PlayRequest(loc.getBook(), fileType, hit, null), cbs);
        }
    }

    @Override
    public void onAttach(@NonNull Context ctx)
    {
        super.onAttach(ctx);
        // Contexts that are not activities skip the checks.
        if (ctx instanceof Activity)
        {
            Activity a = (Activity)ctx;

            try
            {
                // Each failing cast throws a ClassCastException naming the interface, so attaching
                // to a host without all three fails at once.
                pageChangeListener = (ViewPager.OnPageChangeListener)a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a + " must implement OnPageChangeListener");
            }

            try
            {
                audioEventListener = (AudioListener)a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a + " must implement OnAudioEventListener");
            }

            try
            {
                selectedTextListener = (ChapterFragment.OnSelectedTextListener)a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a + " must implement mSelectedTextListener");
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Transient and permanent losses both pause; other focus changes are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            pauseAudio();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration c)
    {
        super.onConfigurationChanged(c);
        // The flag marks the rebuild so tab selections and playing animations are not acted on.
        configuringLayout = true;
        // Picture stories rebuild views, panes and controls; two-pane layouts rebuild the panes; a
        // single pane of another book stays.
        if (Book.isPictureStoryBook(currentPosition().getBook()))
        {
            clearViews();
            loadArguments();
            setupPanels();
            scheduleControlsHide();
        }
        else if (getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE)
        {
            loadArguments();
        }

        configuringLayout = false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup holder, Bundle instance)
    {
        // try/finally clears the flag even if building fails.
        configuringLayout = true;
        invalidateLog();
        log("onCreateView");

        try
        {
            rootView = inflater.inflate(R.layout.reader_fragment, holder, false);
            setupTabListener();
            // Bar references from an earlier view are dropped before the new layout is built.
            clearBars();
            // Without a library the view is returned empty.
            if (hasLibrary())
            {
                swipeBetweenBooks = isFeatureEnabled("book-swipe-between-books");
                updateOrientationLock();
                loadArguments();
                scheduleControlsHide();
            }
        }
        finally
        {
            configuringLayout = false;
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        if (downloadTask != null)
        {
            // The running download is cancelled before the fragment goes.
            downloadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DataSource playbackController = getPlaybackController();
        // Callbacks are set again on every queued player and on the controller's player after
        // returning to the front.
        if (playbackController != null)
        {
            for (Player player : playbackController.getPlayers())
            {
                setPlayerListener(player.getAudioPlayer());
            }

            setAudioListener(getPlaybackCallbacks());
        }

        // Playing restarts the ticker; an inactive controller in audio mode shows the page's
        // player paused.
        if (isPlaying())
        {
            startKeepAlive();
        }
        // A viewer opened with the audio on plays its page, as the audio item does.
        else if (playbackController != null && playbackController.isAudioMode() && !isPlaybackActive())
        {
            showAndInitializePlayer(false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        releaseScreenAndAudio();
    }

    /**
     * Keeps the screen on, takes audio focus and starts a new ticker thread. keepAliveTicker holds
     * the ticker from the most recent call.
     */
    public void startKeepAlive()
    {
        if (rootView != null)
        {
            rootView.setKeepScreenOn(true);
        }

        requestAudioFocus();
        // A ticker still running from an earlier call (the audio went on without a pause) stops.
        pauseTimers();
        // The new ticker runs on its own thread.
        keepAliveTicker = new KeepAliveTicker();
        (new Thread(keepAliveTicker)).start();
    }

    protected void onPageChangedInternal()
    {
        highlightSegment(currentSection, 1);
        collapsePanel();
    }

    public void resumeAudio()
    {
        DataSource manager = getPlaybackController();
        Player player = manager.getCurrent();
        startSegment(player);
    }

    public void startSegment(Player player)
    {
        if (player != null)
        {
            AudioPlayer audioPlayer = player.getAudioPlayer();
            AudioPlayer controllerPlayer = getPlaybackCallbacks();
            // Nothing happens without any player.
            boolean allowCallbacks = audioPlayer != null || controllerPlayer != null;
            // allowMedia is true when the entry has a player and the current pane is the second.
            boolean allowMedia = audioPlayer != null ? getPaneIndexOf(getCurrentBible()) == 1 : false;
            if (allowCallbacks)
            {
                // A page in the background, or an entry not ready, waits.
                if (!isPaused() && player.isReady())
                {
                    // Analytics are attached once per entry.
                    if (!player.isTracked())
                    {
                        trackAudioPlay(player);
                    }

                    startPlayers(audioPlayer, controllerPlayer);
                    // The saved highlight is cleared once playing starts.
                    getLibrary().setHighlight("");
                    setAutoAdvance(true);
                    applyAudioState(PlaybackState.PLAYING);
                    updateTransition(PlaybackState.PLAYING);
                    startKeepAlive();
                    // The top image's animation resumes when the player uses the second pane, and
                    // restarts otherwise.
                    if (allowMedia)
                    {
                        resumeImageAnimationLater();
                    }
                    else
                    {
                        restartImageAnimationLater();
                    }

                    // Automatic downloads fetch the page's audio unless the app is busy.
                    if (shouldAutoDownload() && !getPlaybackHost().isBusy())
                    {
                        playPageAudio();
                    }
                }

            }
        }
    }

    public void highlightSelection(int color)
    {
        ChapterFragment pg = getCurrentChapterFragment();
        if (pg != null)
        {
            pg.highlightSelection(color);
        }
    }

    @Override
    protected void onFileReady(AudioRequest fileInfo, boolean fromMedia, PlayRequest playRequest)
    {
        // The source is found by the request's index and the session looks for the file locally.
        MediaSource source = getMediaSource(fileInfo.getSourceIndex());
        String fileId = getPlaybackSession().findAudioFile(fileInfo.getFileName(), source);
        if (StringUtils.isNotEmpty(fileId))
        {
            // A file found locally plays only when the request came with media to play.
            if (fromMedia)
            {
                dismissProgress();
                onFileFound(playRequest);
            }
        }
        else
        {
            // A missing file is downloaded.
            downloadFile(fileInfo, fromMedia, playRequest);
        }
    }

    public void onNoAudioFound()
    {
        stopAndReset();
        refreshAudioState();
    }

    public void setupPanels()
    {
        // Controls are built only once. A footer is built when a picture story is shown,
        // plain controls otherwise.
        if (audioControlsLayout == null)
        {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.controlsContainer);
            if (isPictureStoryShown())
            {
                buildFooter(container);
            }
            else
            {
                buildControls(container);
            }
        }

        // Timings of the current page are loaded if missing.
        Locator lastSelection = currentPosition();
        Audio sourceTrack = findAudioFor(lastSelection);
        if (sourceTrack != null && !sourceTrack.isLoaded())
        {
            getPlaybackSession().loadTimings(lastSelection.getBook(), lastSelection.getTerm());
        }

        // Colours first, then the toolbar state.
        applyBarBackground();
        refreshAudioState();
    }

    public Bible getCurrentBible()
    {
        // Any panel index above 0 selects the second Bible.
        return activePanelIndex > 0 ? secondBible() : firstBible();
    }

    public void resetPagers()
    {
        if (hasLibrary())
        {
            getLibrary().refreshPages();
            refreshPager(leftPager);
            refreshPager(secondaryPager);
        }
    }

    public String getTitle()
    {
        return isReversedLayout() ? getCurrentBook().getBookId() : bookId;
    }

    public void stopAndReset()
    {
        releaseScreenAndAudio();
        clearViews();
        releaseAudio();
        pauseImageAnimationLater();
        clearHighlights();
        applyAudioState(PlaybackState.PAUSED);
        updateTransition(PlaybackState.PAUSED);
    }

    /**
     * True when the page's audio goes on in the file of the page before it.
     */
    private boolean isContinuingTrack(Term term)
    {
        Audio audio = (term != null) ? term.getSection() : null;
        return audio != null && audio.getMode() == AudioMode.CONTINUE_FROM_PREVIOUS;
    }

    /**
     * Hide timer (message 2, sent while the tabs show): the tabs go with the audio controls once
     * these have slid out.
     */
    private void onHideTimer()
    {
        if (tabLayout != null && controlsHidden)
        {
            tabLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void setDragging(boolean dragging)
    {
        dividerMoving = dragging;
    }

    /**
     * A source whose files are fetched from a server, by download or from the audio service.
     */
    private boolean isRemote(MediaSource source)
    {
        return source != null && source.isFetchable();
    }

    /**
     * A source whose files are streamed rather than downloaded.
     */
    private boolean isStreaming(MediaSource source)
    {
        return source != null && source.getFlags().contains(MediaMode.STREAM);
    }

    /**
     * True for a picture story: its audio controls lie over the pictures and slide out while the
     * audio plays.
     */
    private boolean isPictureStoryShown()
    {
        return Book.isPictureStoryBook(currentDocument());
    }

    /**
     * True when the panes are stacked, one above the other.
     */
    private boolean isVerticalLayout()
    {
        return paneContainer.getOrientation() == LinearLayout.VERTICAL;
    }

    /**
     * True when a second pane is shown.
     */
    private boolean isSplitScreen()
    {
        return secondaryPager != null;
    }

    private void showDialog(MessageData dialog)
    {
        // Dialogs go through the parent fragment manager under one tag.
        MessageDialog.newInstance(dialog).show(getParentFragmentManager(), "Fragment-Dialog");
    }

    /**
     * Makes the numbered chapter of the book the current page and moves the pagers to it. The
     * player keeps its file: the caller seeks in it or loads the chapter's audio.
     */
    private void setAudioChapter(AudioPlayer player, Book book, int number)
    {
        // A missing chapter changes nothing.
        Term chapter = book.findPage(number);
        if (chapter != null)
        {
            getLibrary().setCurrentPage(chapter);
            updatePagerPosition(true);
        }
    }

    private void setButtonEnabled(ImageButton button, boolean enabled)
    {
        if (button != null)
        {
            button.setEnabled(enabled);
        }
    }

    /**
     * The note button of the text-selection bar: a note for the verses selected in the current
     * pane, written in the note editor that the host opens on the selection.
     */
    private void addSelectionNote()
    {
        ChapterFragment fragment = getCurrentChapterFragment();
        if (fragment != null)
        {
            fragment.saveSelection();
        }
    }

    /**
     * The bookmark button of the text-selection bar: the verses selected in the current pane are
     * bookmarked, or lose their bookmark.
     */
    private void toggleSelectionBookmark()
    {
        ChapterFragment fragment = getCurrentChapterFragment();
        if (fragment != null)
        {
            fragment.toggleBookmark();
        }
    }

    /**
     * The text-on-image button of the text-selection bar: the host opens the text-on-image screen
     * with the verses selected in the current pane, their reference and its title.
     */
    public void openTextOnImage()
    {
        ChapterFragment fragment = getCurrentChapterFragment();
        if (fragment != null && fragment.hasSelectedElements())
        {
            Locator position = currentPosition();
            Bible bible = fragment.getBookData();
            LinkTarget reference = fragment.getCurrentReference();
            String text = getRawHost().getRenderer().renderNotes(bible, position.getBook(), position.getTerm(), fragment.getSelectedElements());
            fragment.clearSelectionState();
            // The host takes the verse text before the formatted reference, as ReaderActivity
            // passes them on to the text-on-image screen.
            ((ViewerListener) requireActivity()).onOpenTextOnImage(reference, text, getLibrary().formatReference(bible, reference));
        }
    }

    /**
     * The host closes the text-selection bar.
     */
    private void onSelectionHandled()
    {
        if (selectedTextListener != null)
        {
            selectedTextListener.onSelectionDismissed();
        }
    }

    /**
     * The audio (mode 1) or video (mode 2) of the selected verses is made from the page's audio
     * file once that file is at hand.
     */
    private void makeSelectionMedia(SortedNameList selection, int mode)
    {
        shareSelection = selection;
        prepareLinkAudio(getRawHost().getRenderer().buildRangeSummary(getCurrentBible(), currentDocument(), getCurrentChapter(), selection), mode);
    }

    /**
     * The page's audio file for the shared verses is at the path.
     */
    private void loadSharedSelectionAudio(LinkTarget target, String path, int mode)
    {
        loadSelectionAudio(shareSelection, path, mode);
    }

    /**
     * Pressing play ends any wait for a repeated selection, and the audio goes on from page to
     * page again.
     */
    private void resetPlaybackState()
    {
        getAppSettings().getStatePrefs().putBoolean("repeat-selection-waiting", false);
        setAutoAdvance(true);
    }

    /**
     * Makes the page current and moves the pagers to it.
     */
    private void setCurrentTerm(Term term)
    {
        getLibrary().setCurrentPage(term);
        updatePagerPosition(false);
    }

    /**
     * Set when the reader pressed play: from then on the main pager no longer follows the second
     * one.
     */
    private void setPlaybackRequested(boolean requested)
    {
        audioStarted = requested;
    }

    private void setLastPageIndex(int index)
    {
        currentPage = index;
    }

    /**
     * The pager's pages are made again.
     */
    private void refreshPager(CustomViewPager pager)
    {
        if (pager != null)
        {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null)
            {
                adapter.refresh();
            }
        }
    }

    /**
     * The animation of the current page's top image pauses with the audio, 100 ms later as it was
     * restarted.
     */
    private void pauseImageAnimationLater()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ChapterFragment fragment = AudioPlayerFragment.this.getCurrentChapterFragment();
                if (fragment != null)
                {
                    fragment.pauseImageAnimation();
                }
            }
        }, 100);
    }

    /**
     * True while the activity shows the screen in full.
     */
    private boolean isFullScreen()
    {
        BaseDrawerActivity activity = getDrawerActivity();
        return activity != null && !activity.isNotFullscreen();
    }

    /**
     * True while the activity hides the navigation in immersive mode.
     */
    private boolean isImmersiveMode()
    {
        Activity activity = getActivity();
        return activity != null && (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0;
    }

    /**
     * Cleared when a seek moved to another page: no audio waits to start there.
     */
    private void setPlayPending(boolean pending)
    {
        autoPlayPending = pending;
    }

    /**
     * Plays a track whose files are at hand: they are queued, the first becomes the current
     * player and starts once its file is loaded.
     */
    private void playTrack(Audio track)
    {
        queueAudioFiles(track);
        DataSource controller = getPlaybackController();
        controller.moveNext();
        final Player first = controller.getCurrent();
        if (first != null)
        {
            prepareAudioThen(first, new Action()
            {
                @Override
                public void perform()
                {
                    AudioPlayerFragment.this.startSegment(first);
                }
            });
        }
    }

    /**
     * Loads the file into the audio player, which starts once it is prepared.
     */
    private void startPlayback(Device track, AudioPlayer player)
    {
        player.setOnPreparedListener(new AudioPlayer.PreparedListener()
        {
            @Override
            public void onPrepared(AudioPlayer prepared)
            {
                prepared.start();
                AudioPlayerFragment.this.applyAudioState(PlaybackState.PLAYING);
            }
        });
        if (prepareAudioFile(track, player) == LoadResult.IO_ERROR)
        {
            applyAudioState(PlaybackState.PAUSED);
        }
    }

    private MediaLoader mediaLoader;

    /**
     * Makes the media files of shared verses in the download folder, and shares each; made on
     * first use and kept.
     */
    private MediaLoader getMediaLoader()
    {
        if (mediaLoader == null)
        {
            // The loader saves into the download folder and shares each finished file.
            mediaLoader = new MediaLoader(getDownloadFolder(), getLibrary(), new MediaLoader.Listener()
            {
                @Override
                public void onLoaded(String title, String path)
                {
                    shareSelectionAudio(title, path);
                }
            });
        }
        return mediaLoader;
    }

    /**
     * The audio of the selected verses, titled with their reference, is shared.
     */
    private void shareSelectionAudio(String title, String path)
    {
        if (getActivity() != null)
        {
            Uri uri = getFileStore().getUriForFile(new File(path));
            new ShareHelper(getActivity(), getLibrary()).shareFile(localize("Share_Audio"), uri, title, "audio/*");
        }
    }

    /**
     * The reader cancelled the share progress dialog: the media file being made is not finished.
     */
    private void cancelSharing()
    {
        getMediaLoader().cancel();
    }

    /**
     * Hands the page's queued audio files to the session, whose next request then plays them in
     * turn.
     */
    private void setSessionAudioQueue(AudioQueue queue)
    {
        DocumentSession session = this.getPlaybackSession();

        if (session != null)
            session.setAudioQueue(queue);
    }

    /**
     * Fetches a file the reader asked to play, then plays it if the reader is still on the same
     * book and page.
     */
    private class AudioDownloadTask extends DownloadTask.Base
    {
        private final String startBookId;
        private final int startVerse;
        private final PlayRequest request;
        private final boolean mediaAvailable;

        public AudioDownloadTask(DownloadItem parent, String startBookId, int startVerse, PlayRequest request)
        {
            super(parent);
            this.startBookId = startBookId;
            this.startVerse = startVerse;
            this.request = request;
            // "audio-no-media-file" turns the media file off.
            this.mediaAvailable = !AudioPlayerFragment.this.getAppSettings().hasFeature("audio-no-media-file");
        }

        /**
         * Runs the fetch. A non-empty result path becomes the track's file path and marks the track
         * active. An empty path leaves the track as it was.
         */
        private void performDownload()
        {
            DownloadManager manager = AudioPlayerFragment.this.getDocumentSession().getDownloadManager();
            manager.setDownloading(true);
            Device track = request.getTrack();
            // The document session's download manager fetches the request's file; an empty path
            // leaves the track as it was.
            String path = manager.fetch(request, null);
            if (StringUtils.isNotEmpty(path))
            {
                track.setFilePath(path);
                track.setActive(true);
            }

            // A stopped session stops everything; otherwise the progress closes and the file plays
            // if the reader stayed.
            if (AudioPlayerFragment.this.getPlaybackSession().isStopped())
            {
                AudioPlayerFragment.this.stopAndReset();
            }
            else
            {
                AudioPlayerFragment.this.dismissProgress();
                BibleReader libState = AudioPlayerFragment.this.getLibrary();
                if (libState != null)
                {
                    String currentBookId = libState.getCurrentBook() != null ? libState.getCurrentBook().getBookId() : "";
                    int currentVerse = libState.getCurrentPage() != null ? libState.getCurrentPage().getNumber() : 1;
                    // Example: a download started on page 3 of a book plays only if that book is
                    // still at page 3 when it ends.
                    if (currentBookId.equals(startBookId) && currentVerse == startVerse)
                    {
                        AudioPlayerFragment.this.onFileFound(request);
                    }
                }
            }
        }

        protected void onDownloadPaused()
        {
            applyAudioState(PlaybackState.PAUSED);
        }

        protected long getTimeoutMillis()
        {
            return AudioPlayerFragment.this.getAppSettings().getDownloadTimeout();
        }

        protected String buildFileName(Permissions dirInfo, String fileName)
        {
            // Files go under the audio folder in the app's name, then the first book's title when
            // there are several books, "Download" otherwise.
            return FileUtils.joinPath(dirInfo.getAudioFolder(fileName), FileUtils.joinPath(AudioPlayerFragment.this.getBuildSettings().getAppName(), AudioPlayerFragment.this.getLibrary().getBooks().size() > 1 ? AudioPlayerFragment.this.getLibrary().getBooks().get(0).getTitle() : "Download"));
        }

        @Override
        protected long getMinimumFreeSpace()
        {
            return 512L;
        }

        @Override
        protected String getMessage()
        {
            return AudioPlayerFragment.this.getDownloadMessage(getFileName());
        }

        @Override
        protected String getTitle()
        {
            return AudioPlayerFragment.this.getDownloadTitle(getFileName());
        }

        protected boolean hasMediaFile()
        {
            return mediaAvailable;
        }

        protected boolean isOfflineAllowed()
        {
            return !AudioPlayerFragment.this.getPlaybackSession().isStopped();
        }

        @Override
        protected void onDownloadComplete()
        {
            // A cancelled task skips the fetch step.
            if (!isCancelled())
            {
                performDownload();
            }
        }

        @Override
        protected void onCancelled(Boolean done)
        {
            applyAudioState(PlaybackState.PAUSED);
        }

        /**
         * The reader is told the file can't be had; it can be asked for again.
         */
        @Override
        protected void onDownloadFailed()
        {
            // The URL is cleared from the downloading set so it can be asked for again.
            AudioPlayerFragment.this.getPlaybackHost().clearDownloading(getFileName().getUrl());
            AudioPlayerFragment.this.showAudioNotFound(getFileName().getFileName());
            onDownloadPaused();
        }

        @Override
        protected long getDownloadSize()
        {
            return AudioPlayerFragment.this.getAppSettings().getRequiredSpace();
        }

        /**
         * A cancelled download leaves the audio paused (onCancelled).
         */
        @Override
        protected boolean isCancelable()
        {
            return true;
        }

    }

    /**
     * Background loop that keeps the display in step while audio plays; stop sets a flag that ends
     * the loop and makes timerHandler drop its queued messages.
     */
    private class KeepAliveTicker implements Runnable
    {
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void stop()
        {
            stopRequested.set(true);
        }

        // Posts refresh messages: messages 0 and 1 on every fourth tick, message 2 on every tick.
        @Override
        public void run()
        {
            // Ticks are 20 ms in REPEAT_SELECTION mode and 50 ms otherwise, so messages 0 and 1 go
            // out every 80 or 200 ms.
            RepeatMode repeatMode = AudioPlayerFragment.this.loadRepeatMode();
            int sleepInterval = repeatMode == RepeatMode.REPEAT_SELECTION ? 20 : 50;
            Locator position = AudioPlayerFragment.this.currentPosition();
            Term section = position.getTerm();
            // Message 1 is sent only for a page with phrase highlighting on and a colour set;
            // these are read once when the thread starts.
            boolean hasColor = section != null && AudioPlayerFragment.this.isFeatureEnabled("audio-highlight-phrase") && StringUtils.isNotEmpty(AudioPlayerFragment.this.getAppSettings().getTextFromSource("highlighting", "background-color"));
            // Tabs visible at the start decide message 2 for the ticker's whole life.
            boolean tabsVisible = AudioPlayerFragment.this.tabLayout != null && AudioPlayerFragment.this.tabLayout.getVisibility() == View.VISIBLE;
            ticks:
            while (true)
            {
                int index = 0;
                // The stop flag is checked before each tick; the loop returns once it is set.
                while (!stopRequested.get())
                {
                    if (index == 0)
                    {
                        AudioPlayerFragment.this.timerHandler.obtainMessage(0, this).sendToTarget();
                        if (hasColor)
                        {
                            AudioPlayerFragment.this.timerHandler.obtainMessage(1, this).sendToTarget();
                        }
                    }

                    if (tabsVisible)
                    {
                        AudioPlayerFragment.this.timerHandler.obtainMessage(2, this).sendToTarget();
                    }

                    try
                    {
                        // An interrupt only shortens a tick.
                        Thread.sleep(sleepInterval);
                    }
                    catch (InterruptedException ignored)
                    {
                    }

                    ++index;
                    if (index == 4)
                    {
                        continue ticks;
                    }
                }

                return;
            }
        }

    }

    /**
     * An entry of a reference list: the viewer opens the entry's reference.
     */
    public void showEntry(app.entries.ContentEntry entry)
    {
        openReference(entry.getReference());
    }

    /**
     * A link of one pane that names a reference: the viewer opens the reference.
     */
    public void openLinkInOtherPane(Link link, String text)
    {
        openReference(new LinkTarget(link.getUrl()));
    }

    /**
     * A reference in the book shown: the panes turn to its chapter, and the pane of its collection
     * (the other pane when it names none) scrolls to its verse. A reference in another book (as
     * the collection it names has it, or else the other pane's): the host opens it there.
     */
    private void openReference(LinkTarget reference)
    {
        Bible collection = reference.hasCollection() ? getLibrary().findBook(reference.getCollectionId()) : (secondBible() != null) ? secondBible() : firstBible();
        Book book = (collection != null) ? collection.findBook(reference.getBookCode()) : null;
        if (book != null && !book.getBookId().equals(getCurrentBook().getBookId()))
        {
            ((BookNavigationListener) requireActivity()).onVerseSelected(book, reference.getChapter(), StringUtils.parseRangeStart(reference.getVerseStart()));
        }
        else
        {
            if (book != null)
            {
                setAudioChapter(null, getCurrentBook(), reference.getChapter());
            }
            scheduleBookSwitch(new VerseRange(reference.getVerseStart()), reference.getCollectionId());
        }
    }

    /**
     * A media control (notification, lock screen): play goes on with the current player, pause
     * pauses the audio, stop stops it and clears the page's highlights.
     */
    public void onAudioAction(String audioId, app.media.PlaybackService.Action action)
    {
        switch (action)
        {
        case PLAY:
            resumeAudio();
            break;
        case PAUSE:
            pauseAudio();
            break;
        case STOP:
            stopAndReset();
            break;
        default:
            break;
        }
    }

    /**
     * The screen leaves the front: the keep-alive ticker stops; onResume starts a new one while
     * the audio plays.
     */
    public void pauseTimers()
    {
        KeepAliveTicker ticker = this.keepAliveTicker;
        if (ticker != null)
        {
            ticker.stop();
        }
    }
}

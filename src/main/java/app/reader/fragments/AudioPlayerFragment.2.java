package app.reader.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;

import app.songs.PageAdapter;
import audio.AudioPlayer;
import audio.PlaybackState;
import bars.AudioController;
import bars.ButtonBar;
import common.AudioFile;
import common.AudioSource;
import common.ButtonStyle;
import common.ImageFile;
import events.Event;
import events.EventQueue;
import app.bible.AudioItem;
import model.Book;
import model.BookCollection;
import model.Chapter;
import model.ChapterAudio;
import model.Library;
import model.Reference;
import playback.DataSource;
import playback.Player;
import playback.PlaybackEventListener;
import app.reader.ViewIds;
import app.search.ScoredMatch;
import search.SelectionRange;
import app.settings.AudioSeekbarStyle;
import settings.SettingsTab;
import styles.FontSettings;
import ui.UiUtils;
import util.StringUtils;
import widgets.PlayButton;
import widgets.ProgressListener;
import widgets.TextButton;
import widgets.Transition;

public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.SwipeListener, AudioManager.OnAudioFocusChangeListener
{
  private FrameLayout mainFrame;
  private LinearLayout buttonBarLayout;
  private View firstDivider;
  private TextView bookTitleView;
  private View secondDivider;
  private PlayButton playButton;
  private View thirdDivider;
  private AppCompatImageButton previousChapterButton;
  private AppCompatImageButton rewindButton;
  private String currentAudioKey;
  private AppCompatImageButton fastForwardButton;
  private SelectionRange repeatSelection;
  private AppCompatImageButton nextChapterButton;
  private AppCompatImageButton speedButton;
  private AudioController audioController;
  private AppCompatImageButton repeatButton;
  private AppCompatImageButton closeAudioButton;
  private AppCompatImageButton highlightButton;
  private AppCompatImageButton copyButton;
  private AppCompatImageButton shareButton;
  private AppCompatImageButton noteButton;
  private AppCompatImageButton bookmarkButton;
  private AppCompatImageButton clearSelectionButton;
  private AppCompatImageButton searchButton;
  private AppCompatImageButton menuButton;
  private TextView elapsedTimeView;
  private TextView totalTimeView;
  private LinearLayout audioBarLayout;
  private TabLayout tabLayout;
  private SeekBar audioSeekBar;
  private TextView speedTextView;
  private TextView repeatCountView;
  private TextView messageView;
  private ButtonBar mainBar;
  private View progressLineView;
  private ButtonBar textSelectBar;
  private Book currentBook;
  private String pendingBookId;
  private View rootView;
  private View contentView;
  private Transition pageTransition;
  private CustomViewPager primaryPager;
  private CustomViewPager secondaryPager;
  private PageAdapter primaryAdapter;
  private PageAdapter secondaryAdapter;
  private float dragOffset;
  private LinearLayout pagerLayout;
  private int dividerPosition;
  private Field scrollerField;
  private ProgressListener progressListener;
  private long touchDownTime;
  private float touchDownX;
  private LinearLayout barLayout;
  private float touchDownY;
  private int pendingChapterNumber = -1;
  private boolean audioBarVisible = true;
  private int activePaneIndex = 0;
  private KeepAliveTicker keepAliveTicker = null;
  private AudioItem currentAudioItem = null;
  private String audioItemId = null;
  private ViewPager.OnPageChangeListener pageChangeListener = null;
  private PlaybackEventListener playbackEventListener = null;
  private ChapterFragment.OnSelectedTextListener selectedTextListener = null;
  private boolean audioStarted = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private AudioDownloadTask downloadTask = null;
  private boolean autoPlayPending = false;
  private int repeatCount = 0;
  private boolean seeking = false;
  private ScoredMatch startMatch = null;
  private ScoredMatch endMatch = null;
  private boolean dividerMoving = false;
  /**
   * Message codes: 0 runs the progress timer, 1 the highlight timer, 2 the hide timer; any other
   * code is ignored.
   */
  private final Handler timerHandler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message message)
    {
      int what = message.what;
      if (what != 0)
      {
        if (what != 1)
        {
          if (what == 2)
          {
            AudioPlayerFragment.onHideTimer(AudioPlayerFragment.this);
          }
        }
        else
        {
          AudioPlayerFragment.onHighlightTimer(AudioPlayerFragment.this);
        }
      }
      else
      {
        AudioPlayerFragment.onProgressTimer(AudioPlayerFragment.this);
      }
    }
  };

  /**
   * The new controller is attached to the data source only when one exists; otherwise it is
   * returned detached.
   */
  private AudioPlayer buildPlaybackController()
  {
    AudioPlayer controller = new AudioPlayer(this.getContext());
    this.applyPlaybackStyle(controller);

    DataSource library = this.getPlaybackController();

    if (library != null)
      library.attach(controller);

    return controller;
  }

  private LinearLayout getBarContainer()
  {
    return (LinearLayout) rootView.findViewById(ViewIds.barContainer);
  }

  /**
   * Each divider field is set to null once removed, so calling this again does nothing.
   */
  private void removeSeparatorViews()
  {
    View view = firstDivider;
    if (view != null)
    {
      mainFrame.removeView(view);
      firstDivider = null;
    }
    View secondView = secondDivider;
    if (secondView != null)
    {
      mainFrame.removeView(secondView);
      secondDivider = null;
    }
    View thirdView = thirdDivider;
    if (thirdView != null)
    {
      mainFrame.removeView(thirdView);
      thirdDivider = null;
    }
  }

  private void updateBookTitle()
  {
    if (bookTitleView != null)
    {
      // No displayed book gives an empty title rather than leaving the old one.
      String title = getDisplayedBook() != null ? getDisplayedBook().getName() : "";
      bookTitleView.setText(title);
    }
  }

  /**
   * The line is created only once; it is built again only after clearBars resets the field.
   */
  private void addProgressLine()
  {
    if (progressLineView == null)
    {
      // Thin line along the bottom of the frame
      View view = new View(getActivity());
      // -1 is MATCH_PARENT, so the line spans the full width.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, dp(4));
      params.setMargins(0, 0, 0, 0);
      // 81 is Gravity.BOTTOM (80) | Gravity.CENTER_HORIZONTAL (1).
      params.gravity = 81;
      view.setLayoutParams(params);
      view.setPadding(0, 0, 0, 0);
      mainFrame.addView(view);
      progressLineView = view;
      applyProgressLineStyle(view);
    }
  }

  private int getBookIndex(Book book)
  {
    return getLibrary().getBookIndex(book);
  }

  /**
   * True when the chapter's audio is present or can still be downloaded.
   */
  private boolean isChapterAudioAvailable()
  {
    Reference reference = getCurrentReference();
    boolean available = false;
    if (reference != null && reference.hasChapter())
    {
      ChapterAudio audio = getChapterAudio(reference);
      if (audio != null && (audio.isAvailable() || audio.canDownload()))
      {
        available = true;
      }
    }
    return available;
  }

  private void clampSelectedIndex(int index, int count)
  {
    // With count 0 the limit is -1, so any stored index of 0 or more is reset to 0.
    if (getLibrary().getSelectedIndex(index) > count - 1)
    {
      getLibrary().setSelectedIndex(index, 0);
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

  private void buildTextSelectBar()
  {
    addBarToLayout(textSelectBar = createTextSelectBar("ui.bar.text-select"), isTextSelectEnabled());
    LinearLayout layout = textSelectBar.getLayout();
    List<FontSettings> languages = collectHelpDivs();
    int margin = dp(4);
    int padding = dp(4);
    // One button per style plus a final one, sharing the available width
    int buttonWidth = (getViewportWidth() - dp(16) - 12 - dp(10)) / (languages.size() + 1) - margin * 2;
    int buttonHeight = dp(36);
    for (FontSettings language : languages)
    {
      addLanguageButton(layout, createTextButton(buttonWidth, buttonHeight, margin, padding), language.getLabel());
    }
    // The empty style name gives this last button a white background.
    addLanguageButton(layout, createTextButton(buttonWidth, buttonHeight, margin, padding), "");
  }

  private ChapterFragment getCurrentChapterFragment()
  {
    return getChapterFragment(activePaneIndex);
  }

  private boolean hasSeekProgress()
  {
    SeekBar bar = audioSeekBar;
    // False at position 0 as well as when there is no seek bar.
    return bar != null && bar.getProgress() > 0;
  }

  public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
  {
    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }

  private void startAudio()
  {
    startPlayers(getAudioPlayer(), getPendingAudioPlayer());
  }

  /**
   * Null when there is no data source.
   */
  private Player createPlayer(AudioPlayer audioPlayer)
  {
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

  private AppCompatImageButton createImageButton(int iconId, int viewId, int alignment)
  {
    // -2 is WRAP_CONTENT for both sides; -7829368 is Color.GRAY.
    return createImageButton(iconId, viewId, alignment, -2, -2, 0, -7829368);
  }

  private List<Chapter> getChapters(Book book)
  {
    return getLibrary().getChapters(book);
  }

  private boolean shouldShowSeekBar(Reference reference)
  {
    Chapter chapter = reference.getChapter();
    boolean show = false;
    if (chapter != null)
    {
      AudioSeekbarStyle style = AudioSeekbarStyle.fromString(getSettings().getString("audio-seekbar-style"));
      // A missing or unrecognised setting falls back to SHOW_IF_NO_TIMING_INFO.
      AudioSeekbarStyle seekbarStyle = style == null ? AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO : style;
      switch (seekbarStyle)
      {
        case SHOW_ALWAYS:
          show = chapter.hasAudio();
          break;
        case SHOW_IF_NO_TIMING_INFO:
          if (chapter.hasAudio())
          {
            ChapterAudio audio = getChapterAudio(reference);
            // Without verse timings, the bar shows when there are no files or a single file of at
            // least 3600000 ms (one hour).
            if (!audio.hasTimings() && (!audio.hasFiles() || audio.getFiles().size() == 1 && ((AudioFile) audio.getFiles().get(0)).getDuration() >= 3600000L))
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

  /**
   * Adapters are released before their views leave the layout; nothing happens when no pager
   * layout exists.
   */
  private void releasePanels()
  {
    if (pagerLayout != null)
    {
      PageAdapter primary = primaryAdapter;
      if (primary != null)
      {
        primary.release();
        primaryAdapter = null;
      }
      PageAdapter secondary = secondaryAdapter;
      if (secondary != null)
      {
        secondary.release();
        secondaryAdapter = null;
      }
      pagerLayout.removeAllViews();
      primaryPager = null;
      secondaryPager = null;
    }
  }

  /**
   * Any current player is stopped first whenever there is an audio player.
   */
  private void startPlayers(AudioPlayer audioPlayer, AudioPlayer pendingPlayer)
  {
    boolean hasAudioPlayer = audioPlayer != null;
    boolean hasPendingPlayer = pendingPlayer != null;
    if (hasAudioPlayer)
    {
      Player player = getPlaybackController().getCurrentPlayer();
      if (player != null)
      {
        player.stop();
      }
    }
    // When not already PLAYING, only the pending player starts, and an update is scheduled for
    // 1000 ms later; the audio player itself is not started.
    if (hasAudioPlayer && hasPendingPlayer)
    {
      PlaybackState state = getPlaybackState();
      switch (state)
      {
        case PLAYING:
          break;
        default:
          pendingPlayer.start();
          schedulePlaybackUpdate(1000);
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
    // Reached only when there is an audio player and either no pending player or state PLAYING.
    audioPlayer.start();
  }

  private void addTab(SettingsTab settingsTab)
  {
    if (settingsTab != null)
    {
      TabLayout.Tab tab = tabLayout.newTab();
      // The tab is added even when it gets neither icon nor text.
      switch (settingsTab.getType())
      {
        case IMAGE:
          if (settingsTab.hasImage())
          {
            int size = dp(24);
            ImageFile image = settingsTab.getImages().getImage(size, size);
            // Falls back to the default image when none matches the 24 dp size.
            ImageFile imageFile = image == null ? settingsTab.getImages().getDefaultImage() : image;
            Bitmap bitmap = UiUtils.loadBitmap(getApp(), imageFile.getFilename());
            tab.setIcon(new BitmapDrawable(getResources(), bitmap));
          }
          break;
        case TEXT:
        {
          tab.setText(settingsTab.getText(getConfig().getLanguages().getCurrent()));
          break;
        }
        default:
          break;
      }
      tabLayout.addTab(tab);
    }
  }

  private AppCompatImageButton createImageButton(int iconId, int viewId, int alignment, int width, int height, int margin, int color)
  {
    FragmentActivity activity = getActivity();
    AppCompatImageButton button;
    if (activity != null)
    {
      button = new AppCompatImageButton(activity);
      configureButton(button, viewId, alignment, width, height, margin);
      setButtonIcon(button, iconId, color);
      styleButton(button);
      int horizontalPadding = dp(5);
      int verticalPadding = dp(8);
      button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
    else
    {
      button = null;
    }
    return button;
  }

  /**
   * Returns -1 when the reference has no book, the book is not in the current collection, or the
   * chapter is not found. It also makes the found book the navigator's current book.
   */
  private int getPageIndexForReference(int index)
  {
    BookCollection collection = getCurrentBookCollection();
    BookCollection mainCollection = getMainBookCollection();
    Reference reference = getNavigator().getReference(mainCollection, index);
    if (reference.hasBook())
    {
      Book book = collection.getBook(reference.getBook().getId());
      if (book != null)
      {
        getNavigator().setCurrentBook(collection, book);
        int chapterNumber;
        if (reference.hasChapter())
        {
          chapterNumber = reference.getChapter().getNumber();
        }
        else
        {
          // A missing chapter number is treated as 0, which selects the book's first chapter.
          chapterNumber = 0;
        }
        Chapter chapter;
        if (chapterNumber > 0)
        {
          chapter = book.getChapter(chapterNumber);
        }
        else
        {
          chapter = book.getFirstChapter();
        }
        if (chapter != null)
        {
          return getPageIndex(book, chapter);
        }
      }
    }
    return -1;
  }

  private boolean isCurrentBookValid()
  {
    Reference reference = getCurrentReference();
    return isReady() && Book.isValid(reference.getBook());
  }

  /**
   * The preference flag lets the wait be cancelled. The delayed task plays only if the flag is
   * still set, and clears it first so playback starts at most once per flag. The delay defaults to
   * 2000 ms.
   */
  private void waitForRepeatSelection()
  {
    Handler handler = new Handler(Looper.getMainLooper());
    getPreferences().putBoolean("repeat-selection-waiting", true);
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (AudioPlayerFragment.this.getPreferences().getBoolean("repeat-selection-waiting", false))
        {
          AudioPlayerFragment.this.getPreferences().putBoolean("repeat-selection-waiting", false);
          AudioPlayerFragment fragment = AudioPlayerFragment.this;
          AudioPlayerFragment.playRepeatSelection(fragment, AudioPlayerFragment.getRepeatSelection(fragment));
        }
      }
    }, getSettings().getInt("audio-repeat-selection-wait-time", 2000));
  }

  private void refreshCurrentChapter()
  {
    ChapterFragment fragment = getCurrentChapterFragment();
    if (fragment != null)
    {
      fragment.refresh();
    }
  }

  @SuppressLint("NewApi")
  private void addLanguageButton(LinearLayout layout, TextButton button, String styleName)
  {
    String theme = getConfig().getTheme();
    // The style's background-color must be a string Color.parseColor accepts, or parsing throws
    // IllegalArgumentException.
    String color = StringUtils.isNotEmpty(styleName) ? getConfig().getStyleProperty(styleName, "background-color", theme) : "#FFFFFF";
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(Color.parseColor(color));
    drawable.setCornerRadius(5.0F);
    // The stroke is white (-1) on the Dark theme and gray (-7829368) otherwise.
    drawable.setStroke(1, theme.equals("Dark") ? -1 : -7829368);
    UiUtils.setBackground(button, drawable);
    // The click listener reads this tag: a value above 0 highlights with that value, anything else
    // clears the highlight.
    button.setTag(Integer.valueOf(StringUtils.toInt(styleName)));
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
        // Views other than the three dividers are left to other handlers by returning false.
        if (view != AudioPlayerFragment.getFirstDivider(AudioPlayerFragment.this)
            && view != AudioPlayerFragment.getSecondDivider(AudioPlayerFragment.this)
            && view != AudioPlayerFragment.getThirdDivider(AudioPlayerFragment.this))
        {
          return false;
        }
        int action = event.getAction();
        // Actions 0, 1 and 2 are MotionEvent DOWN, UP and MOVE; other actions are consumed without
        // effect.
        if (action != 0)
        {
          if (action != 1)
          {
            if (action == 2)
            {
              if (AudioPlayerFragment.this.isVerticalLayout())
              {
                // Subtracting the offset keeps the divider at the same distance from the finger as
                // at touch-down.
                int position = (int) (event.getRawY() - AudioPlayerFragment.getDragOffset(AudioPlayerFragment.this));
                AudioPlayerFragment.dragDividerVertically(AudioPlayerFragment.this, position);
              }
              else
              {
                int position = (int) (event.getRawX() - AudioPlayerFragment.getDragOffset(AudioPlayerFragment.this));
                // In right-to-left layouts the position is mirrored: width 1000 and position 300
                // give 700.
                int adjustedPosition = AudioPlayerFragment.this.isRightToLeft()
                    ? AudioPlayerFragment.getPagerLayout(AudioPlayerFragment.this).getMeasuredWidth() - position
                    : position;
                AudioPlayerFragment.dragDividerHorizontally(AudioPlayerFragment.this, adjustedPosition);
              }
            }
          }
          else
          {
            // A short touch without movement counts as a tap on the divider
            if (AudioPlayerFragment.getTouchDownX(AudioPlayerFragment.this) < event.getX() + 3.0F
                && AudioPlayerFragment.getTouchDownX(AudioPlayerFragment.this) > event.getX() - 3.0F
                && AudioPlayerFragment.getTouchDownY(AudioPlayerFragment.this) < event.getY() + 3.0F
                && AudioPlayerFragment.getTouchDownY(AudioPlayerFragment.this) > event.getY() - 3.0F
                && SystemClock.elapsedRealtime() - AudioPlayerFragment.getTouchDownTime(AudioPlayerFragment.this) < 175L)
            {
              // With both panes shown, a tap hides one if allowed; with one hidden, it restores
              // the default divider position.
              if (!AudioPlayerFragment.isFirstPaneHidden(AudioPlayerFragment.this) && !AudioPlayerFragment.isSecondPaneHidden(AudioPlayerFragment.this))
              {
                if (AudioPlayerFragment.canHidePane(AudioPlayerFragment.this))
                {
                  AudioPlayerFragment.hidePane(AudioPlayerFragment.this);
                }
              }
              else
              {
                AudioPlayerFragment fragment = AudioPlayerFragment.this;
                AudioPlayerFragment.moveDividerTo(fragment, AudioPlayerFragment.getDefaultDividerPosition(fragment));
              }
            }
            // Runs on every release, tap or drag, and always ends dragging.
            view.performClick();
            AudioPlayerFragment.setDragging(AudioPlayerFragment.this, false);
          }
        }
        else
        {
          AudioPlayerFragment.setTouchDownTime(AudioPlayerFragment.this, SystemClock.elapsedRealtime());
          AudioPlayerFragment.setTouchDownX(AudioPlayerFragment.this, event.getX());
          AudioPlayerFragment.setTouchDownY(AudioPlayerFragment.this, event.getY());
          AudioPlayerFragment fragment;
          float rawPosition;
          int position;
          if (AudioPlayerFragment.this.isVerticalLayout())
          {
            fragment = AudioPlayerFragment.this;
            rawPosition = event.getRawY();
            position = AudioPlayerFragment.getDividerY(AudioPlayerFragment.this);
          }
          else
          {
            fragment = AudioPlayerFragment.this;
            rawPosition = event.getRawX();
            position = AudioPlayerFragment.getDividerX(AudioPlayerFragment.this);
          }
          // The offset is the finger's raw position minus the divider's own position at
          // touch-down.
          AudioPlayerFragment.setDragOffset(fragment, rawPosition - position);
          AudioPlayerFragment.setDragging(AudioPlayerFragment.this, true);
        }
        // Consuming the event, DOWN included, is what makes the divider receive the later MOVE and
        // UP events.
        return true;
      }
    };
  }

  private long getCurrentPosition()
  {
    // 0 when no player is current.
    return getPlaybackController().hasCurrentPlayer() ? getPlaybackController().getCurrentPlayer().getPosition() : 0L;
  }

  private boolean isLayoutRightToLeft()
  {
    // Value 1 means right-to-left; a missing preference reads as 0.
    return getPreferences().getInt("layout-direction", 0) == 1;
  }

  private void resetProgressState()
  {
    setProgressState(ProgressListener.DEFAULT);
  }

  private void trackAudioPlay(Player player)
  {
    AudioPlayer audioPlayer = player.getAudioPlayer();
    // Events are prepared only for the first play, and only with analytics enabled.
    if (getConfig().getAnalytics().isEnabled() && audioPlayer.isFirstPlay())
    {
      Library library = getLibrary();
      Book book = library.getCurrentBook();
      BookCollection collection = library.getBookCollection(book);
      AudioFile audioFile = player.getAudioFile();
      if (collection != null && audioFile != null)
      {
        String collectionId = collection.getId();
        Chapter chapter = getCurrentChapter();
        AudioSource source = getAudioSource(audioFile);
        String damId;
        if (source != null)
        {
          damId = source.getDamId();
        }
        else
        {
          damId = "";
        }
        // An empty or missing source id falls back to the audio file's name.
        if (StringUtils.isEmpty(damId))
        {
          damId = audioFile.getName();
        }
        // A remote source is reported as "server", anything else as "local".
        String access = isRemote(source) ? "server" : "local";
        String bookAbbrev;
        // Books without an abbreviation report their name instead.
        if (book.hasAbbreviation())
        {
          bookAbbrev = book.getAbbreviation();
        }
        else
        {
          bookAbbrev = book.getName();
        }
        AnalyticsEventAudioPlay play = new AnalyticsEventAudioPlay();
        play.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", collectionId)
            .withAttribute("bookId", book.getId()).withAttribute("bookAbbrev", bookAbbrev)
            .withAttribute("chapter", chapter.getNumberString());
        // The duration event carries the same attributes as the play event except access.
        AnalyticsEventAudioDuration duration = new AnalyticsEventAudioDuration();
        duration.withAttribute("damId", damId).withAttribute("bookCol", collectionId).withAttribute("bookId", book.getId())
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
        int intValue = (Integer) ((TextView) view).getTag();
        if (intValue > 0)
        {
          AudioPlayerFragment.getSelectedTextListener(AudioPlayerFragment.this).onHighlight(intValue);
        }
        else
        {
          AudioPlayerFragment.getSelectedTextListener(AudioPlayerFragment.this).onClearHighlight();
        }
        AudioPlayerFragment.this.closeTextSelection();
      }
    });
  }

  private PlayButton createPlayButton(int viewId, int alignment)
  {
    // Returns null when the fragment has no activity.
    FragmentActivity activity = getActivity();
    PlayButton button;
    if (activity != null)
    {
      button = new PlayButton(activity);
      button.setButtonStyle(ButtonStyle.fromString(getSettings().getString("audio-play-button-style", ButtonStyle.ARROW.getName())));
      button.setButtonSize(getPlayButtonSize());
      int horizontalPadding = dp(4);
      int verticalPadding = dp(2);
      int buttonSizeInPixels = button.getButtonSizeInPixels();
      configureButton(button, viewId, alignment, buttonSizeInPixels + verticalPadding * 2, buttonSizeInPixels + horizontalPadding * 2, 0);
      // -7829368 is Color.GRAY.
      button.setIconColor(-7829368);
      styleButton(button);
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
    // Any index above 0 selects the second pane; 0 or below selects the first.
    return paneIndex > 0 ? getSecondChapterFragment() : getFirstChapterFragment();
  }

  private boolean isAudioBarVisible()
  {
    return audioBarVisible;
  }

  private void clearBars()
  {
    barLayout = null;
    mainBar = null;
    textSelectBar = null;
    progressLineView = null;
  }

  private void expandSecondaryPager()
  {
    // Weight 1 lets the secondary pager take its share of the free space; the panes are refreshed
    // to match.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
    layoutParams.weight = 1.0F;
    secondaryPager.setLayoutParams(layoutParams);
    refreshPanes();
  }

  private void clearCurrentSelection()
  {
    ChapterFragment fragment = getCurrentChapterFragment();
    if (fragment != null)
    {
      fragment.clearSelection();
    }
  }
}

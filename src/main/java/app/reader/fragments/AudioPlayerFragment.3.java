package app.reader.fragments;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

import audio.DataSource;
import audio.Player;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.AudioTrack;
import app.bible.Bible;
import bible.Book;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.caption.BookOptions;
import controls.ControlBar;
import controls.RepeatButton;
import drawer.DrawerCallback;
import drawer.DrawerState;
import app.drawer.SettingsStore;
import media.AudioPlayer;
import media.PlaybackState;
import pager.LayoutHelper;
import app.songs.PageAdapter;
import prefs.RepeatMode;
import app.reader.ColorIds;
import app.search.ScoredMatch;
import app.search.SortedNameList;
import segments.SegmentPlayer;
import segments.SegmentSpec;
import strings.StringUtils;
import styles.Style;
import styles.StyleList;
import ui.Action;
import ui.PlayButton;
import util.FileUtils;
import util.UnitUtils;

public class AudioPlayerFragment extends BaseAudioFragment
    implements CustomViewPager.a_2,
    AudioManager.OnAudioFocusChangeListener {
    private FrameLayout bottomContainer;
    private LinearLayout headerLayout;
    private TextView titleText;
    private PlayButton playButton;
    private AppCompatImageButton playButton2;
    private AppCompatImageButton moreButton;
    private String savedReference;
    private AppCompatImageButton nextButton;
    private SortedNameList audioHelper;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton audioSettingsButton;
    private RepeatButton audioPlayer;
    private AppCompatImageButton previousButton;
    private AppCompatImageButton nextButton3;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton highlightsButton;
    private AppCompatImageButton fastForwardButton;
    private AppCompatImageButton bookmarkButton2;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton collapseButton;
    private AppCompatImageButton loopButton;
    private TextView durationText;
    private TabLayout tabLayout;
    private SeekBar seekBar;
    private ControlBar chapterSelectBar;
    private View mainView;
    private View dividerView;
    private CustomViewPager leftPager;
    private CustomViewPager secondaryPager;
    private PageAdapter leftAdapter;
    private PageAdapter altAdapter;
    private LinearLayout pagerLayout;
    private int touchCount;
    private long lastTouchTime;
    private float lastTouchX;
    private LinearLayout audioControlsLayout;
    private float lastTouchY;
    private int pendingIndex = -1;
    private boolean initialLoad = true;
    private AudioItem currentSection = null;
    private String pendingAudioRef = null;
    /**
     * Runnables are posted to the main looper, so the delayed page-change and advance callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScoredMatch currentMatch = null;

    private void addTextSelectButtons(Bible library) {
        chapterSelectBar = createTextSelectBar("ui.bar.text-select");
        addBarToLayout(chapterSelectBar, isTextSelectEnabled());

        List<ImageButton> buttons = new ArrayList<ImageButton>();
        LinearLayout actionLayout = chapterSelectBar.getButtonLayout();
        String rawTextSelectColor = getAudioLibrary().getStyleProperty("ui.bar.text-select.icon", "color");
        int textSelectColor = UnitUtils.parseColor(rawTextSelectColor, Color.GRAY);

        BookOptions captions = library.getTables();
        // The repeat-selection button is created only inside this block, so it never appears
        // without the play-selection button.
        if (hasFeature("text-select-play-audio")) {
            collapseButton = createToolbarButton(ColorIds.ic_play_selection, 1, 1, 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(collapseButton);
            collapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPaneSwitched(AudioPlayerFragment.this);
                }
            });
            if (hasFeature("audio-repeat-selection-button")) {
                loopButton = createToolbarButton(ColorIds.ic_repeat_selection, 1, 1, 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
                buttons.add(loopButton);
                loopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getAudioLibrary().setRepeatMode(RepeatMode.REPEAT_SELECTION);
                        onDocumentChanged(AudioPlayerFragment.this, null);
                    }
                });
            }
        }

        // The text-on-image button needs both the feature and the caption flag. The copy and share
        // buttons below depend only on caption flags.
        if (hasFeature("text-on-image") && captions.getBoolean("bc-allow-text-on-image")) {
            bookmarkButton2 = createToolbarButton(ColorIds.ic_text_on_image, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(bookmarkButton2);
            bookmarkButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshPanels(AudioPlayerFragment.this);
                }
            });
        }
        if (hasFeature("annotation-highlights")) {
            highlightsButton = createToolbarButton(ColorIds.ic_highlight, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(highlightsButton);
            highlightsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runHighlightAction(AudioPlayerFragment.this);
                }
            });
        }
        if (hasFeature("annotation-notes")) {
            fastForwardButton = createToolbarButton(ColorIds.ic_note, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(fastForwardButton);
            fastForwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetHeader(AudioPlayerFragment.this);
                }
            });
        }
        if (hasFeature("annotation-bookmarks")) {
            bookmarkButton = createToolbarButton(ColorIds.ic_bookmark, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(bookmarkButton);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPlayerState(AudioPlayerFragment.this);
                }
            });
        }
        if (captions.getBoolean("bc-allow-copy-text")) {
            closeButton = createToolbarButton(ColorIds.ic_copy, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advanceTrack(AudioPlayerFragment.this);
                }
            });
        }
        if (captions.getBoolean("bc-allow-share-text")) {
            shareButton = createToolbarButton(ColorIds.ic_share, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, textSelectColor);
            buttons.add(shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    triggerShareMenu(AudioPlayerFragment.this);
                }
            });
        }

        // Buttons are added after all checks, in the order they were created, and none are added
        // when no feature is enabled.
        for (ImageButton button : buttons) {
            actionLayout.addView(button);
        }
    }

    private ChapterFragment getLeftPageHolder() {
        return leftAdapter != null ? leftAdapter.getCurrentFragment() : null;
    }

    /**
     * The panel is looked up when the runnable fires, 100 ms later, so it acts on whichever
     * default panel is current then, or does nothing if there is none.
     */
    private void refreshLeftPageDelayed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment holder = getDefaultPanel(AudioPlayerFragment.this);
                if (holder != null) {
                    holder.startImageAnimation();
                }
            }
        }, 100);
    }

    /**
     * The order matters here. The tab is set first, then selection and playback are cleared, and
     * the new position is added to history before the adapters reload their pages.
     */
    private void updateAfterTabChange(int tab) {
        getLibrary().setCurrentTab(0, tab);
        Log.d("BookFragment", "updateAfterTabChange " + tab);
        clearSelection();
        stopAndReset();
        Locator position = currentPosition();
        getHistory().add(position);
        applyAudioState(PlaybackState.PAUSED);
        getLibrary().updateSelection();
        if (leftAdapter != null) {
            leftAdapter.refresh();
        }
        if (altAdapter != null) {
            altAdapter.refresh();
        }
    }

    static AppCompatImageButton audioSettingsButtonOf(AudioPlayerFragment fragment) {
        return fragment.audioSettingsButton;
    }

    static ChapterFragment rightPageHolderOf(AudioPlayerFragment fragment) {
        return fragment.getRightPageHolder();
    }

    private void attachLeftPagerListener() {
        leftPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // Syncing waits for the scroll to settle to idle and is skipped when there is no
                // second pager.
                if (getRightPager(AudioPlayerFragment.this) != null && i == ViewPager.SCROLL_STATE_IDLE) {
                    selectTrackPage(AudioPlayerFragment.this, false);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                getPrimaryPanel(AudioPlayerFragment.this).setActive(false);
            }

            @Override
            public void onPageSelected(int position) {
                refreshAudioLayout(AudioPlayerFragment.this);
                Log.d("BookFragment", "onPageSelected " + position);
                // The book is captured before the listener runs and compared by reference
                // afterwards. The seek state is reset only when page selection moved to another
                // book.
                Book current = getLibrary().getCurrentBook();
                // While seeking is suppressed, the page change is not forwarded, but the last page
                // index is still recorded.
                if (!isSuppressSeek(AudioPlayerFragment.this)) {
                    getPageChangeListener(AudioPlayerFragment.this).onPageSelected(position);
                }
                setLastPageIndex(AudioPlayerFragment.this, position);
                Book book2 = getLibrary().getCurrentBook();
                if (current != book2) {
                    resetSeekState(AudioPlayerFragment.this);
                }
            }
        });
    }

    /**
     * Returns null when the resource fails to load, after releasing the player, so callers must
     * allow for a null player.
     */
    private AudioPlayer createAudioPlayer(long length) {
        AudioPlayer player = new AudioPlayer(getContext());
        int icon = selectIconForDuration(length);
        boolean result = player.loadResource(getActivity(), icon);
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
        return getAudioLibrary().isAutoPlayEnabled();
    }

    private void refreshButtonTints() {
        int iconColor = getAudioIconColor();
        playButton.setIconColor(iconColor);
        setButtonIcon(playButton2, getPrevIconId(), iconColor);
        setButtonIcon(nextButton2, getPlayIconId(), iconColor);
        setButtonIcon(nextButton, getNextIconId(), iconColor);
        setButtonIcon(moreButton, getMoreIconId(), iconColor);
        setButtonIcon(previousButton, ColorIds.ic_previous, iconColor);
        setButtonIcon(nextButton3, ColorIds.ic_next, iconColor);
        // The settings and repeat buttons may not have been created, so they are tinted only when
        // present.
        if (audioSettingsButton != null) {
            setButtonIcon(audioSettingsButton, getPlayIconRes(), iconColor);
        }
        if (audioPlayer != null) {
            audioPlayer.setIconColor(iconColor);
        }
    }

    static PlayButton playButtonOf(AudioPlayerFragment fragment) {
        return fragment.playButton;
    }

    static int pagerWidthOf(AudioPlayerFragment fragment) {
        return fragment.getPagerWidth();
    }

    private void attachRightPagerListener() {
        secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                if (getLeftPager(AudioPlayerFragment.this) != null && i == ViewPager.SCROLL_STATE_IDLE) {
                    syncPagerSelection(AudioPlayerFragment.this);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                getSecondaryPanel(AudioPlayerFragment.this).setActive(false);
            }

            @Override
            public void onPageSelected(int i) {
                refreshAudioLayout(AudioPlayerFragment.this);
            }
        });
    }

    private void addDurationText(FrameLayout layout) {
        durationText = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Side margins of a tenth of the screen width
        double width = getScreenWidth();
        // On a 1080-pixel-wide screen this gives 108 pixels on each side, and the bottom margin of
        // 100 lifts the text off the bottom edge.
        int margin = (int) (width * 0.1);
        params.setMargins(margin, 0, margin, 100);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        durationText.setLayoutParams(params);
        durationText.setGravity(Gravity.CENTER);
        durationText.setPadding(20, 6, 20, 6);
        SettingsStore.INSTANCE.applyStyle(getLibrary(), durationText, "ui.selector.book", getActivity());
        durationText.setText("");
        // The text starts empty and invisible, so it takes its space in the frame without showing
        // until it is filled.
        durationText.setVisibility(View.INVISIBLE);
        layout.addView(durationText);
    }

    /**
     * The term's own phrase decides hasPhrase, but the current section's text replaces the phrase
     * that is resolved. Quoted literals are stripped and returned as they are.
     */
    private String resolveSelectedText(Term term, Audio audio) {
        AudioTrack collection = audio.getTrack();
        String phrase = term.getPhrase();
        boolean hasPhrase = StringUtils.isNotEmpty(phrase);
        if (currentSection != null) {
            phrase = currentSection.getText();
        }
        if (StringUtils.isLiteral(phrase)) {
            phrase = StringUtils.stripLiteral(phrase);
        } else if (hasPhrase) {
            // Follow the references until a literal text is reached
            while (StringUtils.isNotEmpty(phrase) && !StringUtils.isLiteral(phrase)) {
                // An unknown reference becomes the empty string, which ends the loop and makes the
                // result empty.
                AudioItem audioFile = collection.findItem(phrase);
                phrase = (audioFile != null) ? audioFile.getText() : "";
                if (StringUtils.isLiteral(phrase)) {
                    phrase = StringUtils.stripLiteral(phrase);
                }
            }
        }
        return phrase;
    }

    private boolean isAudioActive() {
        AudioPlayer player = getPlaybackCallbacks();
        return player != null && DataSource.isPlaying(player);
    }

    /**
     * Like the left refresh, this resolves the default panel only when the delay has passed and
     * skips a null panel.
     */
    private void refreshRightPageDelayed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment panel = getDefaultPanel(AudioPlayerFragment.this);
                if (panel != null) {
                    panel.releaseTopImage();
                }
            }
        }, 100);
    }

    private void applyBarBackground() {
        if (hasControlsLayout()) {
            if (isCurrentBookAvailable()) {
                // An alpha of 60 out of 255 gives black at about 24% opacity over the book
                // content.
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
                String colorInput = getAudioLibrary().getStyleProperty("ui.bar.audio", "background-color");
                if (StringUtils.isNotEmpty(colorInput)) {
                    // This assumes a "#RRGGBB" value and turns it into "#FFRRGGBB", fully opaque.
                    // For example, "#336699" becomes "#FF336699".
                    String normalized = colorInput.replace("#", "#" + "FF");
                    audioControlsLayout.setBackgroundColor(Color.parseColor(normalized));
                }
            }
            refreshButtonTints();
        }
    }

    static float lastTouchXOf(AudioPlayerFragment fragment) {
        return fragment.lastTouchX;
    }

    static int paneSizeOf(AudioPlayerFragment fragment) {
        return fragment.getPaneSize();
    }

    // Adds a filler player for the time left until the audio's end position
    private void scheduleSegmentPlayer(Audio nextAudio, AudioPlayer currentSelection) {
        if (nextAudio != null && !nextAudio.isContinuous()) {
            long playbackPosition = currentSelection.getPosition();
            long duration = nextAudio.getEndPosition() - playbackPosition;
            if (duration > 0) {
                AudioPlayer nextClip = createAudioPlayer(duration);
                Player nextSession = createSessionFor(nextClip);
                nextSession.setDuration(duration);
                nextSession.setFiller(true);
            }
        }
    }

    /**
     * The bar is a vertical stack of a 4 dp colour strip above a row of toolbar height. The row's
     * background falls back to white when the style has no colour.
     */
    private ControlBar createTextSelectBar(String header) {
        int barHeight = toolbarHeight();
        int padding = dp(8);
        int verticalPadding = dp(4);

        LinearLayout barLayout = new LinearLayout(getActivity());
        barLayout.setOrientation(LinearLayout.VERTICAL);

        View indicatorView = new View(getActivity());
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4));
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

        int colorInt = UnitUtils.parseColor(getAudioLibrary().getStyleProperty(header, "background-color"), Color.WHITE);
        buttonLayout.setBackgroundColor(colorInt);
        return new ControlBar(barLayout, indicatorView, buttonLayout, header);
    }

    /**
     * Mode 1 builds the file name from the link target, mode 2 uses a fixed
     * output file in the audio folder; any other mode gives an empty name.
     */
    @NonNull
    private String getAudioFileName(LinkTarget term, int w) {
        String audioFilename = "";
        switch (w) {
            case 1 -> audioFilename = buildUniqueFileName(term, "mp3");
            case 2 -> audioFilename = FileUtils.combine(getPlaybackHost().getStorage().getFolder(getPlaybackHost(), "audio"), "output.mp3");
        }
        return audioFilename;
    }

    private boolean hasAudioForCurrentPage() {
        Term position = currentChapter();
        Book document = currentDocument();
        return getLibrary().hasAudio(document, position);
    }

    /**
     * A null player is ignored, which lets a failed createAudioPlayer result be passed in
     * directly.
     */
    private void setPlayerListener(AudioPlayer player) {
        if (player != null) {
            player.setCompletionCallback(createFinishListener());
        }
    }

    static float lastTouchYOf(AudioPlayerFragment fragment) {
        return fragment.lastTouchY;
    }

    static void runHighlightAction(AudioPlayerFragment fragment) {
        fragment.ensureControls();
    }

    private void playSegmentAudio(Book book, Term term, Audio audio) {
        SegmentSpec config = new SegmentSpec();
        config.setPhraseEndChars(getSettings().getValue("audio-phrase-end-chars"));
        config.setBook(book);
        config.setLibrary(getLibrary());
        config.setWordLevel(true);
        config.setTimings(audio.getTrack().getTimings());
        SegmentPlayer player = new SegmentPlayer(config, getAudioLibrary().getPhraseOptions());
        player.apply(book, term);
    }

    private void buildBottomBar() {
        LinearLayout layout = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(layoutParams);
        layout.setPadding(2, 8, 2, 8);
        bottomContainer.addView(layout);
        // headerLayout is set here and is later tinted by applyBarBackground; until this runs it
        // stays null there.
        headerLayout = layout;

        // The back button is created only when the library enables it, so the title is the first
        // child otherwise.
        if (getLibrary().isBackButtonEnabled()) {
            ImageButton button = createToolbarButton(ColorIds.ic_back, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Color.GRAY);
            button.setPadding(30, 6, 0, 6);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAudioSession(AudioPlayerFragment.this).goBack();
                }
            });
        }
        titleText = new TextView(getActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(textParams);
        titleText.setPadding(30, 6, 20, 6);
        SettingsStore.INSTANCE.applyStyle(getLibrary(), titleText, "ui.selector.book", getActivity());
        titleText.setVisibility(View.VISIBLE);
        updateTitleText();
        layout.addView(titleText);
    }

    // Styles whose selector extends "div.hlp"
    private StyleList collectHelpStyles() {
        StyleList styles = new StyleList();
        for (Style style : getAudioLibrary().getStyles()) {
            if (style.getSelector().startsWith("div.hlp") && !style.getSelector().equals("div.hlp")) {
                styles.add(style);
            }
        }
        return styles;
    }

    /**
     * This always returns false, so media is never treated as disabled.
     */
    private boolean isMediaDisabled() {
        return false;
    }

    private void playPage(AudioPlayer player, Book document, int position) {
        // The playing state is captured before anything is released, so it still reflects the
        // state from before this call and decides whether reading restarts 2000 ms later.
        boolean isPlaying = getPlaybackState() == PlaybackState.PLAYING;
        releaseScreenAndAudio();
        if (DataSource.isPlaying(player)) {
            player.pause();
        }
        Term book = document.getTerm(position);
        // A missing term skips everything below, including marking the page current and moving the
        // pager.
        if (book != null) {
            Audio audioData = book.getAudio();
            if (audioData != null) {
                switch (audioData.getPlayMode()) {
                    // The current audio is deliberately left running here, while every other mode
                    // except PLAY_FILE only releases audio.
                    case CONTINUE_FROM_PREVIOUS -> {
                        // Continue the audio from previous track
                    }
                    case PLAY_FILE -> {
                        // Play the audio for the track
                        releaseAudio();
                        playSection(book, null);
                    }
                    default -> releaseAudio();
                }
            } else {
                releaseAudio();
            }
            markPageCurrent(book);
            updatePagerPosition(true);
            if (isPlaying) {
                scheduleAdvance(2000);
            }
        }
    }

    /**
     * Ignores a null player in the same way as setPlayerListener.
     */
    private void attachDrawerCallback(AudioPlayer player) {
        if (player != null) {
            DrawerState state = getPlaybackHost().getDrawerState();
            player.setStateCallback(new DrawerCallback(state));
        }
    }

    static long lastTouchTimeOf(AudioPlayerFragment fragment) {
        return fragment.lastTouchTime;
    }

    static boolean autoAdvanceEnabledOf(AudioPlayerFragment fragment) {
        return fragment.canAutoAdvance();
    }

    /**
     * In overlay mode the bar sits at the bottom of the frame container over the content;
     * otherwise it is appended to the panel layout.
     */
    private void addBarToLayout(ControlBar bar, boolean showBottomBar) {
        LinearLayout barLayout = bar.getRootLayout();

        if (showBottomBar) {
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayerFragment.this.onPageChangedInternal();
            }
        }, delay);
    }

    private int getPlayIconRes() {
        return LayoutHelper.getLayoutDirection(getLibrary()) == 1 ? ColorIds.ic_audio_settings_alt : ColorIds.ic_audio_settings;
    }

    private boolean isTextSelectEnabled() {
        return getAudioLibrary().getLayoutConfig().getTextSelectBar().isOverlay();
    }

    /**
     * Because an EnumSet drops duplicates, a default mode equal to REPEAT_PAGE or
     * REPEAT_OFF_STOP_AT_END_OF_PAGE adds nothing. The button is shown only when more than one
     * distinct mode is offered.
     */
    private void updateRepeatButton() {
        boolean hasAudio = isRepeatModeOn();
        int visible = 0;
        EnumSet<RepeatMode> modes;
        if (hasAudio) {
            modes = EnumSet.noneOf(RepeatMode.class);
            Locator position = currentPosition();
            Book book = position.getBook();
            Term term = position.getTerm();
            modes.add(getLibrary().getDefaultRepeatMode(book, term));
            modes.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            modes.add(RepeatMode.REPEAT_PAGE);
            // Repeating a selection is offered only for terms that have both phrases and timing.
            if (term != null &&
                term.hasPhrases() &&
                term.hasTiming()) {
                modes.add(RepeatMode.REPEAT_SELECTION);
            }
            visible = (modes.size() > 1) ? 1 : 0;
            if (audioPlayer != null) {
                audioPlayer.setRepeatMode(getRepeatMode());
                audioPlayer.setAvailableRepeatModes(modes);
            }
        } else {
            visible = 0;
        }
        if (audioPlayer != null) {
            audioPlayer.setVisibility(visible == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    static int touchCountOf(AudioPlayerFragment fragment) {
        return fragment.touchCount;
    }

    static boolean mediaDisabledOf(AudioPlayerFragment fragment) {
        return fragment.isMediaDisabled();
    }

    /**
     * Gapless chaining is attempted only when the current player is already prepared. Any failure
     * is logged and swallowed, so playback continues unchained, and setChained is reached only if
     * setNextMediaPlayer succeeded.
     */
    private void setNextPlayer(DataSource session, Player player) {
        Player current = session.getCurrent();
        if (current != null) {
            try {
                if (current.getAudioPlayer().isPrepared()) {
                    current.getAudioPlayer().getMediaPlayer().setNextMediaPlayer(player.getAudioPlayer().getMediaPlayer());
                    current.setChained(true);
                }
            } catch (Exception e) {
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
        // In split screen the secondary pager's width is measured, otherwise the left pager's.
        // Before layout, the measured width is 0.
        return (isSplitScreen() ? secondaryPager : leftPager).getMeasuredWidth();
    }

    private boolean isPagerCollapsed() {
        // && binds tighter than ||, so each split direction checks its own dimension, and anything
        // under 30 pixels counts as collapsed.
        return isVerticalSplit() && secondaryPager.getMeasuredHeight() < 30 || isHorizontalSplit() && secondaryPager.getMeasuredWidth() < 30;
    }

    private void setLeftPageActive(boolean active) {
        ChapterFragment holder = getLeftPageHolder();
        if (holder != null) {
            holder.setAudioActive(active);
        }
    }

    /**
     * The list is rebuilt only when the selected text is not in it yet, so a new list holds just
     * that one entry, and an existing list that already contains the text is kept as it is.
     */
    private void updateSelectionHighlight() {
        if (getRepeatMode() == RepeatMode.REPEAT_SELECTION) {
            Locator pos = currentPosition();
            Audio audio = resolveTrack(pos);
            String selected = resolveSelectedText(pos.getTerm(), audio);
            // Start a new list when the selected text is not in it yet
            if (audioHelper == null || !audioHelper.contains(selected)) {
                audioHelper = new SortedNameList();
                audioHelper.add(selected);
            }
        }
    }

    static ScoredMatch currentMatchOf(AudioPlayerFragment fragment) {
        return fragment.currentMatch;
    }

    static boolean pagerCollapsedOf(AudioPlayerFragment fragment) {
        return fragment.isPagerCollapsed();
    }

    // Moves on to the next queued player, or handles the end of the page by the repeat mode
    private void advanceAudio() {
        DataSource session = getPlaybackController();
        Player finishedPlayer = session.getCurrent();
        if (finishedPlayer != null) {
            session.setOffset(session.getOffset() + finishedPlayer.getDuration());
        }
        // After moveNext, hasCurrent is the only test for whether the queue still holds a player;
        // every branch below depends on it.
        session.moveNext();
        if (session.hasCurrent()) {
            session.seekTo(session.getOffset());
            Player player = session.getCurrent();
            // A loaded player starts at once. An unloaded one is prepared first, but only when it
            // follows a player that is not standalone; otherwise ensureAudioReady handles it.
            if (player.isLoaded()) {
                playSilentAudio(player);
            } else if (finishedPlayer != null && !finishedPlayer.isStandalone()) {
                prepareAudioThen(player, new Action() {
                    @Override
                    public void invoke() {
                        // This re-reads the session's current player when preparation completes
                        // rather than using the captured one, and starts it only if it reports
                        // ready.
                        Player nextTrack = AudioPlayerFragment.this.getPlaybackController().getCurrent();
                        if (nextTrack.isReady()) {
                            AudioPlayerFragment.this.startSegment(nextTrack);
                        }
                        scheduleAudioAction(AudioPlayerFragment.this, null);
                    }
                });
            } else {
                ensureAudioReady(null);
            }
        } else if (hasAudioForCurrentPage() && isAudioActive()) {
            startCountdownTimer(2000);
        } else {
            // The repeat mode is read before releaseScreenAndAudio so the release cannot affect
            // which branch runs.
            final RepeatMode repeatMode = getRepeatMode();
            releaseScreenAndAudio();
            clearHintText();
            boolean retriggered = false;
            switch (repeatMode) {
                case REPEAT_PAGE -> {
                    releaseAudio();
                    setLeftPageActive(false);
                    showAndInitializePlayer(true);
                }
                case REPEAT_SELECTION -> scheduleRepeatSelection();
                // The next page or book is opened only in these two cases, and retriggered records
                // that playback carries on. Every other path, including REPEAT_SELECTION, ends in
                // the PAUSED state below.
                case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE -> {
                    if (hasAudioForCurrentPage()) {
                        releaseAudio();
                        if (isReversedLayout() && hasFeature("audio-goto-next-book")) {
                            openNextBook(true);
                            retriggered = true;
                        }
                    } else if (getLibrary().canGoToNextPage(currentDocument())) {
                        openPreviousBook(true, true);
                        retriggered = true;
                    }
                }
            }
            if (!retriggered) {
                applyAudioState(PlaybackState.PAUSED);
            }
        }
    }
}

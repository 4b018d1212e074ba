package app.reader.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;

import org.sil.app.android.common.components.CustomViewPager;

import activities.BaseActivity;
import app.songs.PageAdapter;
import audio.AudioPlayer;
import audio.AudioRequest;
import audio.PlaybackState;
import controls.FileEventListener;
import controls.PlayButton;
import controls.ProgressListener;
import controls.Transition;
import app.render.LayoutMode;
import language.Language;
import menus.MenuItems;
import app.bible.Audio;
import model.AudioContinuation;
import app.bible.AudioItem;
import model.AudioTimings;
import model.Book;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import modes.RepeatMode;
import panels.PageHolder;
import panels.RepeatModeSource;
import playback.PlayRequest;
import playback.Player;
import app.reader.ColorIds;
import app.search.ScoredMatch;
import app.search.SortedNameList;
import app.caption.BookOptions;
import settings.TransitionType;
import share.ShareHandler;
import text.StringUtils;
import util.UnitUtils;

public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.LayoutListener, AudioManager.OnAudioFocusChangeListener {

    private FrameLayout bottomContainer;
    private LinearLayout headerLayout;
    private View separatorHandle;
    private TextView titleText;
    private View middleSeparator;
    private PlayButton playButton;
    private View endHandle;
    private AppCompatImageButton playButton2;
    private AppCompatImageButton moreButton;
    private AppCompatImageButton nextButton;
    private SortedNameList audioHelper;
    private AppCompatImageButton nextButton2;
    private RepeatModeSource audioPlayer;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton collapseButton;
    private AppCompatImageButton menuButton;
    private TextView audioHintView;
    private TextView audioHiddenText;
    private SeekBar seekBar;
    private TextView positionText;
    private View bottomBorderView;
    private Book currentBook;
    private View rootView;
    private View coverView;
    private Transition pageTransformer;
    private CustomViewPager leftPager;
    private CustomViewPager secondaryPager;
    private PageAdapter leftAdapter;
    private PageAdapter altAdapter;
    private float dragStartPosition;
    private ProgressListener actionCallbacks;
    private LinearLayout audioControlsLayout;

    private int lastRequestedPageIndex = -1;

    private AudioItem currentSection = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;

    private boolean audioStarted = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int currentPage = 0;
    private boolean controlsHidden = false;

    private ScoredMatch pendingTrack = null;
    private ScoredMatch pendingAltTrack = null;

    private boolean configuringLayout = false;

    private void reloadAudioForCurrentPage() {
        Locator locator = currentPosition();
        Term term = locator.getTerm();
        Audio pageAudio = findAudioFor(locator);
        if (pageAudio != null) {
            AudioTimings timings = pageAudio.getTimings();
            // Playback is stopped before switching sections, and it is resumed afterwards only if
            // it was running and a new playback exists.
            boolean wasPlaying = isPlaying2();
            if (wasPlaying) {
                onFocusLost();
            }
            String selectedText = resolveSelectedText(term, pageAudio);
            AudioItem item;
            if (pageAudio.hasTimings()) {
                // With no current section, playback starts at the first timing. Otherwise the
                // selected text is mapped to its timing id.
                if (currentSection == null) {
                    item = timings.getFirst();
                } else {
                    item = timings.getItem(term.findTimingId(selectedText, getConfig().getTimingSettings()));
                }
            } else {
                item = null;
            }
            clearCurrentSections();
            // A page with no timed item falls back to the first timed section of the previous
            // book. If that book is missing, invalid or has no timings, nothing is played.
            if (item == null) {
                currentSection = null;
                Locator previous = openPreviousBook(false, false);
                if (previous != null && previous.isValid()) {
                    Audio previousAudio = findAudioFor(previous);
                    if (previousAudio != null && previousAudio.hasTimings()) {
                        item = previousAudio.getTimings().getFirst();
                        playSection(getPlaybackSettings(), item);
                    }
                }
            } else {
                playSection(getPlaybackSettings(), item);
            }
            if (wasPlaying && hasActivePlayback()) {
                resumePlayback2();
            } else {
                refreshAudioState();
            }
        }
    }

    private void showShareMenu() {
        BookOptions options = getCurrentPlayer().getFeatures();
        Term term = currentWindowPosition().getTerm();
        // A term with audio gets the share menu. Ids 100, 101 and 102 mark the text, audio and
        // video entries. If none of the three features is on, the menu is shown with no entries.
        if (term != null && term.hasAudio()) {
            MenuItems items = new MenuItems();
            if (options.isEnabled("bc-allow-share-text")) {
                Language lang = getApp().getInterface().getLanguage();
                // Right-to-left interface languages use the alternate share-text icon.
                items.add(100, lang != null && lang.getTextDirection().isRightToLeft() ? ColorIds.shareTextAlt : ColorIds.shareText, getLocalizedString("Share_Text"));
            }
            if (options.isEnabled("bc-allow-share-audio")) {
                items.add(101, ColorIds.shareAudio, getLocalizedString("Share_Audio"));
            }
            if (options.isEnabled("bc-allow-share-video")) {
                items.add(102, ColorIds.shareVideo, getLocalizedString("Share_Video"));
            }
            ShareHandler shareHandler = new ShareHandler((BaseActivity) getActivity(), getApp());
            shareHandler.setBook(getSelectedBook());
            shareHandler.setChapter(getSelectedChapter());
            shareHandler.showMenu(items, 0, findPanelLayout());
        } else if (options.isEnabled("bc-allow-share-text")) {
            ChapterFragment fragment = getCurrentPanel();
            if (fragment != null) {
                fragment.shareText();
            }
        }
    }

    private void refreshPageAt(int position) {
        // Out-of-range positions are ignored. instantiateItem returns the adapter's fragment for
        // the position, and only a resumed fragment has its content refreshed.
        if (position >= 0 && position < leftAdapter.getCount()) {
            ChapterFragment fragment = (ChapterFragment) leftAdapter.instantiateItem(leftPager, position);
            if (fragment.isResumed()) {
                fragment.refreshContent();
            }
        }
    }

    /**
     * These static members let other code reach this fragment's private state and methods.
     */
    static void setPendingTrack(AudioPlayerFragment fragment, ScoredMatch match) {
        fragment.pendingTrack = match;
    }

    static boolean applyContentWidth(AudioPlayerFragment fragment, int width) {
        return fragment.resizeContentWidth(width);
    }

    private void prepareLinkAudio(LinkTarget target, int index) {
        FileEventListener listener = new FileEventListener() {
            @Override
            public void onFileFound(AudioRequest request) {
                String path = request.getFile().getPath();
                AudioPlayerFragment.updateTextTabFor(AudioPlayerFragment.this, target, path, index);
            }

            @Override
            public void onFileMissing(AudioRequest request) {
                onDownload(request);
            }

            @Override
            public void onDownload(AudioRequest request) {
                AudioPlayerFragment.this.dismissProgress();
                AudioPlayerFragment.this.attachPlayer((PlayRequest) request);
            }

            @Override
            public void onFailure(AudioRequest request) {
                AudioPlayerFragment.this.dismissProgress();
                AudioPlayerFragment.this.showFileNotFound(request.getFile().getName());
            }
        };
        prepareAudioFile(currentPosition().getTerm().getAudio(), listener);
    }

    private boolean isAudioSpeedEnabled() {
        return isFeatureEnabled("settings-audio-speed") && AudioPlayer.isSpeedSupported();
    }

    static void setPendingAltTrack(AudioPlayerFragment fragment, ScoredMatch match) {
        fragment.pendingAltTrack = match;
    }

    static void openShareMenu(AudioPlayerFragment fragment) {
        fragment.showShareMenu();
    }

    private void clearAudioHiddenText() {
        TextView view = audioHiddenText;
        if (view != null) {
            view.setText("");
            audioHiddenText.setVisibility(View.INVISIBLE);
        }
    }

    private int getAudioIconColor() {
        // The icon is white while the current book is available. Otherwise it uses the styled
        // colour, falling back to gray.
        return isCurrentBookAvailable() ? Color.WHITE : UnitUtils.parseColor(getConfig().getStylePropertyValue("ui.bar.audio.icon", "color"), Color.GRAY);
    }

    private boolean hasControlsLayout() {
        return audioControlsLayout != null;
    }

    private void preloadAdjacentPages(CustomViewPager pager, int height) {
        if (pager == null)
            return;
        var adapter = (PageAdapter)pager.getAdapter();
        int currentIndex = pager.getCurrentItem();
        // Neighbours are pushed only when they exist. The first page has no left neighbour, and
        // with a null adapter the right neighbour is skipped.
        if (currentIndex > 0) {
            this.pushValueToPage(pager, currentIndex - 1, height);
        }
        if (adapter != null && currentIndex < adapter.getCount() - 1) {
            this.pushValueToPage(pager, currentIndex + 1, height);
        }
    }

    static void setCurrentPage(AudioPlayerFragment fragment, int page) {
        fragment.currentPage = page;
    }

    static void startControlsHide(AudioPlayerFragment fragment, int delay) {
        fragment.animateControlsOut(delay);
    }

    /**
     * The term must not be null. The result is 0 when the term has no audio, or when no player is
     * available to measure a file.
     */
    private long getAudioDuration(Term term) {
        Audio pageAudio = term.getAudio();
        long duration = 0L;
        if (pageAudio != null) {
            duration = pageAudio.getDuration();
            // A duration of 0 means it is not yet known. For a file it is read from the player and
            // written back to the file info, so later calls skip the player. Without a file, the
            // default silence lasts 5000 ms.
            if (duration == 0L) {
                if (pageAudio.hasFile()) {
                    AudioPlayer player = getPlaybackSettings();
                    if (player != null) {
                        duration = player.getDuration();
                        if (pageAudio.hasFileInfo()) {
                            pageAudio.getFileInfo().setDuration(duration);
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
        // A null term counts as having no audio.
        if (term != null) {
            pageAudio = term.getAudio();
        } else {
            pageAudio = null;
        }
        if (pageAudio != null) {
            // Each continuing section is traced back to the earliest preceding term that does not
            // continue. Running out of earlier terms ends with null, which counts as unavailable.
            while (pageAudio != null && pageAudio.getContinuation() == AudioContinuation.CONTINUE_FROM_PREVIOUS) {
                term = currentDocument().getPreviousTerm(term);
                if (term != null) {
                    pageAudio = term.getAudio();
                    continue;
                }
                pageAudio = null;
            }
        }
        return pageAudio != null && pageAudio.isAvailable();
    }

    private void showRepeatModeHint(RepeatMode mode) {
        if (audioHintView != null && isFeatureEnabled("audio-repeat-mode-hint")) {
            // This clears every pending callback on the shared handler, so an earlier hide timer
            // cannot cut a newly shown hint short. Callbacks posted through other Handler
            // instances are not affected.
            handler.removeCallbacksAndMessages(null);
            // Dashes in the mode id become underscores, so an id "a-b" looks up the string
            // "Audio_a_b".
            String hint = getLocalizedString("Audio_" + mode.getId().replace("-", "_"));
            audioHintView.setText(hint);
            Typeface typeface = getStyleHelper().getTypeface(getStyleSheet(), "ui.bar.audio.hint.text", getActivity());
            getStyleHelper().applyTextStyle(getStyleSheet(), audioHintView, "ui.bar.audio.hint.text", typeface);
            String backgroundColor = getConfig().getStylePropertyValue("ui.bar.audio.hint.text", "background-color");
            if (StringUtils.isNotEmpty(backgroundColor)) {
                // Color.parseColor throws IllegalArgumentException when the styled value is not a
                // colour it can parse.
                audioHintView.setBackgroundColor(Color.parseColor(backgroundColor));
            }
            audioHintView.setVisibility(View.VISIBLE);
            Runnable hideHint = new Runnable() {
                @Override
                public void run() {
                    AudioPlayerFragment.getPositionText(AudioPlayerFragment.this).setVisibility(View.GONE);
                }
            };
            // The hint stays up for 1.5 s unless another hint replaces it first.
            handler.postDelayed(hideHint, 1500L);
        }
    }

    private void updateTransition(PlaybackState state) {
        if (pageTransformer != null) {
            TransitionType defaultType = TransitionType.SLIDE;
            // Fades are used only while playing, and only for audio books with audio transitions
            // turned on. When an audio book is not playing it slides over, and every other case
            // uses a plain slide.
            TransitionType type = useAudioTransitions() && Book.isAudioBook(currentDocument()) ? state == PlaybackState.PLAYING ? TransitionType.FADE : TransitionType.SLIDE_OVER : defaultType;
            pageTransformer.setType(type);
        }
    }

    static void setDragStartPosition(AudioPlayerFragment fragment, float position) {
        fragment.dragStartPosition = position;
    }

    static void releaseAudioOf(AudioPlayerFragment fragment) {
        fragment.releaseAudio();
    }

    private Audio findAudioFor(Locator locator) {
        return findAudio(locator.getBook(), locator.getTerm());
    }

    private void refreshDefaultPanelLater() {
        // The 100 ms delay lets the current layout pass finish before the default panel lays out
        // again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = AudioPlayerFragment.getDefaultPanel(AudioPlayerFragment.this);
                if (fragment != null) {
                    fragment.refreshLayout();
                }
            }
        }, 100L);
    }

    private void syncMainPager() {
        var currentPage = secondaryPager.getCurrentItem();
        var selectedPage = resolveTrackIndex(currentPage);
        // A negative index means the secondary page has no matching main page, so the main pager
        // is locked against swiping.
        if (selectedPage >= 0) {
            // keep the main pager on the page matching the secondary pager
            leftPager.setSwipeable(true);
            leftAdapter.setLocked(false);
            // Once audio has started, the main pager is not moved; only the page index is
            // recorded.
            if (!this.audioStarted) {
                leftPager.setCurrentItem(selectedPage, false);
                var currentPageHolder = leftAdapter.getCurrentFragment();
                if (currentPageHolder != null) {
                    currentPageHolder.resumeWebView();
                    if (currentPageHolder.isTextHidden())
                        currentPageHolder.showText();
                }
                // pageChangeListener must be set before this runs, because it is dereferenced
                // here.
                pageChangeListener.onPageSelected(selectedPage);
            }
            this.currentPage = selectedPage;
        } else
            lockMainPager();
    }

    static Player createSessionOf(AudioPlayerFragment fragment, AudioPlayer player) {
        return fragment.createSessionFor(player);
    }

    static void refreshCurrentPanelOf(AudioPlayerFragment fragment) {
        fragment.refreshCurrentPanel();
    }

    private void stopCurrentFragment() {
        var currentFragment = this.getCurrentPanel();
        if (currentFragment != null)
            currentFragment.copyText();
    }

    private int getPlayIconId() {
        return ColorIds.playIcon;
    }

    private void showPageHolder(PageHolder pageHolder) {
        if (pageHolder != null)
            pageHolder.getContainer().setVisibility(View.VISIBLE);
    }

    private void selectPageByTrack(boolean force) {
        var nextBook = this.findNextBook();
        var term = this.getCurrentChapter();
        int selectedPage = -1;
        if (term != null)
            selectedPage = computePageIndexAt(nextBook, term.getNumber());
        if (selectedPage >= 0) {
            secondaryPager.setSwipeable(true);
            altAdapter.setLocked(false);
            // force is passed to ViewPager as the smoothScroll flag.
            secondaryPager.setCurrentItem(selectedPage, force);
            var currentPageHolder = altAdapter.getCurrentFragment();
            if (currentPageHolder != null) {
                currentPageHolder.resumeWebView();
                if (currentPageHolder.isTextHidden())
                    currentPageHolder.showText();
            }
        } else
            this.lockAltPager();
    }

    static void stopCurrentPanelOf(AudioPlayerFragment fragment) {
        fragment.stopCurrentPanel();
    }

    static void updateAfterTabChangeOf(AudioPlayerFragment fragment, int position) {
        fragment.updateAfterTabChange(position);
    }

    private CustomViewPager createPager(LinearLayout layout, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        // each pager added to the layout gets its own id
        pager.setId(layout.getChildCount() + 453543);
        // Fill the parent in both directions. The weight splits the space with sibling pagers.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getApp().isPageSwipeDisabled());
        layout.addView(pager);
        return pager;
    }

    private int getMoreIconId() {
        return ColorIds.moreIcon;
    }

    private void lockMainPager() {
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
        this.ensureBottomBorder();
        if (this.bottomBorderView != null) {
            this.bottomBorderView.setVisibility(View.VISIBLE);
        }
    }

    private void applyDefaultPaneColors() {
        this.applyPaneColors(false);
    }

    static void setNextPlayerOf(AudioPlayerFragment fragment, playback.DataSource source, Player player) {
        fragment.setNextPlayer(source, player);
    }

    static void updateSelectionHighlightOf(AudioPlayerFragment fragment) {
        fragment.updateSelectionHighlight();
    }

    private void playSilence(Audio pageAudio) {
        long length;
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
                        // Only the last silenceLength ms of the prepared file are played. With a
                        // 30000 ms file and 5000 ms of silence, playback seeks to 25000. If the
                        // silence is as long as the file or longer, skipPoint is 0 and no seek
                        // happens.
                        long skipPoint = Math.max(0L, total - silenceLength);
                        if (skipPoint > 0L && skipPoint < total) {
                            AudioPlayerFragment.setPlaybackTime(AudioPlayerFragment.this, preparedPlayer, skipPoint);
                        }
                        Player session = AudioPlayerFragment.createSessionOf(AudioPlayerFragment.this, preparedPlayer);
                        session.setSilent(true);
                        session.setSilenceLength(silenceLength);
                        Locator locator = AudioPlayerFragment.getCurrentSelection(AudioPlayerFragment.this);
                        AudioPlayerFragment.notifySegmentChanged(AudioPlayerFragment.this, locator.getTerm(), false);
                    }
                });
                player.prepare();
            } catch (Exception e) {
                player.reset();
            }
        }
    }

    private int getNextIconId() {
        return ColorIds.nextIcon;
    }

    private void lockAltPager() {
        altAdapter.setLocked(true);
        secondaryPager.setSwipeable(false);
    }

    private void playSilentAudio(Player viewHolder) {
        var sessionPlayer = viewHolder.getAudioPlayer();
        this.setPlayerListener(sessionPlayer);
        var trackInitListener = new AudioPlayer.PreparedListener() {
            @Override
            public void onPrepared(AudioPlayer mp) {
                var playback = getPlaybackController();
                var session = playback.getActivePlayer();
                session.markPrepared();

                long total = mp.getDuration();
                long mediaLength = session.getSilenceLength();
                long skipPoint = Math.max(0, total - mediaLength);
                if (skipPoint > 0 && skipPoint < total ) {
                    AudioPlayerFragment.setPlaybackTime(AudioPlayerFragment.this, session.getAudioPlayer(), skipPoint);
                    // The reported total shrinks by the part that was skipped. For example, 60000
                    // ms minus a 25000 ms skip leaves 35000.
                    var newTotal = playback.getTotalDuration() - skipPoint;
                    playback.setTotalDuration(newTotal);
                }
                AudioPlayerFragment.this.getPlaybackSettings().play();
            }
        };
        sessionPlayer.setOnPreparedListener(trackInitListener);
        try {
            sessionPlayer.prepare();
        } catch (Exception ex) {
            // A prepare failure is only logged here.
            Log.e("Audio", "Failed to prepare silent audio");
        }
    }

    private void applyPaneColors(boolean reverseColors) {
        // Once coverView exists, the handle and grip views are assumed to exist too.
        if (this.coverView == null)
            return;

        // In reversed colours, the dark theme uses white, and other themes use the action bar's
        // top colour, defaulting to dark gray. Both the background and the handle take that
        // accent.
        var accentColor = reverseColors
            ? (getConfig().getColorTheme().equals("Dark")
                ? Color.WHITE : UnitUtils.parseColor(getConfig().getStylePropertyValue("ui.bar.action", "color-top"), Color.DKGRAY))
            : Color.BLACK;
        var background = reverseColors
            ? accentColor
            : UnitUtils.parseColor(getConfig().getStylePropertyValue("ui.pane-separator-line", "color"), Color.LTGRAY);
        this.coverView.setBackgroundColor(background);
        var handleColor = reverseColors
            ? accentColor
            : UnitUtils.parseColor(getConfig().getStylePropertyValue("ui.pane-separator-handle", "color"), Color.DKGRAY);
        this.separatorHandle.setBackgroundColor(handleColor);
        var gripColor = UnitUtils.parseColor(getConfig().getStylePropertyValue("ui.pane-separator-handle-grip", "color"), Color.WHITE);
        this.middleSeparator.setBackgroundColor(gripColor);
        this.endHandle.setBackgroundColor(gripColor);
    }

    static void advanceAudioOf(AudioPlayerFragment fragment) {
        fragment.advanceAudio();
    }

    static void updateSeekVisibilityOf(AudioPlayerFragment fragment) {
        fragment.updateSeekVisibility();
    }

    private AudioPlayer newAudioPlayer() {
        AudioPlayer player = new AudioPlayer(getContext());
        // Both listeners are attached before the player is handed out.
        attachPlayerListener(player);
        setPlayerListener(player);
        return player;
    }

    private int getPrevIconId() {
        return ColorIds.prevIcon;
    }

    private void hidePageHolder(PageHolder pageHolder) {
        if (pageHolder != null)
            pageHolder.getContainer().setVisibility(View.GONE);
    }

    private void setTrackSession(SortedNameList newHelper) {
        var currentPageHolder = this.getCurrentPanel();
        if (currentPageHolder != null) {
            // Without a helper, a new list is built from the panel's selection. A given helper is
            // adopted and merged into that selection. The selection is restored even when there is
            // no panel.
            if (newHelper == null)
                audioHelper = new SortedNameList(currentPageHolder.getSelectedElements());
            else {
                audioHelper = newHelper;
                currentPageHolder.getSelectedElements().merge(newHelper);
            }
        }
        this.restoreSelection();
    }

    private void scheduleControlsHide() {
        if (hasControlsLayout() && isCurrentBookAvailable() && isPlaying2()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    AudioPlayerFragment.startControlsHide(AudioPlayerFragment.this, 2000);
                }
            };
            var handler = new Handler(Looper.getMainLooper());
            // This uses its own Handler, so removeCallbacksAndMessages on the field handler does
            // not cancel it. The controls start moving 1 s plus 2 s after this call, and they are
            // gone 1.5 s after that.
            handler.postDelayed(r, 1000);
        }
    }

    private void updateSeparatorPosition() {
        if (this.coverView != null) {
            // The split position is the left pager's measured height in one orientation and the
            // viewport width in the other. It is passed to layoutSeparators unchanged.
            var separatorTarget = isSearchEnabled() ? leftPager.getMeasuredHeight() : getViewportWidth2();
            layoutSeparators(separatorTarget);
        }
    }

    static void onLayoutChangedOf(AudioPlayerFragment fragment) {
        fragment.onLayoutChanged();
    }

    static void syncMainPagerOf(AudioPlayerFragment fragment) {
        fragment.syncMainPager();
    }

    private void addControlButtons(LinearLayout wrapper) {
        this.createPlayButton();
        this.playButton2 = createIconButton(getPrevIconId(), 0, 1);
        this.nextButton2 = createIconButton(getPlayIconId(), 2, 2);
        this.nextButton = createIconButton(getNextIconId(), 2, 2);
        this.moreButton = createIconButton(getMoreIconId(), 1, 0);
        var tracks = new ArrayList<ImageButton>();
        // The buttons appear in the order they are added. Clicks select pages 0 to 3, and only
        // while the play button is enabled. playButton gets no listener here.
        tracks.add(playButton2);
        tracks.add(nextButton2);
        tracks.add(playButton);
        tracks.add(nextButton);
        tracks.add(moreButton);
        for (var track: tracks) {
            wrapper.addView(track);
        }

        this.playButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed(AudioPlayerFragment.this))
                    selectPageStatic(AudioPlayerFragment.this, 0);
            }
        });

        this.nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed(AudioPlayerFragment.this))
                    selectPageStatic(AudioPlayerFragment.this, 1);
            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed(AudioPlayerFragment.this))
                    selectPageStatic(AudioPlayerFragment.this, 2);
            }
        });

        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed(AudioPlayerFragment.this))
                    selectPageStatic(AudioPlayerFragment.this, 3);
            }
        });

    }

    private RepeatMode loadRepeatMode() {
        RepeatModeSource source = audioPlayer;
        // A stored preference wins. Otherwise the default is the source's mode, or
        // REPEAT_OFF_CONTINUE_TO_NEXT_PAGE when there is no source.
        RepeatMode mode = source != null ? source.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        return RepeatMode.fromId(getPreferences().getString("repeat-mode", mode.getId()));
    }

    private void hidePlaceholder() {
        if (this.bottomBorderView != null) {
            this.bottomBorderView.setVisibility(View.GONE);
        }
    }

    private void animateControlsOut(int delay) {
        // This does nothing when the controls are already hidden or their views do not exist.
        if (this.seekBar == null || !this.hasControlsLayout() || !isControlsVisible())
            return;

        // The controls slide down by their own height over 1.5 s, starting after delay ms.
        // fillAfter keeps them off-screen once the animation ends.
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
        if (headerLayout != null && !isToolbarPinned()) {
            var slideUp = new TranslateAnimation(0, 0, 0, -headerLayout.getHeight());
            slideUp.setDuration(1500);
            slideUp.setStartOffset(delay);
            slideUp.setFillAfter(true);
            headerLayout.clearAnimation();
            headerLayout.startAnimation(slideUp);
        }

        // Clearing first lets a new animation replace one that is still running.
        this.audioControlsLayout.clearAnimation();
        this.audioControlsLayout.startAnimation(slideOut);
        // The flag is set as soon as the animation starts, not when it ends.
        controlsHidden = true;
    }

    // Places the separator handle and its two grip marks around the split position
    // and stores the split as a percentage of the container size.
    private void layoutSeparators(int separatorY) {
        var config = getConfig();
        var options = config.getLayouts().getLayout(LayoutMode.TWO_PANE);
        var handleLp = (FrameLayout.LayoutParams)separatorHandle.getLayoutParams();
        var middleLp = (FrameLayout.LayoutParams)middleSeparator.getLayoutParams();
        var endHandleLp = (FrameLayout.LayoutParams)endHandle.getLayoutParams();
        // When isSearchEnabled() is true, separatorY is a y position and the handle is centred
        // across the width. Otherwise it is an x position and the handle is centred down the
        // height.
        boolean portrait = this.isSearchEnabled();

        var handleX = 0;
        var middleX = 0;
        var endHandleX = 0;
        var handleY = 0;
        var middleY = 0;
        var endHandleY = 0;
        var dimension = 0;

        if (portrait) {
            handleX = bottomContainer.getMeasuredWidth()/2 - separatorHandle.getMeasuredWidth()/2;
            handleY = separatorY - separatorHandle.getMeasuredHeight()/2;
            middleX = handleX + separatorHandle.getMeasuredWidth()/2 - middleSeparator.getMeasuredWidth()/2;
            // The two grips are each one grip-thickness thick, with a gap of twice that thickness
            // between them, centred on the split line. With a grip height of 4 and a centre line
            // c, the first grip starts at c - 2 - 6 = c - 8 and the second starts at c + 4.
            middleY = handleY + separatorHandle.getMeasuredHeight()/2 - middleSeparator.getMeasuredHeight()/2 - (middleSeparator.getMeasuredHeight()*2 + middleSeparator.getMeasuredHeight())/2;
            endHandleY = middleY + middleSeparator.getMeasuredHeight() + middleSeparator.getMeasuredHeight()*2;
            // Stored as an integer percentage of the container height. The multiply happens before
            // the divide, so 333 of 1000 px gives 33. The container must already be measured,
            // because a height of 0 makes this integer division throw.
            dimension = 100 * separatorY / bottomContainer.getMeasuredHeight();
            options.getSettings().putInt("size-portrait", dimension);
            endHandleX = middleX;
        } else {
            handleX = separatorY - separatorHandle.getMeasuredWidth()/2;
            handleY = bottomContainer.getMeasuredHeight()/2 - separatorHandle.getMeasuredHeight()/2;
            middleX = handleX + separatorHandle.getMeasuredWidth()/2 - middleSeparator.getMeasuredWidth()/2;
            // The landscape case mirrors the portrait one on the x axis. With a grip width of 4
            // and a centre line c, the grips start at c - 8 and c + 4.
            middleX = middleX - (middleSeparator.getMeasuredWidth()*2 + middleSeparator.getMeasuredWidth())/2;
            endHandleX = middleX + middleSeparator.getMeasuredWidth() + middleSeparator.getMeasuredWidth()*2;
            middleY = handleY + separatorHandle.getMeasuredHeight()/2 - middleSeparator.getMeasuredHeight()/2;
            dimension = 100 * separatorY / bottomContainer.getMeasuredWidth();
            options.getSettings().putInt("size-landscape", dimension);
            endHandleY = middleY;
        }

        // Without gravity, the left and top margins below act as offsets from the top-left corner
        // of the FrameLayout. Any gravity would move the views away from the computed positions.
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

    static boolean canProceed(AudioPlayerFragment fragment) {
        return fragment.isPlayButtonEnabled();
    }

    static void selectPageByTrackOf(AudioPlayerFragment fragment, boolean force) {
        fragment.selectPageByTrack(force);
    }
}

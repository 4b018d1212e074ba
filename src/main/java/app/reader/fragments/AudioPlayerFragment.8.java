package app.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

import app.songs.PageAdapter;
import audio.AudioPlayer;
import audio.AudioRequest;
import audio.PlaybackState;
import app.bible.Audio;
import app.bible.AudioItem;
import bible.AudioMode;
import app.bible.Bible;
import app.bible.BibleReader;
import bible.Book;
import bible.Reference;
import app.bible.Term;
import config.AudioSource;
import config.ButtonSize;
import controls.ControlViews;
import controls.RepeatButton;
import controls.RepeatModeListener;
import files.AudioFile;
import options.RepeatMode;
import playback.PlayRequest;
import playback.PlaybackController;
import app.reader.ViewIds;
import app.search.ScoredMatch;
import tabs.BookTab;
import tabs.BookTabType;
import tabs.BookTabs;
import ui.Action;
import ui.AudioFileCallback;
import ui.PagerScroller;
import ui.PlayButton;
import ui.Transition;
import util.UnitUtils;

/**
 * Hosts the chapter reader and audio controls.
 */
public class AudioPlayerFragment extends BaseAudioFragment
        implements CustomViewPager.a_2, AudioManager.OnAudioFocusChangeListener {

    private FrameLayout bottomContainer;
    private LinearLayout headerLayout;
    private TextView infoText;
    private PlayButton playButton;
    private AppCompatImageButton collapseButton;
    private AppCompatImageButton audioSettingsButton;
    private RepeatButton repeatButton;
    private AppCompatImageButton previousButton2;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton menuButton;
    private AppCompatImageButton closeButton;
    private TextView audioHintView;
    private TextView durationText;
    private LinearLayout extraLayout;
    private TabLayout tabLayout;
    private SeekBar seekBar;
    private TextView titleText;
    private View bottomBorderView;
    private String bookId;
    private View rootView;
    private View overlayView;
    private Transition pageTransformer;
    private CustomViewPager leftPager;
    private CustomViewPager secondaryPager;
    private PageAdapter altAdapter;
    private float dragStartPosition;
    private LinearLayout controlsLayout;
    private Field cachedField;
    private PagerScroller pagerScroller;
    private LinearLayout audioControlsLayout;
    private int pendingIndex = -1;
    private boolean autoAdvance = true;
    private KeepAliveTicker pendingUpdate = null;
    private AudioItem currentSection = null;
    private boolean audioStarted = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioDownloadTask downloadTask = null;
    private boolean controlsHidden = false;
    private boolean configuringLayout = false;

    private void buildAudioBar(LinearLayout layout) {
        List<View> audioBar = new ArrayList<>();
        boolean isRtl = this.isRightToLeft();
        this.createPlayButton();
        this.playButton.setPadding(20, 6, 12, 6);
        audioBar.add(this.playButton);

        this.seekBar = new SeekBar(this.getActivity());
        // Width 0 with weight 1 lets the seek bar take whatever space the fixed-size buttons
        // leave. -1 is MATCH_PARENT.
        LinearLayout.LayoutParams seekBarLayout = new LinearLayout.LayoutParams(0, -1);
        seekBarLayout.weight = 1.0f;
        seekBarLayout.setMargins(0, 0, 0, 0);
        this.seekBar.setLayoutParams(seekBarLayout);
        int seekPadding = this.dpToPx(12);
        this.seekBar.setPadding(seekPadding, 6, seekPadding, 6);
        // 2000 steps give the seek bar a resolution of 1/2000 of the book's total duration.
        this.seekBar.setMax(2000);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags count. Progress set from code is ignored, so updating the bar
                // during playback does not reset it.
                if (fromUser) {
                    Reference reference = AudioPlayerFragment.getCurrentSelection(AudioPlayerFragment.this);
                    Book book = reference.getBook();
                    Term startPage = reference.getTerm();
                    // Map the seek position onto the book's total audio duration
                    Term targetStart = book.findPage(book.getPageForTime(book.getTotalDuration() * progress / bar.getMax()));
                    // For example, progress 500 of 2000 selects the page at a quarter of the total
                    // duration. Dragging within the current page changes nothing. Crossing to
                    // another page stops playback, moves the selection and leaves the controls
                    // paused.
                    if (targetStart != startPage) {
                        AudioPlayerFragment.this.stopAndReset();
                        AudioPlayerFragment.setCurrentTerm(AudioPlayerFragment.this, targetStart);
                        AudioPlayerFragment.setPlayPending(AudioPlayerFragment.this, false);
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
        LinearLayout.LayoutParams adjustedTitleSize = new LinearLayout.LayoutParams(-2, -2);
        adjustedTitleSize.setMargins(0, 0, 0, 0);
        this.titleText.setLayoutParams(adjustedTitleSize);
        this.titleText.setPadding(20, 6, 24, 6);
        // -1 is opaque white as an ARGB int.
        this.titleText.setTextColor(-1);
        audioBar.add(this.titleText);
        audioBar.add(this.createPreviousButton());
        audioBar.add(this.createNextButton());
        if (this.isSpeedControlEnabled()) {
            this.audioSettingsButton = this.createIconButton(this.getPlayIconRes(), 0, 1);
            audioBar.add(this.audioSettingsButton);
            this.audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.getAudioSession(AudioPlayerFragment.this).onShowAudioSettingsMenu(AudioPlayerFragment.getMediaButton(AudioPlayerFragment.this));
                }
            });
        }

        // The bar is assembled in left-to-right order and reversed for right-to-left scripts, so
        // the play button ends up on the reading-start side.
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
        // background-color is used, falling back to -1, which as an ARGB int is opaque white.
        if (Book.isPictureStoryBook(book) && isOnline()) {
            backgroundColor = Color.BLACK;
        } else {
            String pathName = paneStyleKey(pager);
            backgroundColor = UnitUtils.parseColor(getAppDefinition().getStyleProperty(pathName, "background-color"), -1);
        }
        pager.setBackgroundColor(backgroundColor);
        this.pageTransformer = this.createSlideTransition();
        pager.setPageTransformer(false, this.pageTransformer);
        if (isLeftPager) {
            // Playback is stopped only when the book has marked pages, no playback is active, and
            // the book is a picture story or audio-only.
            boolean keepAudio = book != null && book.hasMarkedPages()
                    && !isPlaybackActive()
                    && (book.isPictureStory() || book.isAudioOnly());
            if (keepAudio) {
                stopAudioPlayback();
            }
            setupPanels();
        }
        pager.setAdapter(adapter);
        // A negative index leaves the adapter set but locks the pager instead of positioning it.
        // Bloom-player and quiz books are never swipeable.
        int index = getCurrentPageIndex(book);
        if (index >= 0) {
            boolean swipeable = book != null
                    && !book.isBloomPlayer() && !book.isQuiz();
            pager.setSwipeable(swipeable);
            pager.setCurrentItem(index, false);
        } else if (isLeftPager) {
            lockMainPager();
        } else if (pager == secondaryPager) {
            lockAltPager();
        }
        if (isLeftPager) {
            this.refreshTabs();
        }
        // Swap the pager's private scroller for one this fragment controls
        try {
            // ViewPager has no public setter for its scroller, so the private "mScroller" field is
            // replaced by reflection with a PagerScroller using a decelerating interpolator. If
            // the field is missing or not accessible, the exception is swallowed and the pager
            // keeps its default scroller.
            this.cachedField = ViewPager.class.getDeclaredField("mScroller");
            this.cachedField.setAccessible(true);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            this.pagerScroller = new PagerScroller(pager.getContext(), interpolator);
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
        ArrayList<Book> related = this.getBookCollection().getRelatedBooks(document);
        BookTabs tabSource = this.getAppDefinition().getBookTabs();
        this.tabLayout.removeAllTabs();
        int count;
        // Tab 0 is always the current document's subject, falling back to the first tab when its
        // subject has none. Each related book adds one tab after it, so tab i > 0 belongs to
        // related.get(i - 1), and count is 1 + related.size().
        if (related != null && !related.isEmpty()) {
            BookTab currentTab = tabSource.findTab(this.currentDocument().getSubject());
            if (currentTab == null) {
                currentTab = tabSource.get(0);
            }
            this.addTabForItem(currentTab);
            count = 1;
            for (Book item : related) {
                this.addTabForItem(tabSource.findTab(item.getSubject()));
                count = count + 1;
            }
            this.applyTabColors();
            this.tabLayout.setSelectedTabIndicatorHeight(this.dpToPx(4));
            this.tabLayout.setVisibility(ImageButton.VISIBLE);
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                BookTab tabItem = (index == 0 ? currentTab :
                        tabSource.findTab(related.get(index - 1).getSubject()));
                if (tabItem.getType() == BookTabType.IMAGE) {
                    // The tab strip is read as TabLayout's first child. Image tabs get 40 dp of
                    // side padding.
                    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                    View tabView = tabStrip.getChildAt(index);
                    tabView.setPadding(this.dpToPx(40), 0, this.dpToPx(40), 0);
                    tabView.requestLayout();
                }
            }
        } else {
            this.tabLayout.setVisibility(ImageButton.GONE);
            count = 0;
        }
        // With no related books the tabs are hidden and count is 0.
        this.clampSelectedIndex(0, count);
    }

    static void forwardPick(AudioPlayerFragment audioPlayerFragment, RepeatMode repeatMode) {
        audioPlayerFragment.onAudioSettingChanged(repeatMode);
    }

    private void buildFooter(LinearLayout controlsLayout) {
        LinearLayout footer = new LinearLayout(this.getActivity());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2);
        layout.setMargins(0, 0, 0, 0);
        // 81 is Gravity.BOTTOM | CENTER_HORIZONTAL, so the footer sits at the bottom centre of the
        // frame. 17 is Gravity.CENTER.
        layout.gravity = 81;
        footer.setLayoutParams(layout);
        footer.setGravity(17);
        footer.setPadding(2, 8, 2, 8);
        this.bottomContainer.addView(footer);
        this.audioControlsLayout = footer;
        this.buildBottomBar();
        this.addSelectorLabel(this.bottomContainer);
        // -16777216 is 0xFF000000, opaque black.
        controlsLayout.setBackgroundColor(-16777216);
        this.buildAudioBar(footer);
        this.controlsHidden = false;
    }

    private Book findNextBook() {
        // This returns the book with the same id in the second Bible. It returns null when there
        // is no current document, no second Bible, or no such book.
        Book document = this.currentDocument();
        Book result = null;
        if (document != null) {
            Bible library = this.getSecondBible();
            if (library != null) {
                result = library.findBook(document.getBookId());
            }
        }
        return result;
    }

    private void setupTabListener() {
        this.tabLayout = (TabLayout) this.rootView.findViewById(ViewIds.tabs);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                AudioPlayerFragment.setControlsOffset(AudioPlayerFragment.this, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    private void preloadAdjacentPages(CustomViewPager pager) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                this.notifyPageVisible(pager, currentItem);
                // The current page is notified first, then its neighbours, each only if it exists.
                // With one page, only the current page is notified.
                if (currentItem > 0) {
                    this.notifyPageVisible(pager, currentItem - 1);
                }
                if (currentItem < adapter.getCount() - 1) {
                    this.notifyPageVisible(pager, currentItem + 1);
                }
            }
        }
    }

    private void abandonAudioFocus() {
        Activity activity = this.getActivity();
        if (activity != null) {
            // The activity is null once the fragment is detached, and then focus is left as it is.
            AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                manager.abandonAudioFocus(this);
            }
        }
    }

    private void tintControls(ControlViews controls, int color) {
        if (controls != null) {
            controls.getTopBar().setBackgroundColor(color);
            controls.getBottomBar().setBackgroundColor(color);
            applyToolbarColors(controls.getShadowView());
        }
    }

    static void bindSettings(AudioPlayerFragment audioPlayerFragment, PlayRequest request) {
        audioPlayerFragment.playPageOrChapter(request);
    }

    private void buildControls(LinearLayout blockControls) {
        boolean isRtl = this.isRightToLeft();
        this.ensureBottomBorder();
        LinearLayout blockControlSet = new LinearLayout(this.getActivity());
        int blockControlSetHeight = this.toolbarHeight();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, blockControlSetHeight);
        layout.setMargins(0, 0, 0, 0);
        blockControlSet.setLayoutParams(layout);
        blockControlSet.setGravity(17);
        blockControlSet.setOrientation(0);
        blockControls.addView(blockControlSet);
        this.audioControlsLayout = blockControls;
        // The block is pinned to left-to-right, 0 being LAYOUT_DIRECTION_LTR. Right-to-left is
        // handled by swapping the repeat and settings buttons between the two sides instead.
        ViewCompat.setLayoutDirection(blockControls, 0);
        this.audioSettingsButton = this.createSettingsButton(0, 0);
        this.repeatButton = this.createRepeatButton(0, 0);
        this.repeatButton.setRepeatMode(this.getRepeatMode());
        this.audioHintView = new TextView(this.getActivity());
        this.audioHintView.setPadding(this.dpToPx(4), this.dpToPx(8), this.dpToPx(4), this.dpToPx(12));
        this.audioHintView.setGravity(17);
        this.controlsLayout.addView(this.audioHintView);
        this.audioHintView.setVisibility(ImageButton.GONE);
        // The left/right placement flips for right-to-left. Both buttons are added and made
        // visible here, and may be hidden again below depending on speed control and repeat mode.
        ImageButton leftSide = isRtl ? this.audioSettingsButton : this.repeatButton;
        blockControlSet.addView(leftSide);
        leftSide.setVisibility(ImageButton.VISIBLE);
        LinearLayout innerContainer = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutInner = new LinearLayout.LayoutParams(0, -1, 1.0f);
        layout.setMargins(0, 0, 0, 0);
        innerContainer.setLayoutParams(layoutInner);
        innerContainer.setGravity(17);
        innerContainer.setOrientation(0);
        blockControlSet.addView(innerContainer);
        this.addControlButtons(innerContainer);
        ImageButton rightSide = isRtl ? this.repeatButton : this.audioSettingsButton;
        blockControlSet.addView(rightSide);
        rightSide.setVisibility(ImageButton.VISIBLE);
        if (this.isSpeedControlEnabled()) {
            this.audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPlayerFragment.getAudioSession(AudioPlayerFragment.this).onShowAudioSettingsMenu(AudioPlayerFragment.getMediaButton(AudioPlayerFragment.this));
                }
            });
        } else {
            this.audioSettingsButton.setVisibility(ImageButton.GONE);
        }
        if (this.isRepeatModeOn()) {
            this.repeatButton.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeSelected(RepeatMode repeatMode) {
                    AudioPlayerFragment.forwardPick(AudioPlayerFragment.this, repeatMode);
                }
            });
        } else {
            this.repeatButton.setVisibility(ImageButton.GONE);
        }

        this.extraLayout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams extraLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        extraLayoutParams.setMargins(0, 0, 0, 18);
        this.extraLayout.setLayoutParams(extraLayoutParams);
        this.extraLayout.setGravity(17);
        this.extraLayout.setOrientation(0);
        blockControls.addView(this.extraLayout);
        this.buildSeekBarRow(this.extraLayout);
        this.extraLayout.setVisibility(ImageButton.GONE);
    }

    private void playSection(Term page, Action action) {
        boolean started = true;
        if (page != null) {
            Audio pageMedia = page.getAudio();
            boolean visited = false;
            // Step back to the page whose audio this one continues
            while (pageMedia != null && pageMedia.getMode() == AudioMode.CONTINUE_FROM_PREVIOUS) {
                page = this.currentDocument().getPreviousPage(page);
                if (page != null) {
                    pageMedia = page.getAudio();
                } else {
                    pageMedia = null;
                }
                visited = true;
            }

            if (pageMedia != null) {
                boolean playingOriginally = this.isAudioActive();
                // If audio is already active and the page only continues earlier audio, that audio
                // keeps playing and nothing new is requested. A fresh start first releases the
                // current player.
                if (!playingOriginally || !visited) {
                    if (playingOriginally) {
                        this.releaseAudio();
                    }
                    if (pageMedia.hasFile()) {
                        // The completion action travels with the request and runs in onStarted,
                        // after playback has actually begun. A downloaded file goes through the
                        // same path as a file that was already present.
                        AudioFileCallback callback = new AudioFileCallback() {
                            @Override
                            public void onFileReady(AudioRequest request) {
                                AudioPlayer player = AudioPlayerFragment.getOrCreateAudio(AudioPlayerFragment.this);
                                player.setStartListener(new AudioPlayer.StartListener() {
                                    @Override
                                    public void onStarted(AudioPlayer target) {
                                        AudioPlayerFragment.applyPausedState(AudioPlayerFragment.this, true);
                                        AudioPlayerFragment.this.getPlaybackController().setCurrentFile(request.getAudioFile().getFilename());
                                        if (request.hasCompletionAction()) {
                                            request.getCompletionAction().perform();
                                        }
                                    }
                                });
                                // The paused flag is set to false before startAudio and back to
                                // true in onStarted.
                                AudioPlayerFragment.applyPausedState(AudioPlayerFragment.this, false);
                                AudioPlayerFragment.this.startAudio(request.getAudioFile(), player);
                            }

                            @Override
                            public void onFileDownloaded(AudioRequest request) {
                                this.onFileReady(request);
                            }

                            @Override
                            public void onFileMissing(AudioRequest request) {
                                // A missing file hands the request to attachPlayer only when the
                                // top bar is not showing.
                                if (!AudioPlayerFragment.this.hasTopBar()) {
                                    AudioPlayerFragment.this.attachPlayer((PlayRequest) request);
                                }
                            }

                            // A cancelled download does nothing here, so the completion action is
                            // not run on this path.
                            @Override
                            public void onDownloadCancelled(AudioRequest request) {
                            }
                        };
                        AudioSource storage = this.getAudioSource(pageMedia.getFileName());
                        PlayRequest settings = new PlayRequest(this.getCurrentBook(), storage, pageMedia.getFileName(), null);
                        settings.setCompletionAction(action);
                        this.findAudioFile(settings, callback);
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

        // Every path that starts no audio runs the action at once, so the caller's follow-up still
        // happens for pages with no audio, no file, or audio that is continuing.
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

    /**
     * This undoes the playing-time side effects: it clears keep-screen-on, abandons audio focus
     * and stops the keep-alive ticker if one exists.
     */
    private void releaseScreenAndAudio() {
        View view = this.rootView;
        if (view != null) {
            view.setKeepScreenOn(false);
        }
        this.abandonAudioFocus();
        KeepAliveTicker ticker = this.pendingUpdate;
        if (ticker != null) {
            ticker.stop();
        }
    }

    private void applyDefaultShadow() {
        applyToolbarColors(bottomBorderView);
    }

    static void resetControls(AudioPlayerFragment audioPlayerFragment) {
        audioPlayerFragment.playCurrentPage();
    }

    private AudioPlayer.CompletionListener createAudioListener() {
        return new AudioPlayer.CompletionListener() {
            @Override
            public void onCompleted(AudioPlayer player) {
                // The finished player is released and cleared from the controller before
                // advancing, so the next section never sees a completed player as current.
                player.release();
                AudioPlayerFragment.this.getPlaybackController().setCurrentPlayer(null);
                if (AudioPlayerFragment.canAdvanceSection(AudioPlayerFragment.this)) {
                    AudioPlayerFragment.updateLayoutState(AudioPlayerFragment.this);
                }
            }
        };
    }

    private int toolbarHeight() {
        // The bar is 76 dp for large play buttons and 56 dp otherwise. For example, 56 dp at
        // density 2.0 is 112 px.
        boolean isLargeVar = this.getPlayButtonSize() == ButtonSize.LARGE;
        int barHeightDp = isLargeVar ? 76 : 56;
        return this.dpToPx(barHeightDp);
    }

    private void loadArguments() {
        Bundle args = this.getArguments();
        if (args != null) {
            this.bookId = args.getString("book-id");
            Book page0 = this.loadChapterById(this.bookId);
            this.bottomContainer = (FrameLayout) this.rootView.findViewById(ViewIds.contentFrame);
            LinearLayout paneContainer = (LinearLayout) this.rootView.findViewById(ViewIds.paneContainer);
            releasePanels();
            removeSeparatorViews();
            // The panes are stacked vertically when search is enabled, and side by side otherwise.
            int paneOrientation = this.isSearchEnabled() ? 1 : 0;
            paneContainer.setOrientation(paneOrientation);
            this.controlsLayout = paneContainer;
            // Only TWO_PANE loads a second chapter. Every other layout mode falls back to a single
            // pane. Without arguments nothing is built.
            switch (this.getAppDefinition().getLayoutMode()) {
                case TWO_PANE: {
                    Book page1 = this.loadChapterWithoutPage(this.bookId);
                    this.setupTwoPane(page0, page1, paneContainer);
                    break;
                }
                default: {
                    this.setupSinglePane(page0, paneContainer);
                    break;
                }
            }
        }
    }

    /**
     * Each removed view's field is nulled, so later null checks know it must be rebuilt. Removing
     * the controls also clears the hidden flag and the seek row that lived inside them.
     */
    private void clearViews() {
        ((LinearLayout) this.rootView.findViewById(ViewIds.topContainer)).removeAllViews();
        if (this.headerLayout != null) {
            this.bottomContainer.removeView(this.headerLayout);
            this.headerLayout = null;
        }
        if (this.durationText != null) {
            this.bottomContainer.removeView(this.durationText);
            this.durationText = null;
        }
        if (this.bottomBorderView != null) {
            this.bottomContainer.removeView(this.bottomBorderView);
            this.bottomBorderView = null;
        }
        if (this.audioControlsLayout != null) {
            this.bottomContainer.removeView(this.audioControlsLayout);
            this.audioControlsLayout = null;
            this.controlsHidden = false;
            this.extraLayout = null;
        }
    }

    private void applyToolbarColors(View view) {
        if (view != null) {
            UnitUtils.setShadowColor(view,
                    UnitUtils.pickColor(getAppDefinition().getStyleProperty("ui.background", "background-color"),
                            getAppDefinition().getThemeColors().getColor("ToolbarShadowColor", getAppDefinition().getCurrentTheme())));
        }
    }

    @Override
    public int getPageIndex() {
        return 50;
    }

    /**
     * Starts downloading an audio file and resumes the pending request once the download ends.
     * @param audioFile Describes the audio file that is to be downloaded.
     * @param localFile The local file name for the downloaded file.
     * @param pendingRequest The request to continue with after the download has finished.
     */
    @Override
    protected void onDownloadQueued(AudioFile audioFile, String localFile, PlayRequest pendingRequest) {
        BibleReader library = this.getLibrary();
        // With no current chapter the book id is "", and with no current verse the verse is 1. The
        // task receives the remote source and the local path, in that order.
        String currentBook = library.getCurrentChapter() != null ? library.getCurrentChapter().getBookId() : "";
        int currentVerse = library.getCurrentVerse() != null ? library.getCurrentVerse().getNumber() : 1;
        downloadTask = new AudioDownloadTask(audioFile, currentBook, currentVerse, pendingRequest);
        downloadTask.execute(new String[] {audioFile.getSource(), localFile});
    }

    public void setBookAudio(String page, boolean imageStory) {
        ChapterFragment holder = this.getLeftPageHolder();
        if (holder != null) {
            holder.insertText(page, imageStory);
        }
    }

    /**
     * Disables flipping through chapters.
     */
    public void pauseSwipe() {
        ChapterFragment leftPageHolder = this.getLeftPageHolder();
        if (leftPageHolder != null) {
            leftPageHolder.showWebView();
        }
        // This also switches the left page to its web view. enableSwipe reverses both steps.
        this.leftPager.setSwipeable(false);
    }

    public void resumeReading() {
        ChapterFragment leftPageHolder = this.getCurrentPanel();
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
        // a current book is available, it must also not have been hidden by the fade-out.
        if (this.hasControlsLayout()) {
            visible = audioControlsLayout.getVisibility() == ImageButton.VISIBLE;
            if (visible && this.isCurrentBookAvailable()) {
                visible = !controlsHidden;
            }
        }
        return visible;
    }

    protected void startReadingAudio() {
        if (this.getPlaybackSettings() != null) {
            this.refreshControlState();
            this.highlightSegment(currentSection, 1);
            this.startKeepAlive();
            this.collapsePanel();
            this.applyAudioState(PlaybackState.PLAYING);
            refreshLeftPageDelayed();
        }
    }

    protected void stopReadingAudio() {
        AudioPlayer settings = this.getPlaybackSettings();
        if (settings != null) {
            // The playing flag is read before onFocusLost changes it. The player is then rewound
            // to 0 and resumed only if it was playing before.
            boolean isAudioActive = PlaybackController.isPlaying(settings);
            this.onFocusLost();
            this.setAudioPosition(settings, 0L);
            if (isAudioActive) {
                this.resumePlayback();
            }
        }
    }

    public void scheduleBookSwitch(ScoredMatch target, String bookCode) {
        // The switch runs 100 ms later on the main thread. The main pane is used when the found
        // Bible is the target Bible, and the alternate pane otherwise.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Bible newBook = AudioPlayerFragment.this.getLibrary().findBible(bookCode);
                Bible targetBook = AudioPlayerFragment.getTargetBook(AudioPlayerFragment.this);
                boolean needsToSetTrackInfo = false;
                ChapterFragment scrollPanel = null;
                if (newBook == targetBook) {
                    // A pane whose selection store already matches the target is left alone.
                    // Otherwise the target is stored as pending and the pane is scrolled to it.
                    needsToSetTrackInfo = AudioPlayerFragment.getSelectionStore(AudioPlayerFragment.this) == null
                            || !AudioPlayerFragment.getSelectionStore(AudioPlayerFragment.this).matches(target);
                    if (needsToSetTrackInfo) {
                        scrollPanel = AudioPlayerFragment.getDefaultPanel(AudioPlayerFragment.this);
                        AudioPlayerFragment.setPendingTrack(AudioPlayerFragment.this, target);
                    }
                } else {
                    needsToSetTrackInfo = AudioPlayerFragment.getAltSelectionStore(AudioPlayerFragment.this) == null
                            || !AudioPlayerFragment.getAltSelectionStore(AudioPlayerFragment.this).matches(target);
                    if (needsToSetTrackInfo) {
                        scrollPanel = AudioPlayerFragment.getRightPageHolderFor(AudioPlayerFragment.this);
                        AudioPlayerFragment.setPendingAltTrack(AudioPlayerFragment.this, target);
                    }
                }

                if (needsToSetTrackInfo && scrollPanel != null) {
                    scrollPanel.clearLastTouch();
                    scrollPanel.scrollToTarget(target);
                }
            }
        }, 100L);
    }

    public boolean isAnyPlaying() {
        boolean isPlaying = false;
        // This is true when either pane shows a popup. The right pane is checked only when the
        // left one shows none.
        ChapterFragment holder = this.getLeftPageHolder();
        if (holder != null) {
            isPlaying = holder.isPopupShowing();
        }
        if (!isPlaying) {
            holder = this.getRightPageHolder();
            if (holder != null) {
                isPlaying = holder.isPopupShowing();
            }
        }
        return isPlaying;
    }

    public void refreshAudioState() {
        PlaybackState mainState = this.getPlaybackState();
        PlaybackState altState = this.getAltPlaybackState();
        PlaybackState audioState = PlaybackState.PLAYING;
        // Playback in either pane counts as PLAYING. Otherwise the controller's state is used, or
        // OFF when there is no controller.
        if (mainState != audioState && altState != audioState) {
            PlaybackController controller = this.getPlaybackController();
            audioState = controller != null ? controller.getState() : PlaybackState.OFF;
        }
        applyAudioState(audioState);
    }

    /**
     * This runs only when auto-play is enabled. The requested state is normalised first. In audio
     * mode with active playback, anything other than PLAYING or PREPARING becomes PAUSED. In audio
     * mode without playback it becomes NO_AUDIO. Outside audio mode it becomes OFF.
     */
    public void applyAudioState(PlaybackState state) {
        if (isAutoPlayEnabled()) {
            PlaybackController controller = this.getPlaybackController();
            boolean isAudioMode = controller != null && controller.isAudioMode();
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            if (isAudioMode) {
                if (this.hasActivePlayback()) {
                    if (state != PlaybackState.PLAYING && state != PlaybackState.PREPARING) {
                        state = PlaybackState.PAUSED;
                    }
                } else {
                    state = PlaybackState.NO_AUDIO;
                }
            } else {
                state = PlaybackState.OFF;
            }
            // The controller receives the normalised state before the layout check, so it stays in
            // step even when no controls have been built.
            if (controller != null) {
                controller.setState(state);
            }
            if (!this.hasControlsLayout()) {
                return;
            }
            switch (state) {
                case PAUSED: {
                    this.audioControlsLayout.setVisibility(ImageButton.VISIBLE);
                    this.audioControlsLayout.clearAnimation();
                    this.controlsHidden = false;
                    if (!this.isCurrentBookAvailable()) {
                        this.showPlaceholder();
                    }
                    if (this.headerLayout != null) {
                        this.headerLayout.clearAnimation();
                        this.updateTitleText();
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
                case PLAYING: {
                    this.setAudioState(PlaybackState.PLAYING);
                    if (this.isCurrentBookAvailable()) {
                        if (this.headerLayout != null) {
                            this.updateTitleText();
                            if (this.isFullScreen()) {
                                this.headerLayout.clearAnimation();
                                this.headerLayout.setVisibility(ImageButton.INVISIBLE);
                            }
                        }
                        // While playing, the controls fade out after 2500 ms. This is skipped
                        // while the layout is being configured.
                        if (!this.configuringLayout) {
                            this.animateControlsOut(2500);
                        }
                    } else {
                        // With no current book available, the controls stay visible with a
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

            if (this.isCurrentBookAvailable()) {
                boolean notFullScreen = !this.isFullScreen();
                this.setButtonVisible(previousButton2, !notFullScreen);
                this.setButtonVisible(nextButton2, notFullScreen);
                this.audioControlsLayout.requestLayout();
            }

            this.updateSeekVisibility();
            this.updateRepeatButton();
        }
    }
}

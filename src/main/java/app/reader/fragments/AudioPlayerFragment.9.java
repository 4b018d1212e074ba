package app.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.songs.PageAdapter;
import audio.AudioEvent;
import audio.AudioPlayer;
import audio.DownloadManager;
import audio.PlaybackState;
import app.caption.ColorMode;
import app.caption.Device;
import app.caption.MediaSource;
import app.caption.SourceType;
import app.render.LayoutMode;
import format.TextUtils;
import format.UnitUtils;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.Bible;
import app.bible.BibleReader;
import model.Book;
import app.bible.Locator;
import app.bible.Term;
import options.AudioRequest;
import options.RepeatMode;
import panels.PageHolder;
import app.drawer.Permissions;
import playback.DataSource;
import playback.OnAudioEventListener;
import playback.PlayRequest;
import playback.Player;
import app.reader.LayoutIds;
import app.reader.ViewIds;
import app.search.ScoredMatch;
import tasks.DownloadTask;
import ui.Action;
import ui.FileCallbacks;
import ui.PlayButton;
import ui.Section2;
import util.StringUtils;
import util.TaskContext;
import video.IndexGroup;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sil.app.android.common.components.CustomViewPager;

/**
 * Reader fragment that plays chapter audio alongside one or two page pagers. The host activity
 * must implement the page-change, audio-event and selected-text listeners, because onAttach
 * rejects an activity that lacks any of them.
 */
public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.LayoutListener, AudioManager.OnAudioFocusChangeListener
{
    private LinearLayout headerLayout;
    private LinearLayout extraLayout;
    private PageHolder chapterSelectBar;
    private PageHolder bottomToolbar;
    private PageAdapter leftAdapter;
    private PageAdapter altAdapter;
    private FrameLayout bottomContainer;
    private View coverView;
    private View rootView;
    private TextView titleText;
    private TextView statusText;
    private PlayButton playButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton previousButton;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton nextButton3;
    private AppCompatImageButton fastForwardButton;
    private AppCompatImageButton bookmarkButton2;
    private TabLayout tabLayout;
    private SeekBar seekBar;
    private CustomViewPager leftPager;
    private CustomViewPager secondaryPager;
    private Book book;
    private String bookId;
    private String bookId2;
    private float dragX;
    private float dragStartPosition;
    private float dragOffset;
    private int pendingIndex = -1;
    private boolean autoAdvance = true;
    private int activePanelIndex = 0;
    private LinearLayout audioControlsLayout;
    private KeepAliveTicker pendingUpdate = null;
    private AudioItem currentSection = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private OnAudioEventListener audioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mediaSessionHandle = null;
    private AudioDownloadTask downloadTask = null;
    private boolean swipeBetweenBooks = false;
    private int currentPage = 0;
    private boolean controlsHidden = false;
    private ScoredMatch pendingAltTrack = null;
    private LinearLayout controlsLayout;
    private boolean configuringLayout = false;
    private Field cachedField;
    private long lastEventTime;


    /**
     * With freshSearch, the name becomes the book id and the player is rebuilt with the PREPARING
     * state. Otherwise the name is looked up as an item of the current track, and nothing happens
     * if the track or the item is missing.
     */
    public void selectFile(String name, boolean freshSearch)
    {
        if (freshSearch)
        {
            if (!isPlaybackActive())
            {
                stopAudioPlayback();
            }

            bookId = name;
            showAndInitializePlayer(true);
        }
        else if (getPlaybackSettings() != null)
        {
            Audio audio = resolveTrack(currentPosition());
            if (audio != null)
            {
                AudioItem item = audio.getItems().findById(name);
                if (item != null)
                {
                    clearCurrentSections();
                    playSection(getPlaybackSettings(), item);
                }
            }
        }
    }


    public void attachPlayer(PlayRequest request)
    {
        if (canInteract())
        {
            // Without internet the user is told to connect and the state is set to paused. With
            // auto-download on, the confirmation dialog is skipped.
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
                showMessage(getLocalizedString("Audio_Download_Connect"));
                applyAudioState(PlaybackState.PAUSED);
            }
        }
    }


    public void refreshViews()
    {
        // An unparseable colour falls back to -1, which is opaque white as an ARGB int.
        int bgColor = UnitUtils.parseColor(getAudioLibrary().getBackgroundColor(), -1);
        leftPager.setBackgroundColor(bgColor);
        if (secondaryPager != null)
        {
            secondaryPager.setBackgroundColor(bgColor);
        }

        applyBarBackground();
        applyDefaultPaneColors();
        applyBarColors();
        applyDefaultShadow();
        applyTabColors();

        ChapterFragment leftChap = getLeftPageHolder();
        if (leftChap != null)
        {
            leftChap.applyColors();
        }

        ChapterFragment rightChap = getRightPageHolder();
        if (rightChap != null)
        {
            rightChap.applyColors();
        }

        if (currentSection != null)
        {
            highlightSegment(currentSection, 0);
        }

        preloadAdjacentPages(leftPager);
        preloadAdjacentPages(secondaryPager);
    }


    public void collapsePanels()
    {
        setPanelsExpanded(false);
    }


    public void updatePagerPosition()
    {
        int pdMode = getAudioLibrary().getPaneOffset();
        applyOffsetToPanes(pdMode);
        notifyAdjacentPages(leftPager, pdMode);
        notifyAdjacentPages(secondaryPager, pdMode);
    }


    public void playSelectedSegment(IndexGroup m)
    {
        if (canInteract())
        {
            if (Permissions.hasInternet(requireContext()))
            {
                confirmVideoDownload(m);
            }
            else
            {
                showMessage(getLocalizedString("Audio_Download_Connect"));
            }
        }
    }


    @Override
    public void layoutControls(int left, int top, int right, int bottom)
    {
        updateSeparatorPosition();
    }


    public void resetPlayer()
    {
        ChapterFragment frg = getCurrentPanel();
        if (frg != null)
        {
            frg.requestLookUp();
        }
    }


    public Section2 getPlaybackInfo()
    {
        ChapterFragment frg = getLeftPageHolder();
        return frg != null ? frg.getEditorHelper() : null;
    }


    public void seekToPosition(int position)
    {
        ChapterFragment frg = getLeftPageHolder();
        if (frg != null)
        {
            frg.scrollToPage(position);
        }
    }


    public void setPlayMode(int index)
    {
        // The old panel's selection is cleared only when the active panel really changes.
        if (activePanelIndex != index)
        {
            stopAudio2();
            activePanelIndex = index;
        }
    }


    public void applyModeOne()
    {
        if (requestStoragePermission(207))
        {
            applyPlaybackMode(1);
        }
    }


    public void pausePlayer()
    {
        ChapterFragment pg = getCurrentPanel();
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

        // Resumes the pages on both sides. On the first page the previous index is -1.
        int pageIndex = currentPage - 1;
        resumePageAt(pageIndex);
        int nextPageIndex = currentPage + 1;
        resumePageAt(nextPageIndex);
    }


    public void stopAudio2()
    {
        ChapterFragment pg = getCurrentPanel();
        if (pg != null)
        {
            pg.clearSelectionState();
        }
    }


    public void handleAction(int id)
    {
        // Ids other than 100, 101 and 102 are ignored.
        switch (id)
        {
        case 100:
            ChapterFragment pg = getCurrentPanel();
            if (pg != null)
            {
                pg.shareSelection();
            }

            break;
        case 101:
            applyModeOne();
            break;
        case 102:
            applyModeTwo();
            break;
        default:
            break;
        }
    }


    public void applyModeTwo()
    {
        if (requestStoragePermission(208))
        {
            applyPlaybackMode(2);
        }
    }


    public void refreshPagers()
    {
        int pdLen = getAudioLibrary().getPaneLength();
        updateFragmentsValue(pdLen);
        applyPagerValue(leftPager, pdLen);
        applyPagerValue(secondaryPager, pdLen);
    }


    public void showPlayer()
    {
        showAndInitializePlayer(false);
    }


    /**
     * Rebuilds playback for the current selection. It clears selection and pending panels first.
     * With no track it falls back to onNoAudioFound. Streamed tracks are prepared asynchronously,
     * and others play directly.
     */
    public void showAndInitializePlayer(boolean preparing)
    {
        BibleReader libState = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.toText(preparing));
        stopAudio2();
        clearPendingViews();
        Locator selection = currentPosition();
        Term term = selection.getTerm();
        Audio track = resolveTrack(selection);
        if (track == null)
        {
            onNoAudioFound();
        }
        else
        {
            MediaSource source = getFileType(track);
            SourceType sourceType = source != null ? source.getType() : SourceType.NONE;
            if (hasFilePermission(source, 201))
            {
                // For this source type the track's source id is replaced by the listener's alias
                // when one is given for the current book, page and term.
                if (sourceType == SourceType.FCBH)
                {
                    Bible editing = firstTrack();
                    String alias = getPlaybackListener().getSourceAlias(editing, selection.getPage(), selection.getTerm());
                    if (alias != null)
                    {
                        track.getDetails().setSourceId(alias);
                    }
                }

                if (!track.isLoaded())
                {
                    getPlaybackSession().setLocation(selection);
                }

                currentSection = null;
                // With highlighting on, the selection is cleared when the track has no timings.
                // With it off, the selection is cleared when the track is already loaded.
                boolean forceOverride = libState.hasHighlight() ? !track.hasTimings() : track.isLoaded();
                if (forceOverride)
                {
                    clearSelection();
                }

                DataSource mgr = getPlaybackController();
                // The controller is reset before any new track is queued or played.
                mgr.reset();
                if (track.isStreamed())
                {
                    // The PREPARING state is shown only when the caller asked for it. showPlayer
                    // passes false.
                    if (preparing)
                    {
                        applyAudioState(PlaybackState.PREPARING);
                    }

                    queueAudioFiles(track);
                    Action onSuccess = new Action()
                    {
                        @Override
                        public void onReady()
                        {
                            // Uses the term and flag captured at the start of this call, even if
                            // the selection changes before the player is ready.
                            AudioPlayerFragment.notifySegmentChanged(AudioPlayerFragment.this, term, preparing);
                        }
                    };
                    Player primary = mgr.getActivePlayer();
                    prepareAudioThen(primary, onSuccess);
                }
                else
                {
                    playTrack(track);
                }
            }
        }
    }


    public void stopPlaybackAll()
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


    public void resumePlayback()
    {
        ChapterFragment frg = getLeftPageHolder();
        if (frg != null)
        {
            frg.replayVideo();
        }

        ChapterFragment frgAlt = getRightPageHolder();
        if (frgAlt != null)
        {
            frgAlt.replayVideo();
        }
    }


    public void flushBuffers()
    {
        ChapterFragment pg = getCurrentPanel();
        if (pg != null)
        {
            pg.requestCopy();
        }
    }


    public void updateBottomPanel()
    {
        if (audioControlsLayout != null)
        {
            if (isCurrentBookAvailable())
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


    public boolean prepareSection(Bible show, boolean note)
    {
        // The chapter select bar is built on first use. The return value tells whether it had
        // content and was shown.
        if (chapterSelectBar == null)
        {
            addTextSelectButtons(show);
        }

        setControlsVisible(note);
        boolean visible = false;
        if (chapterSelectBar.hasContent())
        {
            updateBottomPanel();
            showPageHolder(chapterSelectBar);
            visible = true;
        }

        return visible;
    }


    public void clearPendingViews()
    {
        hidePageHolder(bottomToolbar);
        hidePageHolder(chapterSelectBar);
        // The audio state is refreshed only in immersive mode.
        if (!!isImmersiveMode())
        {
            refreshAudioState();
        }
    }


    /**
     * Pauses both the active player and the callback player if it is playing. It clears the
     * repeat-selection waiting flag so a pending repeat does not resume, then shows the paused
     * state.
     */
    public void onFocusLost()
    {
        releaseScreenAndAudio();
        AudioPlayer plr = getPlaybackSettings();
        if (DataSource.isPlaying(plr))
        {
            plr.pause();
        }

        AudioPlayer cb = getPlaybackCallbacks();
        if (cb != null && getPlaybackMode() == PlaybackState.PLAYING)
        {
            cb.pause();
        }

        getSettingsStore().putBoolean("repeat-selection-waiting", false);
        scheduleFragmentRefresh();
        applyAudioState(PlaybackState.PAUSED);
        updateTransition(PlaybackState.PAUSED);
    }


    public void animatePanels()
    {
        // Runs only while the controls are hidden. Calling it when they are shown does nothing.
        if (seekBar == null || audioControlsLayout == null || !controlsHidden)
        {
            return;
        }

        audioControlsLayout.setVisibility(View.VISIBLE);
        boolean isPlaying = getPlaybackController().getState() == PlaybackState.PLAYING;
        AnimationSet animSet = new AnimationSet(true);
        // Slides in from one control-bar height below over 500 ms.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, audioControlsLayout.getHeight(), 0);
        slideIn.setDuration(500);
        animSet.addAnimation(slideIn);
        if (isPlaying)
        {
            // While playing, the bar slides back out at 2500 ms over 1500 ms. It therefore stays
            // fully shown for about 2 s after the 500 ms slide-in.
            TranslateAnimation hideAfter = new TranslateAnimation(0, 0, 0, audioControlsLayout.getHeight());
            hideAfter.setDuration(1500);
            hideAfter.setStartOffset(2500);
            animSet.addAnimation(hideAfter);
        }

        // Keeps the end position of the last animation, so the bar stays off-screen after the
        // hide.
        animSet.setFillAfter(true);
        if (headerLayout != null && !isImmersiveMode())
        {
            AnimationSet headerSet = new AnimationSet(true);
            // The header moves the other way, starting one header height above.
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
        // Hidden again only when the hide animation was added, that is while playing.
        controlsHidden = isPlaying;
    }


    public void searchAndPlay(String term, final AudioPlayer.Callback cb)
    {
        Locator loc = currentPosition();
        Device hit = null;
        // An empty term finds nothing, so the call does nothing.
        if (StringUtils.isNotEmpty(term))
        {
            BibleReader libState = getLibrary();
            int page = loc.getPage();
            hit = libState.findTrackFile(term, page);
        }

        if (hit != null)
        {
            clearViews();
            FileCallbacks cbs = new FileCallbacks()
            {
                @Override
                public void onFileReady(AudioEvent ev)
                {
                    AudioPlayer settings = AudioPlayerFragment.getCurrentAudio(AudioPlayerFragment.this);
                    Player player = AudioPlayerFragment.getMediaPlayer(AudioPlayerFragment.this, settings);
                    player.setTrack(ev.getTrack());
                    // When the track completes it is started again, so it repeats until stopped.
                    settings.setOnCompleteListener(new AudioPlayer.Completion()
                    {
                        @Override
                        public void onComplete(AudioPlayer item)
                        {
                            item.start();
                        }
                    });
                    settings.setCallback(cb);
                    AudioPlayerFragment.this.startPlayback(ev.getTrack(), player.getAudioPlayer());
                }


                @Override
                public void onFileStreaming(AudioEvent ev)
                {
                    // A streaming file is handled exactly like a ready one.
                    onFileReady(ev);
                }


                @Override
                public void onFileDownload(AudioEvent ev)
                {
                    Bible ks = AudioPlayerFragment.getCurrentBook(AudioPlayerFragment.this);
                    Locator sel = AudioPlayerFragment.getCurrentSelection(AudioPlayerFragment.this);
                    // The request is built for the current page with verse 0.
                    AudioRequest fileInfo = new AudioRequest(ks, sel.getPage(), 0, ev.getTrack());
                    AudioPlayerFragment.this.startFileAction(fileInfo, true, (PlayRequest)ev);
                }


                @Override
                public void onFileError(AudioEvent ev)
                {
                    AudioPlayerFragment.this.showAudioNotFound(ev.getTrack().getFileName());
                }

            };
            MediaSource fileType = getMediaSource(hit);
            findAudioFile(new PlayRequest(loc.getPage(), fileType, hit, null), cbs);
        }
    }


    @Override
    public void onAttach(@NonNull Context ctx)
    {
        super.onAttach(ctx);
        if (ctx instanceof Activity)
        {
            Activity a = (Activity)ctx;

            try
            {
                // Each cast failure is rethrown with a message naming the required interface. A
                // non-Activity context skips all three, leaving the listeners null.
                pageChangeListener = (ViewPager.OnPageChangeListener)a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a + " must implement OnPageChangeListener");
            }

            try
            {
                audioEventListener = (OnAudioEventListener)a;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(a + " must implement OnAudioEventListener");
            }

            try
            {
                mediaSessionHandle = (ChapterFragment.OnSelectedTextListener)a;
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
        // Only permanent and transient focus loss pause playback. Focus gain and can-duck losses
        // are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            onFocusLost();
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration c)
    {
        super.onConfigurationChanged(c);
        // The flag is raised only while the layout is rebuilt. A split-view page gets a full
        // rebuild, two-pane mode only reloads arguments, and other layouts are untouched.
        configuringLayout = true;
        if (Book.hasSplitView(currentPosition().getPage()))
        {
            resetLayout();
            loadArguments();
            setupPanels();
            scheduleControlsHide();
        }
        else if (getAudioLibrary().getLayoutMode() == LayoutMode.TWO_PANE)
        {
            loadArguments();
        }

        configuringLayout = false;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup holder, Bundle instance)
    {
        // Reset in finally so that a failed inflate cannot leave the flag raised.
        configuringLayout = true;
        prepareFragment();
        logEvent("onCreateView");

        try
        {
            rootView = inflater.inflate(LayoutIds.readerFragment, holder, false);
            setupTabListener();
            clearViewReferences();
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
        // Cancels with interruption so a running download stops before the fragment goes away.
        if (downloadTask != null)
        {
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
        // Listeners are set again on every player, since the fragment may have been paused while
        // they played. The keep-alive is restarted if playback is still running.
        DataSource playbackController = getPlaybackController();
        if (playbackController != null)
        {
            for (Player player : playbackController.getPlayers())
            {
                setPlayerListener(player.getAudioPlayer());
            }

            AudioPlayer settings = getPlaybackCallbacks();
            applyPlaybackStyle(settings);
        }

        if (isPlaying2())
        {
            startKeepAlive();
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();
        releaseScreenAndAudio();
    }


    /**
     * Keeps the screen on, takes audio focus and starts a new ticker thread. pendingUpdate holds
     * the ticker from the most recent call.
     */
    public void startKeepAlive()
    {
        if (rootView != null)
        {
            rootView.setKeepScreenOn(true);
        }

        requestAudioFocus();
        pendingUpdate = new KeepAliveTicker();
        (new Thread(pendingUpdate)).start();
    }


    protected void onPageChangedInternal()
    {
        highlightSegment(currentSection, 1);
        collapsePanel();
    }


    public void resumePlayback2()
    {
        DataSource manager = getPlaybackController();
        Player player = manager.getActivePlayer();
        startSegment(player);
    }


    public void startSegment(Player player)
    {
        if (player != null)
        {
            AudioPlayer settings = player.getAudioPlayer();
            AudioPlayer playerArg = getPlaybackCallbacks();
            boolean allowCallbacks = settings != null || playerArg != null;
            boolean allowMedia = settings != null ? settings.usesSecondPane() : false;
            // Proceeds only when at least one of the two players exists, playback is not paused
            // and the player is ready.
            if (allowCallbacks)
            {
                if (!isPaused() && player.isReady())
                {
                    if (!player.isTracked())
                    {
                        trackPlaybackEvents(player);
                    }

                    updatePlaybackController(settings, playerArg);
                    getLibrary().setSearchText("");
                    setUserScrolling(true);
                    applyAudioState(PlaybackState.PLAYING);
                    updateTransition(PlaybackState.PLAYING);
                    startKeepAlive();
                    // Refreshes the right page when the player uses the second pane, otherwise the
                    // left page.
                    if (allowMedia)
                    {
                        refreshRightPageDelayed();
                    }
                    else
                    {
                        refreshLeftPageDelayed();
                    }

                    // Page audio is fetched automatically only when auto-download is on and the
                    // host is not busy.
                    if (shouldAutoDownload() && !getPlaybackHost().isBusy())
                    {
                        playPageAudio();
                    }
                }

            }
        }
    }


    public void setPlaybackOffset(int pause)
    {
        ChapterFragment pg = getCurrentPanel();
        if (pg != null)
        {
            pg.highlightSelected(pause);
        }
    }


    @Override
    protected void onFileReady(AudioRequest fileInfo, boolean fromMedia, PlayRequest playRequest)
    {
        MediaSource source = getMediaSource(fileInfo.getTrack());
        String fileId = getPlaybackSession().getLocalPath(fileInfo.getBible(), source, fileInfo.getTrack().getFileName());
        // A local file means no download is needed. The player is started only when the request
        // came from media. An empty path triggers a download.
        if (StringUtils.isNotEmpty(fileId))
        {
            if (fromMedia)
            {
                setProgressVisible(false);
                onFileFound(playRequest);
            }
        }
        else
        {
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
        // Controls are built only once. A footer is built when the current book is available,
        // plain controls otherwise.
        if (audioControlsLayout == null)
        {
            LinearLayout container = (LinearLayout) rootView.findViewById(ViewIds.controlsContainer);
            if (isCurrentBookAvailable())
            {
                buildFooter(container);
            }
            else
            {
                buildControls(container);
            }
        }

        Locator lastSelection = currentPosition();
        Audio sourceTrack = resolveTrack(lastSelection);
        // An unloaded track gets the current location so it loads for this selection.
        if (sourceTrack != null && !sourceTrack.isLoaded())
        {
            getPlaybackSession().setLocation(lastSelection);
        }

        applyBarBackground();
        refreshAudioState();
    }


    public Bible getCurrentPlayer()
    {
        // Any panel index above 0 selects the second track.
        return activePanelIndex > 0 ? secondTrack() : firstTrack();
    }


    public void resetPagers()
    {
        if (hasLibrary())
        {
            getLibrary().refreshVerseFlags();
            refreshPager(leftPager);
            refreshPager(secondaryPager);
        }
    }


    public String getTitle()
    {
        return isReversedLayout() ? getSelectedBook().getBookId() : bookId2;
    }


    /**
     * Releases screen and audio before clearing views, then shows the paused state.
     */
    public void stopAndReset()
    {
        releaseScreenAndAudio();
        clearViews();
        releaseAudio();
        scheduleFragmentRefresh();
        clearCurrentSections();
        applyAudioState(PlaybackState.PAUSED);
        updateTransition(PlaybackState.PAUSED);
    }


    /**
     * Background download of one track for a given book and verse. On finish it plays the track
     * only if that position is still selected.
     */
    private class AudioDownloadTask extends DownloadTask.Base
    {
        private final String bookTitle;
        private final int segmentIndex;
        private final PlayRequest request;
        private final boolean mediaAvailable;

        public AudioDownloadTask(TaskContext parent, String bookName, int sel_index, PlayRequest request)
        {
            super(parent);
            this.bookTitle = bookName;
            this.segmentIndex = sel_index;
            this.request = request;
            // The feature flag is read once, when the task is built, not when the download runs.
            this.mediaAvailable = !AudioPlayerFragment.this.getAudioLibrary().getFeatures().hasFeature("audio-no-media-file");
        }


        /**
         * Runs the fetch. A non-empty result path becomes the track's alias and marks the track
         * active. An empty path leaves the track as it was.
         */
        private void performDownload()
        {
            DownloadManager manager = AudioPlayerFragment.this.getLibraryHost().getDownloadManager();
            manager.setDownloading(true);
            Device tafFile = request.getTrack();
            String path = manager.fetch(request, null);
            if (StringUtils.isNotEmpty(path))
            {
                tafFile.setAlias(path);
                tafFile.setActive(true);
            }

            // If the session stopped during the download, the controls are reset and nothing
            // plays.
            if (AudioPlayerFragment.this.getPlaybackSession().isStopped())
            {
                AudioPlayerFragment.resetControls(AudioPlayerFragment.this);
            }
            else
            {
                AudioPlayerFragment.this.setProgressVisible(false);
                BibleReader libState = AudioPlayerFragment.this.getLibrary();
                if (libState != null)
                {
                    // With no current chapter the name is "", and with no current verse the number
                    // is 1. This makes the check below fail unless the task was created for verse
                    // 1 of a book whose id is "".
                    String chapterName = libState.getCurrentChapter() != null ? libState.getCurrentChapter().getBookId() : "";
                    int sel = libState.getCurrentVerse() != null ? libState.getCurrentVerse().getNumber() : 1;
                    // The finished file plays only if the reader is still on the same book and
                    // verse that started the download. Navigating away leaves it downloaded but
                    // silent.
                    if (chapterName.equals(bookTitle) && sel == segmentIndex)
                    {
                        AudioPlayerFragment.onAudioStateStatic(AudioPlayerFragment.this, request);
                    }
                }
            }
        }


        @Override
        protected void onDownloadPaused()
        {
            applyAudioState(PlaybackState.PAUSED);
        }


        @Override
        protected long getTimeoutMillis()
        {
            return AudioPlayerFragment.this.getAudioLibrary().getDownloadTimeout();
        }


        @Override
        protected String buildFileName(Permissions dirInfo, String fileName)
        {
            // With more than one collection the subfolder is the first Bible's title. Otherwise
            // the subfolder is "Download". Either way it sits under the app folder name inside the
            // audio folder.
            return TextUtils.joinPath(dirInfo.getAudioFolder(fileName), TextUtils.joinPath(AudioPlayerFragment.this.getAppController().getFolderName(), AudioPlayerFragment.this.getLibrary().getCollections().size() > 1 ? ((Bible) AudioPlayerFragment.this.getLibrary().getBibles().get(0)).getTitle() : "Download"));
        }


        @Override
        protected long getChunkSize()
        {
            return 512L;
        }


        @Override
        protected String getDisplayTitle()
        {
            return AudioPlayerFragment.this.getDownloadMessage(getItemName());
        }


        @Override
        protected String getSubtitle()
        {
            return AudioPlayerFragment.this.getDownloadTitle(getItemName());
        }


        @Override
        protected boolean hasMediaFile()
        {
            return mediaAvailable;
        }


        @Override
        protected boolean isOfflineAllowed()
        {
            // Once the playback session is stopped, offline use is reported as not allowed.
            return !AudioPlayerFragment.this.getPlaybackSession().isStopped();
        }


        @Override
        protected void onExecute()
        {
            if (!isAborted())
            {
                performDownload();
            }
        }


        @Override
        protected void onCancelled(String fileName)
        {
            applyAudioState(PlaybackState.PAUSED);
        }

    }



    /**
     * Background loop that keeps posting refresh messages to the fragment's handler while playback
     * runs. It ends only through stop().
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
            // Repeat mode, highlight colouring and tab visibility are read once, when the thread
            // starts. Later changes take effect only when a new ticker is started.
            RepeatMode repeatMode = AudioPlayerFragment.getPlayerState(AudioPlayerFragment.this);
            // Ticks are 20 ms in repeat-selection mode and 50 ms otherwise. So messages 0 and 1 go
            // out every 80 ms or every 200 ms.
            int sleepInterval = repeatMode == RepeatMode.REPEAT_SELECTION ? 20 : 50;
            Locator material = AudioPlayerFragment.getCurrentSelection(AudioPlayerFragment.this);
            Term section = material.getTerm();
            boolean hasColor = section != null && section.isHighlightingEnabled() && section.getHighlightStyle().getColorMode() != ColorMode.NONE;
            boolean tabsVisible = AudioPlayerFragment.getTabContainer(AudioPlayerFragment.this) != null && AudioPlayerFragment.getTabContainer(AudioPlayerFragment.this).getVisibility() == View.VISIBLE;
            ticks:
            while (true)
            {
                int index = 0;
                while (!stopRequested.get())
                {
                    if (index == 0)
                    {
                        AudioPlayerFragment.getHandler(AudioPlayerFragment.this).sendEmptyMessage(0);
                        if (hasColor)
                        {
                            AudioPlayerFragment.getHandler(AudioPlayerFragment.this).sendEmptyMessage(1);
                        }
                    }

                    if (tabsVisible)
                    {
                        AudioPlayerFragment.getHandler(AudioPlayerFragment.this).sendEmptyMessage(2);
                    }

                    // An interrupt only cuts the current sleep short. The loop ends only after
                    // stop() has been called.
                    try
                    {
                        Thread.sleep(sleepInterval);
                    }
                    catch (InterruptedException ignored)
                    {
                    }

                    ++index;
                    if (index == 4)
                    {
                        // This restarts the outer loop, which resets index to 0, so index stays in
                        // 0..3.
                        continue ticks;
                    }
                }

                return;
            }
        }

    }

}

package app.reader.fragments;

import android.app.Activity;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.sil.app.android.common.components.CustomViewPager;

import app.songs.PageAdapter;
import audio.AudioFile;
import audio.AudioSource;
import app.caption.SourceType;
import app.bible.AudioItem;
import bible.Book;
import bible.Chapter;
import bible.ChapterAudio;
import app.bible.Locator;
import bible.Selection;
import bible.TimingList;
import common.ImageUtils;
import common.MediaLoader;
import ids.FragmentIds;
import media.AudioPlayer;
import media.PlaybackState;
import playback.AudioEventListener;
import playback.AudioRequest;
import playback.PlayRequest;
import playback.Playback;
import res.Attr;
import res.Ids;
import app.search.SortedNameList;
import styles.ElementTypeMap;
import tasks.Action;
import tasks.FileCallback;
import util.FileUtils;
import util.StringUtils;

/** Fragment showing book pages in pagers, with navigation through synchronised chapter audio. */
public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.PageListener, AudioManager.OnAudioFocusChangeListener {
    private TextView titleText;
    private AppCompatImageButton playButton;
    private AppCompatImageButton backButton;
    private String bookId;
    private AppCompatImageButton previousButton;
    private SortedNameList audioHelper;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton moreButton;
    private AppCompatImageButton collapseButton;
    private View divider;
    private CustomViewPager mainPager;
    private CustomViewPager secondaryPager;
    private PageAdapter pagerAdapter;
    private float dragStartPosition;
    private LinearLayout contentLayout;
    private Field cachedField;
    private long dragStartTime;
    private float dragX;
    private float dragY;
    private AudioItem currentSection = null;
    private String currentHref = null;
    private AudioEventListener audioEventListener = null;
    private ChapterFragment.OnSelectedTextListener selectedTextListener = null;
    private boolean updatingPages = false;

    // mode 0: previous chapter, 1: previous audio item, 2: next audio item, 3: next chapter
    private void navigateToChapter(int mode, AudioPlayer player) {
        Locator locator = getCurrentLocator();
        Book book = locator.getBook();
        Chapter chapter = locator.getChapter();
        ChapterAudio audio = getChapterAudio(locator);
        int indexOf;
        // With no current section or no audio, indexOf stays -1, so "next item" (mode 2) starts at
        // index 0.
        if (currentSection != null && audio != null) {
            indexOf = audio.getTimings().indexOf(currentSection);
        } else {
            indexOf = -1;
        }
        int chapterNumber = chapter.getNumber();
        // Audio is paused before any seek or chapter change and resumed at the end, so no steps
        // are heard mid-move.
        boolean wasPlaying = Playback.isPlaying(player);
        if (wasPlaying) {
            pauseAudio();
        }
        clearHighlights();
        boolean moved = false;
        if (mode == 0) {
            Locator previous = getPreviousLocator();
            if (previous != null) {
                int number = previous.getChapter().getNumber();
                boolean bookChanged = book != previous.getBook();
                if (bookChanged) {
                    book = previous.getBook();
                    getLibrary().setCurrentBook(book);
                }
                setAudioChapter(player, book, number);
                // A new book, or a book with one file per chapter, needs that chapter's audio
                // loaded. Otherwise one file spans all chapters, so the player seeks within it to
                // the chapter's first timing item.
                if (bookChanged || !book.hasSingleAudioFile()) {
                    playChapterAudio(wasPlaying);
                    moved = true;
                } else {
                    ChapterAudio previousAudio = getChapterAudio(previous);
                    if (previousAudio != null && previousAudio.hasTiming()) {
                        AudioItem item = previousAudio.getTimings().findForChapter(number);
                        if (item != null) {
                            seekTo(player, item.getStartTime());
                            currentSection = item;
                            moved = true;
                        }
                    }
                }
            }
        } else if (mode == 1) {
            int index = indexOf - 1;
            // An index of 0 or more implies a current section was found in non-null audio, so
            // audio.hasTiming() is only reached when audio is set. With indexOf at -1 the index is
            // -2 and nothing happens.
            if (index >= 0 && audio.hasTiming()) {
                AudioItem item = audio.getTimings().get(index);
                // The item id starts with its chapter number. If it names another chapter, the
                // shown chapter is switched before seeking; otherwise only the highlight moves.
                int itemChapter = StringUtils.parseLeadingInt(item.getId());
                if (itemChapter != chapterNumber) {
                    setAudioChapter(player, book, itemChapter);
                    seekTo(player, item.getStartTime());
                    currentSection = item;
                    moved = true;
                } else {
                    playAudioItem(player, item);
                }
            }
        } else if (mode == 2) {
            if (audio != null && audio.hasTiming()) {
                int index = indexOf + 1;
                if (index < audio.getTimings().size()) {
                    AudioItem item = audio.getTimings().get(index);
                    int itemChapter = StringUtils.parseLeadingInt(item.getId());
                    if (itemChapter != chapterNumber) {
                        setAudioChapter(player, book, itemChapter);
                        seekTo(player, item.getStartTime());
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
                int number = next.getChapter().getNumber();
                boolean bookChanged = book != next.getBook();
                if (bookChanged) {
                    book = next.getBook();
                    getLibrary().setCurrentBook(book);
                }
                setAudioChapter(player, book, number);
                if (bookChanged || !book.hasSingleAudioFile()) {
                    // The next chapter is loaded without starting; when audio was playing, the
                    // delayed resume below restarts it.
                    playChapterAudio(false);
                    moved = true;
                } else {
                    ChapterAudio nextAudio = getChapterAudio(next);
                    AudioItem item;
                    if (nextAudio != null && nextAudio.hasTiming() && (item = nextAudio.getTimings().findForChapter(number)) != null) {
                        seekTo(player, item.getStartTime());
                        currentSection = item;
                        moved = true;
                    }
                }
            }
        }
        // A move to another chapter resumes only after 2000 ms, or refreshes after 1500 ms when
        // paused. Steps inside the same chapter leave moved false and resume at once.
        if (wasPlaying) {
            if (moved) {
                resumeAudioAfter(2000);
            } else {
                resumeAudio();
            }
        } else if (moved) {
            refreshAfter(1500);
        }
    }

    private boolean resizeVertical(int size) {
        // The size is clamped to [0, content height − divider height]. For example, content 1000
        // and divider 20 turn 1200 into 980 and −5 into 0.
        int max = Math.max(0, size);
        int measuredHeight = contentLayout.getMeasuredHeight();
        int min = Math.min(max, measuredHeight - divider.getMeasuredHeight());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainPager.getLayoutParams();
        int height = layoutParams.height;
        // A height of -1 is MATCH_PARENT, so the measured content height stands in for it.
        int currentHeight = height != -1 ? height : measuredHeight;
        // When the secondary pane has no height, the main pane may not grow further; shrinking is
        // still allowed.
        if (secondaryPager.getMeasuredHeight() < 1 && min > currentHeight) {
            return false;
        }
        // If the divider is taller than the content, min is negative and the old height is kept.
        // The params are still reapplied and the change reported.
        if (min >= 0) {
            layoutParams.height = min;
            // Zero weight makes the explicit height win over the weighted share.
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        mainPager.setLayoutParams(layoutParams);
        onPaneSizeChanged(layoutParams.height);
        return true;
    }

    /**
     * Static accessors like this one let other classes reach this fragment's private members.
     */
    static float accessDragStartPosition(AudioPlayerFragment fragment) {
        return fragment.dragStartPosition;
    }

    static void accessOnSeek(AudioPlayerFragment fragment, int value) {
        fragment.onSeek(value);
    }

    private void updatePageScroll(CustomViewPager pager, int position, int value) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            // Only fragments that are already resumed are scrolled; others are skipped.
            if (fragment.isResumed()) {
                fragment.scrollToPosition(value);
            }
        }
    }

    private Locator getPreviousLocator() {
        Chapter chapter = getCurrentChapter();
        Locator locator = getLibrary().findPreviousChapter(getBookCollection(), getCurrentBook(), chapter);
        if (locator != null) {
            // Finding the previous chapter also stores it as the reader state locator; callers
            // need not move there.
            getReaderState().setLocator(locator);
        }
        return locator;
    }

    private void playAudioItem(AudioPlayer player, AudioItem item) {
        // A null item still clears currentSection and is passed on to highlightItem.
        if (item != null) {
            seekTo(player, item.getStartTime());
        }
        currentSection = item;
        highlightItem(item, 2);
    }

    private boolean resize(int size) {
        if (isVerticalLayout()) {
            return resizeVertical(size);
        }
        return resizeHorizontal(size);
    }

    private void updateAdjacentPages(CustomViewPager pager, int value) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            int currentItem = pager.getCurrentItem();
            // Only the neighbours of the current page are updated, each inside the adapter's
            // bounds.
            if (currentItem > 0) {
                updatePageScroll(pager, currentItem - 1, value);
            }
            if (adapter != null && currentItem < adapter.getCount() - 1) {
                updatePageScroll(pager, currentItem + 1, value);
            }
        }
    }

    static SortedNameList accessAudioHelper(AudioPlayerFragment fragment) {
        return fragment.audioHelper;
    }

    static void accessSeekTo(AudioPlayerFragment fragment, AudioPlayer player, long time) {
        fragment.seekTo(player, time);
    }

    private void updateCurrentLayouts(int value) {
        ChapterFragment mainFragment = getMainChapterFragment();
        if (mainFragment != null) {
            mainFragment.applyLayout(value);
        }
        ChapterFragment secondaryFragment = getSecondaryChapterFragment();
        if (secondaryFragment != null) {
            secondaryFragment.applyLayout(value);
        }
    }

    private int getDurationResource(long duration) {
        // More than 10000 ms counts as long; exactly 10000 ms is short.
        return duration > 10000L ? Ids.longDuration : Ids.shortDuration;
    }

    private void updatePagerPosition(boolean animate) {
        if (mainPager != null) {
            if (animate) {
                // Page events are blocked for 1000 ms while the animated page change runs.
                blockPageEvents(1000);
            }
            // updatingPages is true only while the pagers are moved from code, so page-change
            // callbacks can tell these moves from user swipes.
            updatingPages = true;
            Book book = getCurrentBook();
            int index = getPagerIndex(book);
            mainPager.setCurrentItem(index, animate);
            ChapterFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.onBecameCurrent();
            }
            if (secondaryPager != null) {
                syncSecondaryPager(animate);
            }
            updatingPages = false;
            // audioEventListener is dereferenced without a null check, so it must be set before
            // this runs with a pager present.
            audioEventListener.onBookSelected(book);
        }
    }

    private boolean resizeHorizontal(int size) {
        int max = Math.max(0, size);
        int measuredWidth = contentLayout.getMeasuredWidth();
        int min = Math.min(max, measuredWidth - divider.getMeasuredWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainPager.getLayoutParams();
        int width = layoutParams.width;
        int currentWidth = width != -1 ? width : measuredWidth;
        if (secondaryPager.getMeasuredWidth() < 1 && min > currentWidth) {
            return false;
        }
        if (min >= 0) {
            layoutParams.width = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        mainPager.setLayoutParams(layoutParams);
        // In right-to-left layouts the pane size is measured from the right edge. For example,
        // content 1080 with width 400 reports 680.
        onPaneSizeChanged(isRightToLeft() ? contentLayout.getMeasuredWidth() - layoutParams.width : layoutParams.width);
        return true;
    }

    private void updateNavigationButtons() {
        ChapterAudio audio = getChapterAudio(getCurrentLocator());
        boolean enabled = audio != null && audio.hasTiming();
        // Play and back stay enabled; previous and next need timing data.
        setButtonEnabled(playButton, true);
        setButtonEnabled(backButton, true);
        setButtonEnabled(previousButton, enabled);
        setButtonEnabled(nextButton, enabled);
    }

    static ChapterFragment.OnSelectedTextListener accessSelectedTextListener(AudioPlayerFragment fragment) {
        return fragment.selectedTextListener;
    }

    static void accessSetControlsVisible(AudioPlayerFragment fragment, boolean visible) {
        fragment.setControlsVisible(visible);
    }

    private void updatePageLayout(CustomViewPager pager, int position, int value) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.applyLayout(value);
            }
        }
    }

    private void refreshAudioChapter() {
        ChapterFragment fragment = getAudioChapterFragment();
        if (fragment != null) {
            fragment.refresh();
        }
    }

    private void setButtonIcon(AppCompatImageButton button, int drawableId, int color) {
        if (button != null) {
            button.setImageDrawable(ImageUtils.tint(ResourcesCompat.getDrawable(getResources(), drawableId, null), color));
        }
    }

    static Handler accessMessageHandler(AudioPlayerFragment fragment) {
        return fragment.messageHandler;
    }

    static void accessSetPagingEnabled(AudioPlayerFragment fragment, boolean enabled) {
        fragment.setPagingEnabled(enabled);
    }

    /**
     * Timing items are cleared by item id; without timings, each audio file id is cleared instead.
     */
    private void clearAllHighlights() {
        ChapterAudio audio = getChapterAudio(getCurrentLocator());
        if (audio != null) {
            if (audio.hasTiming()) {
                Iterator<AudioItem> iterator = audio.getTimings().iterator();
                while (iterator.hasNext()) {
                    removeItemHighlight(iterator.next());
                }
            } else if (audio.hasAudioFiles()) {
                for (AudioFile file : audio.getAudioFiles()) {
                    removeHighlight(file.getId());
                }
            }
        }
        currentSection = null;
        currentHref = null;
        refreshHighlights();
    }

    private void loadSelectionAudio(Selection selection, String path, int mode) {
        String title = getSelectionTitle(selection, mode);
        MediaLoader.Listener listener = new MediaLoader.Listener() {};
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            getContentHelper().prepare();
            path = getContentHelper().getFilePath(uri);
        }
        Chapter chapter = getCurrentLocator().getChapter();
        getMediaLoader().load(selection, chapter.getId(), path, title, listener, true);
    }

    private void openNextBook(boolean play) {
        Book book = getLibrary().getCollectionFor(getCurrentBook()).getBookAfter(getCurrentBook());
        if (book != null) {
            getLibrary().loadBook(book);
            List<Chapter> chapters = getChapters(book);
            // The book is loaded before its chapters are read. Nothing changes unless its first
            // chapter exists and is available.
            if (chapters != null && !chapters.isEmpty()) {
                Chapter chapter = chapters.get(0);
                if (chapter.isAvailable()) {
                    getLibrary().setCurrentBook(book);
                    setCurrentChapter(chapter);
                    updatePagerPosition(true);
                    playChapterAudio(play);
                }
            }
        }
    }

    public static AudioPlayerFragment newInstance(String bookId) {
        AudioPlayerFragment frag = new AudioPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("book-id", bookId);
        // Each instance gets the next id from FragmentIds.
        bundle.putInt("fragment-id", FragmentIds.next());
        frag.setArguments(bundle);
        return frag;
    }

    private void setButtonLayout(AppCompatImageButton button, int leftMargin, int rightMargin, int width, int height, int weight) {
        // A weight is set only when positive.
        LinearLayout.LayoutParams params = weight > 0 ? new LinearLayout.LayoutParams(width, height, weight)
                : new LinearLayout.LayoutParams(width, height);
        params.setMargins(leftMargin, 0, rightMargin, 0);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    static void accessSetDragX(AudioPlayerFragment fragment, float x) {
        fragment.dragX = x;
    }

    static void accessSetCurrentChapter(AudioPlayerFragment fragment, Chapter chapter) {
        fragment.setCurrentChapter(chapter);
    }

    private void clearHighlights() {
        removeItemHighlight(currentSection);
        removeHighlight(currentHref);
    }

    private void startCountdown(int duration) {
        // This is a daemon timer, so a pending countdown does not keep the process alive.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Playback playback = AudioPlayerFragment.this.getPlayback();
                playback.decrementCountdown();
                // run() executes on the timer thread. The timer is cancelled at zero, and the
                // start step is posted to the main looper 100 ms later.
                if (playback.getCountdown() == 0) {
                    timer.cancel();
                    timer.purge();
                    AudioPlayerFragment.accessFinishCountdown(AudioPlayerFragment.this);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioPlayerFragment.accessStartAfterCountdown(AudioPlayerFragment.this);
                        }
                    }, 100L);
                }
            }
        };
        // The tick period is the total duration split across the countdown steps. For example,
        // 3000 ms with a countdown of 3 gives 1000 ms ticks. getCountdown() must not be 0 here.
        long period = duration / getPlayback().getCountdown();
        timer.schedule(task, period, period);
    }

    private Locator openNextChapter(boolean play, boolean onlyIfAvailable) {
        Locator locator = getNextLocator();
        Chapter chapter = null;
        if (locator != null) {
            Chapter next = locator.getChapter();
            // Crossing into another book is allowed only with the "book-swipe-between-books"
            // feature.
            if (locator.getBook() != getCurrentBook() && !isFeatureEnabled("book-swipe-between-books")) {
                next = null;
            }
            if (next != null) {
                // With onlyIfAvailable false the move happens even to an unavailable chapter, but
                // audio is loaded only for available ones.
                if (next.isAvailable() || !onlyIfAvailable) {
                    getLibrary().setCurrentBook(locator.getBook());
                    setCurrentChapter(next);
                    updatePagerPosition(true);
                    if (next.isAvailable()) {
                        playChapterAudio(play);
                    }
                    chapter = next;
                }
            }
        }
        // The returned locator's chapter is the chapter opened, or null if none was, so callers
        // test hasChapter(). A null locator means there is no next chapter.
        if (locator != null) {
            locator.setChapter(chapter);
        }
        return locator;
    }

    private void skipAudioItem(int direction) {
        ChapterAudio audio = getChapterAudio(getCurrentLocator());
        if (audio != null) {
            TimingList list = audio.getTimings();
            int indexOf;
            if (currentSection != null) {
                indexOf = list.indexOf(currentSection);
            } else {
                indexOf = -1;
            }
            boolean wasPlaying = isAudioPlaying();
            if (wasPlaying) {
                pauseAudio();
            }
            AudioItem item;
            // Direction 1 steps back and 2 steps forward. Running off either end opens the
            // neighbouring chapter at its last or first item.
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
                playAudioItem(getAudioPlayer(), item);
            } else {
                currentSection = null;
                if (direction == 1) {
                    Locator locator = openPreviousChapter(false, false);
                    if (locator != null && locator.hasChapter()) {
                        ChapterAudio previousAudio = getChapterAudio(locator);
                        if (previousAudio != null && previousAudio.hasTiming()) {
                            playAudioItem(getAudioPlayer(), previousAudio.getTimings().getLast());
                        }
                    }
                } else if (direction == 2) {
                    Locator locator = openNextChapter(false, false);
                    if (locator != null && locator.hasChapter()) {
                        ChapterAudio nextAudio = getChapterAudio(locator);
                        if (nextAudio != null && nextAudio.hasTiming()) {
                            playAudioItem(getAudioPlayer(), nextAudio.getTimings().getFirst());
                        }
                    }
                }
            }
            if (wasPlaying) {
                resumeAudio();
            }
        }
    }

    private void setButtonBackground(AppCompatImageButton button) {
        Activity activity = getActivity();
        if (activity != null) {
            TypedArray array = activity.obtainStyledAttributes(new int[]{Attr.buttonBackground});
            // Resource id 0 is used when the theme lacks the attribute; the TypedArray is recycled
            // afterwards.
            button.setBackgroundResource(array.getResourceId(0, 0));
            array.recycle();
        }
    }

    static void accessSetDragY(AudioPlayerFragment fragment, float y) {
        fragment.dragY = y;
    }

    static boolean accessResizeVertical(AudioPlayerFragment fragment, int size) {
        return fragment.resizeVertical(size);
    }

    private void removeHighlight(String id) {
        if (StringUtils.hasValue(id)) {
            ChapterFragment fragment = getMainChapterFragment();
            if (fragment != null) {
                // An empty colour and 0 remove the highlight for this id.
                fragment.setHighlight(id, "", 0, true);
            }
        }
        // Highlights are refreshed even when the id is empty and nothing was removed.
        refreshHighlights();
    }

    private void prepareAudio(AudioRequest request, Action action) {
        AudioFileCallback callback = new AudioFileCallback(this, request);
        // The state becomes PREPARING before the file lookup, which may finish asynchronously
        // through the callback.
        setPlaybackState(PlaybackState.PREPARING);
        AudioSource source = getAudioSource(request.getAudioFile());
        PlayRequest playRequest = new PlayRequest(getConfig(), source, request.getAudioFile(), request);
        playRequest.setAction(action);
        findAudioFile(playRequest, callback);
    }

    private Locator openPreviousChapter(boolean play, boolean onlyIfAvailable) {
        Locator locator = getPreviousLocator();
        Chapter chapter = null;
        if (locator != null) {
            Chapter previous = locator.getChapter();
            if (locator.getBook() != getCurrentBook() && !isFeatureEnabled("book-swipe-between-books")) {
                previous = null;
            }
            if (previous != null) {
                // The reader state is set again here, after getPreviousLocator() has already set
                // it once.
                getReaderState().setLocator(locator);
                if (previous.isAvailable() || !onlyIfAvailable) {
                    getLibrary().setCurrentBook(locator.getBook());
                    setCurrentChapter(previous);
                    updatePagerPosition(true);
                    if (previous.isAvailable()) {
                        playChapterAudio(play);
                    }
                    chapter = previous;
                }
            }
        }
        if (locator != null) {
            locator.setChapter(chapter);
        }
        return locator;
    }

    private void skipBack() {
        Locator locator = getCurrentLocator();
        Chapter chapter = locator.getChapter();
        ChapterAudio audio = getChapterAudio(locator);
        if (audio != null) {
            TimingList timings = audio.getTimings();
            boolean hasTiming = audio.hasTiming();
            ElementTypeMap elementTypes = getAppConfig().getElementTypes();
            boolean wasPlaying = isAudioPlaying();
            if (wasPlaying) {
                pauseAudio();
            }
            long position = getPlaybackPosition();
            boolean goToPreviousChapter = true;
            AudioItem item;
            // In the first 3000 ms of playback, back goes to the previous chapter rather than the
            // start of the current one; this also applies when there is no timing data.
            if (position < 3000L) {
                item = null;
            } else if (!hasTiming) {
                stopAudio();
                item = null;
                goToPreviousChapter = false;
            } else if (chapter.hasVerses()) {
                String verse = getPlayingVerse(chapter, audio);
                String target = chapter.resolveVerse(verse, elementTypes);
                // If resolving gives back the playing verse itself, it is mapped through its
                // timing id and resolved again; an empty result means no item.
                if (StringUtils.hasValue(target) && target.equals(verse)) {
                    String timingId = chapter.getTimingId(verse);
                    target = StringUtils.hasValue(timingId) ? chapter.resolveVerse(timingId, elementTypes) : "";
                }
                if (StringUtils.hasValue(target)) {
                    // The first verse maps to the first timing item, which may cover text before
                    // that verse.
                    if (target.equals(chapter.getFirstVerse())) {
                        item = timings.getFirst();
                    } else {
                        item = timings.findById(chapter.getTimingId(target));
                    }
                } else {
                    item = null;
                }
                // Only when no verse item is found does back fall through to the previous chapter.
                if (item != null) {
                    goToPreviousChapter = false;
                }
            } else {
                AudioItem current = currentSection;
                // Without verses, back returns to the first item only when past it; on the first
                // item it stays put and never changes chapter.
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
                    if (previous != null && previous.hasChapter()) {
                        ChapterAudio previousAudio = getChapterAudio(previous);
                        if (previousAudio != null && previousAudio.hasTiming()) {
                            TimingList previousTimings = previousAudio.getTimings();
                            Chapter previousChapter = previous.getChapter();
                            String lastVerse = previousChapter.getLastVerse(elementTypes);
                            // The previous chapter starts at its last verse's item. When that
                            // chapter has no last verse, or only one verse, its first item is
                            // used.
                            if (StringUtils.hasValue(lastVerse) && !lastVerse.equals(previousChapter.getFirstVerse())) {
                                item = previousTimings.findById(previousChapter.getTimingId(lastVerse));
                            } else {
                                item = previousTimings.getFirst();
                            }
                            playAudioItem(getAudioPlayer(), item);
                        }
                    }
                }
            } else {
                playAudioItem(getAudioPlayer(), item);
            }
            // Audio is resumed only if it was playing and canResumeAudio() allows it; otherwise
            // the controls are redrawn for the paused state.
            if (wasPlaying && canResumeAudio()) {
                resumeAudio();
            } else {
                refreshAudioControls();
            }
        }
    }

    private void playSelection(int mode) {
        ChapterFragment fragment = getAudioChapterFragment();
        if (fragment != null) {
            if (mode == 2) {
                // Mode 2 is prepared before the selection is read. The selection is taken before
                // it is cleared.
                prepareForMode(mode);
            }
            Selection selection = fragment.getSelection();
            fragment.clearSelection();
            playSelectionAudio(selection, mode);
        }
        // The selection is marked handled even when there is no audio chapter fragment.
        onSelectionHandled();
    }

    static void accessSetDragStartTime(AudioPlayerFragment fragment, long time) {
        fragment.dragStartTime = time;
    }

    static boolean accessResize(AudioPlayerFragment fragment, int size) {
        return fragment.resize(size);
    }

    private void removeItemHighlight(AudioItem item) {
        if (item != null) {
            removeHighlight(item.getId());
        }
    }

    private void findAudioFile(PlayRequest request, FileCallback callback) {
        AudioSource source = request.getSource();
        // A missing source is treated as app assets.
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
                    AudioFile file = request.getAudioFile();
                    // A file that already has an existing path is reported at once; otherwise an
                    // async task searches and calls back later.
                    if (file.hasPath() && FileUtils.exists(file.getPath())) {
                        message = ": Already have path to file on device";
                        break;
                    }
                    Log.d("AB-Audio", "Find file #" + request.getIndex() + ": Search for file on device");
                    new BaseAudioFragment.FindAudioFileTask(request, callback).execute(new String[0]);
                    return;
                }
            // Other source types return without ever calling the callback.
            default:
                return;
        }
        Log.d("AB-Audio", "Find file #" + request.getIndex() + message);
        // Assets and known paths call onFileFound on the calling thread.
        callback.onFileFound(request);
    }

    private boolean isRepeatButtonShown() {
        Locator locator = getCurrentLocator();
        // The repeat button needs the feature flag and is never shown for story books.
        return isFeatureEnabled("audio-repeat-mode-button") && !Book.isStoryBook(locator.getBook());
    }
}

package app.reader.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import java.util.EnumSet;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

import audio.AudioEvent;
import audio.AudioPlayer;
import audio.PlaybackState;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.Bible;
import bible.Book;
import bible.Library;
import app.bible.Locator;
import app.bible.Term;
import caption.ButtonSize;
import app.caption.Device;
import app.caption.DialogButton;
import app.caption.MediaSource;
import caption.ProgressType;
import caption.TransitionType;
import app.drawer.Permissions;
import graphics.UnitUtils;
import links.Link;
import links.LinkRequest;
import media.DataSource;
import media.PlayRequest;
import media.Player;
import model.AudioQueue;
import model.AudioRequest;
import model.RepeatMode;
import model.Session;
import app.reader.ColorIds;
import app.render.LayoutMode;
import app.search.ScoredMatch;
import app.search.SortedNameList;
import app.songs.PageAdapter;
import app.ui.Dialog;
import app.ui.DialogListener;
import app.ui.ProgressDialog;
import util.StringUtils;
import widgets.Action;
import widgets.PlayButton;
import widgets.ProgressListener;
import widgets.TextButton;
import widgets.Transition;

/**
 * Audio player screen that shows one or two chapter pagers side by side (or stacked when search is
 * enabled), with a draggable separator and playback controls. It also listens for pager size
 * changes and audio focus changes.
 */
public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.SizeChangedListener, AudioManager.OnAudioFocusChangeListener
{

    private CustomViewPager			leftPager;
    private CustomViewPager			secondaryPager;
    private PageAdapter				leftAdapter;
    private PageAdapter				altAdapter;
    private FrameLayout				bottomContainer;
    private LinearLayout			controlsLayout;
    private ProgressListener	actionCallbacks;
    private View					coverView;
    private View					separatorHandle;
    private View					middleSeparator;
    private View					endHandle;
    private int						pendingIndex	= -1;
    private boolean					autoAdvance		= true;
    private AudioItem				currentSection	= null;
    private ViewPager.OnPageChangeListener	 pageChangeListener	= null;
    private boolean					audioStarted	= false;
    private int						lastPaneSize;
    private AppCompatImageButton	closeButton;
    private AppCompatImageButton	collapseButton;
    private AppCompatImageButton	previousButton;
    private PlayButton				playButton;
    private AppCompatImageButton	nextButton;
    private AppCompatImageButton	bookmarkButton;
    private TabLayout				tabLayout;
    private View					bottomBorderView;
    private TextView				durationText;
    private SeekBar					seekBar;
    private TextView				positionText;
    private TextView				audioHintView;
    private AppCompatImageButton	nextButton2;
    private AppCompatImageButton	nextButton3;
    private TextView				bookNameText;
    private String					bookId;
    private boolean					isSeeking		= false;
    private ScoredMatch			pendingAltTrack	= null;

    private void onLayoutChanged()
    {
    }

    /**
     * Activates the request's player and applies the saved speed. Position and section work
     * happens only when that player is the controller's active one. The request's callback runs in
     * both cases, but not when the request has no player.
     */
    private void openMedia(PlayRequest request, AudioPlayer player)
    {
        final Player media = request.getPlayer();

        if (media == null)
            return;

        media.activate();

        player.setSpeed(this.getAudioSpeed());

        if (media == this.getPlaybackController().getActivePlayer())
        {
            Locator	position = this.currentPosition();
            Audio	audio	 = this.resolveTrack(position);

            if (audio != null)
            {
                this.updateProgressForPage(position, audio, player);
                this.scheduleSegmentPlayer(audio, player);

                // bookId is a one-shot target: it is cleared after the first attempt, even when no
                // timing section matches it.
                if (StringUtils.isNotEmpty(bookId))
                {
                    AudioItem	section	= audio.getTimings().find(bookId);

                    if (section != null)
                    {
                        this.clearCurrentSections();
                        this.playSection(this.getPlaybackSettings(), section);
                    }
                    bookId = null;
                }
            }
        }
        if (request.hasCallback())
            request.getCallback().perform();
    }

    private String formatTime(long ms)
    {
        return (StringUtils.formatTime((int)ms));
    }

    private boolean isCollapsed()
    {
        // A pane counts as collapsed once it is under 30 px along the split axis. That is height
        // when panes are stacked (search enabled) and width when the online layout is side by
        // side.
        return ((this.isSearchEnabled() && this.leftPager.getMeasuredHeight() < 30) || (this.isOnline() && this.leftPager.getMeasuredWidth() < 30));
    }

    /**
     * Seeks to the start of the selected timing item. The library's selected item wins. Otherwise
     * single-file books use the chapter number as the index into the timings.
     */
    private void applyPagePosition(Locator pos, Audio audio, AudioPlayer player)
    {
        if (audio.hasTimings())
        {
            Library		library		 = this.getLibrary();
            AudioItem	defaultTrack = audio.getTimings().first();
            AudioItem	selectedItem = null;

            // The first timing item may have no end. In that case it is closed at the player's
            // full duration.
            if (!defaultTrack.hasEnd())
                defaultTrack.setEnd((int)player.getDuration());

            if (library.hasSelectedItem())
                selectedItem = audio.getTimings().find(library.getSelectedItemId());
            else if (Book.isSingleFileBook(pos.getBook()))
            {
                int	index = pos.getChapter().getNumber();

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

        // The seek bar can be absent, so nothing is updated until it exists. Nothing is updated
        // while playback is OFF either.
        if (this.seekBar == null)
            return;

        if (document == null || state == PlaybackState.OFF)
            return;

        if (this.isOnline() && Book.isPictureStoryBook(document))
            this.updateTimeLabels(pos);
        else
            this.updateProgressBar(pos);
    }

    private void setupSinglePane(Book document, LinearLayout panel)
    {
        this.leftPager	= this.createPager(panel, 1.0f);
        this.leftAdapter = this.createPagerAdapter(this.getLibrary().getSelectedBooks().get(0), this.getVerseCount(document), 0);
        this.setupPager(this.leftPager, this.leftAdapter, document);
        this.attachLeftPagerListener();
    }

    private void setupTwoPane(Book primary, Book secondary, LinearLayout panel)
    {
        // The right pane's share comes from the two-pane layout, in percent. For example 30 gives
        // the right pane 0.3 and the left pane 0.7; 0 or unset gives an even 0.5 / 0.5 split.
        String	sizeKey	 = this.isSearchEnabled() ? "size-portrait" : "size-landscape";
        int		percent	 = this.getAudioLibrary().getLayouts().getLayout(LayoutMode.TWO_PANE).getProperties().getInt(sizeKey);
        // no configured size means an even split
        double	size	 = (percent == 0) ? 50 : percent;
        float	weight	 = (float)(size / 100.0);

        this.leftPager	= this.createPager(panel, 1.0f - weight);
        this.coverView	= new View(this.getActivity());

        int	lineWidth = this.getAudioLibrary().getStyleInt("ui.pane-separator-line", "width");

        if (lineWidth <= 0)
            lineWidth = 2;

        // -1 is MATCH_PARENT. When stacked, the line spans the full width and is lineWidth dp
        // tall; side by side it is lineWidth dp wide and spans the full height.
        int	width	 = this.isSearchEnabled() ? -1 : this.dpToPx(lineWidth);
        int	height	 = this.isSearchEnabled() ? this.dpToPx(lineWidth) : -1;

        coverView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        panel.addView(this.coverView);
        // The handles go into bottomContainer before the second pager is added. The size listener
        // lets separator state follow the left pager's size.
        this.createPaneHandles();
        this.leftPager.setSizeChangedListener(this);
        this.secondaryPager = this.createPager(panel, weight);
        // Runs once after the first layout pass: the listener removes itself before finishing
        // playback, so later layouts do not trigger it again.
        this.bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override public void onGlobalLayout()
            {
                AudioPlayerFragment.removeGlobalLayoutListener(AudioPlayerFragment.getBottomContainer(AudioPlayerFragment.this), this);
                AudioPlayerFragment.finishPlayback(AudioPlayerFragment.this);
            }
        });
        this.leftAdapter = this.createPagerAdapter(this.firstTrack(), this.getVerseCount(primary), 0);
        this.setupPager(this.leftPager, this.leftAdapter, primary);
        this.attachLeftPagerListener();
        this.altAdapter = this.createPagerAdapter(this.secondTrack(), this.getVerseCount(secondary), 1);
        this.setupPager(this.secondaryPager, this.altAdapter, secondary);
        this.attachRightPagerListener();
    }

    private void applyPlaybackStyle(AudioPlayer player)
    {
        if (player != null)
            player.setListener(this.createAudioListener());
    }

    private void playVerse(PlayRequest request)
    {
        Locator	pos   = this.currentPosition();
        Audio	audio = this.resolveTrack(pos);

        if (audio != null)
        {
            Bible bible = this.firstTrack();

            // Passes true as the second flag, unlike playPageAudio, which passes false.
            startAudioRequest(new AudioRequest(bible, pos.getBook(), audio.getKey(), audio.getFile()), true, request);
        }
    }

    private void playCurrentVerse()
    {
        Session session = this.getPlaybackSession();

        if (session != null)
        {
            AudioRequest request = session.getNextRequest();

            if (request != null)
                this.startAudioRequest(request, true, null);
        }
    }

    private void updateProgressForPage(Locator position, Audio audio, AudioPlayer player)
    {
        // When the seek bar is shown and there is no seek progress yet, the bar's position is
        // used. Otherwise the position comes from the page and its timings.
        if (this.shouldShowSeekBar(position) && !this.hasSeekProgress())
            this.seekToProgress(this.seekBar.getProgress());
        else
            this.applyPagePosition(position, audio, player);
    }

    private void seekToProgress(int progress)
    {
        Term section = this.currentPosition().getChapter();

        if (section != null)
        {
            AudioPlayer	player	 = this.getPlaybackSettings();
            long		duration = this.getTrackLength(section);
            // Double arithmetic keeps the fraction. For example, progress 250 of max 1000 on a
            // 120000 ms chapter gives 30000 ms; an int division 250/1000 would give 0.
            double		ratio	 = progress;

            ratio /= this.seekBar.getMax();
            ratio *= duration;

            int positionMs = (int)ratio;

            if (player != null)
                this.setAudioPosition(player, positionMs);
            // The label updates even when there is no player, so the bar and the time text stay in
            // step while dragging.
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
            String	clock = formatTime(ms);

            this.positionText.setText(clock);
        }
    }

    private int computePageIndexAt(Book document, int which)
    {
        if (document != null)
        {
            Term section = document.findPage(which);

            // With "hide-empty-chapters" on, an empty chapter gets no page and the result is -1.
            if (section != null && section.isEmpty() && this.hasFeature("hide-empty-chapters"))
                section = null;
            if (section != null)
                return (this.computePageIndex(document, section));
        }
        return (-1);
    }

    /**
     * Maps a chapter to a pager index. An introduction (or null section) stays at 0. Otherwise the
     * index is the chapter's own index when the verse list matches the page list one to one, or
     * its position in the verse list. Front matter then shifts it by one.
     */
    private int computePageIndex(Book document, Term section)
    {
        int index = 0;

        if (section != null && !section.isIntroduction())
        {
            List<Term> verses = this.getVerseList(document);

            if (verses != null)
                index = (verses.size() == document.getPages().size()) ? section.getIndex() : verses.indexOf(section);
            if (document.hasFrontMatter())
                ++index;
        }

        Bible	bible = this.getLibrary().findBookOf(document);

        // In the reversed layout the index becomes global across the bible's books and, with scope
        // active, mirrored. For example, count 10 and index 2 give 7. Without the reversed layout,
        // an active scope mirrors within this book using the cached page count.
        if (this.isReversedLayout())
        {
            index += bible.offsetOf(document);

            if (bible.isScopeActive())
                index = bible.getCount() - index - 1;
        }
        else if (bible.isScopeActive())
            index = this.getCachedPageIndex(document) - index - 1;
        return (index);
    }

    private int getCurrentPageIndex(Book document)
    {
        return ((document != null) ? this.computePageIndex(document, this.getCurrentChapter()) : -1);
    }

    /**
     * Computed from the first document passed in and then reused for every later call while
     * pendingIndex stays non-negative. Count plus one when the document has front matter.
     */
    private int getCachedPageIndex(Book forDocument)
    {
        if (this.pendingIndex < 0)
        {
            this.pendingIndex = this.getVerseCount(forDocument);
            if (forDocument.hasFrontMatter())
                ++this.pendingIndex;
        }
        return (this.pendingIndex);
    }

    static CustomViewPager getLeftPager(AudioPlayerFragment self)
    {
        return self.leftPager;
    }

    static CustomViewPager getRightPager(AudioPlayerFragment self)
    {
        return self.secondaryPager;
    }

    private boolean isReversedLayout()
    {
        return (this.isSeeking);
    }

    private void setUserScrolling(boolean enable)
    {
        this.autoAdvance = enable;
    }

    private boolean isPlaying()
    {
        return getPlaybackState() == PlaybackState.PLAYING;
    }

    private void playPageOrChapter(PlayRequest action)
    {
        Book page = this.currentPosition().getBook();

        if (Book.isPictureStoryBook(page))
            this.queuePageAudio();
        else
            this.playVerse(action);
    }

    private void queueAudioFiles(Audio track)
    {
        // Each file asks the controller for a player and adds itself. For a multi-file track,
        // setAudio is repeated once per file. A track with neither one nor several files queues
        // nothing.
        DataSource playbackController = this.getPlaybackController();

        if (track.hasMultipleFiles())
        {
            for (Device file : track.getFiles())
            {
                Player player = playbackController.getPlayer();

                player.addFile(file);
                player.setAudio(track);
            }
        }
        else if (track.hasSingleFile())
        {
            Player player = playbackController.getPlayer();

            player.addFile(track.getFile());
            player.setAudio(track);
        }
    }

    private int getPaneSize()
    {
        return (this.isSearchEnabled()) ? this.leftPager.getMeasuredHeight() : this.leftPager.getMeasuredWidth();
    }

    /**
     * With force set, playback resumes; without it, playback pauses. If the term continues the
     * current track, it is loaded first and the action runs after loading. Otherwise the action
     * runs at once.
     */
    private void togglePagePlayback(Term term, boolean force)
    {
        Action action = new Action()
        {
            @Override public void perform()
            {
                if (force)
                    AudioPlayerFragment.this.resumePlayback();
                else
                    AudioPlayerFragment.this.applyAudioState(PlaybackState.PAUSED);
            }
        };
        if (this.isContinuingTrack(term))
            this.loadTerm(term, action);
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
        Bible		library	 = this.firstTrack();
        AudioQueue	queue	 = new AudioQueue();

        // Queue order is section order, with each section's primary file before its secondary
        // file.
        for (Audio part : document.getSections())
        {
            if (part.hasPrimaryFile())
                queue.add(library, document, part.getKey(), part.getFile());
            if (part.hasSecondaryFile())
                queue.add(library, document, part.getKey(), part.getSecondaryFile());
        }

        // The listener gets the queue before playback starts, then the session's next request is
        // played.
        this.notifyPanelListener(queue);
        this.playCurrentVerse();
    }

    private void playPageAudio()
    {
        // Requires both the audio download setting and the permission; streamed sources are never
        // fetched here.
        if (!this.isAudioDownloadAllowed() || !Permissions.isGranted(this.requireContext()))
            return;

        Locator verse = this.resolveAudioPage();

        if (verse == null)
            return;

        Audio audio = this.resolveTrack(verse);

        if (audio == null)
            return;

        MediaSource fileType = this.getFileType(audio);
        if (this.isStreaming(fileType))
            return;
        String fileName = audio.getFile().getFileName();
        // only fetch audio that has not been stored yet
        if (StringUtils.isEmpty(this.getPlaybackSession().getFilePath(verse.getBook(), fileType, fileName)))
        {
            Bible library = this.firstTrack();
            this.startAudioRequest(new AudioRequest(library, verse.getBook(), audio.getKey(), audio.getFile()), false, null);
        }
    }

    private Locator resolveAudioPage()
    {
        // The host hears of the location only when one is found; null is returned unchanged.
        Term		section	 = this.getCurrentChapter();
        Locator		location = this.getLibrary().getLocation(this.firstTrack(), this.currentDocument(), section);

        if (location != null)
            this.getLibraryHost().onLocationChanged(location);
        return (location);
    }

    private void applyTabColors()
    {
        int tabBgColor	= this.getStyleColor("ui.book.tabs", "background-color");

        this.tabLayout.setBackgroundColor(tabBgColor);

        String		skin		= this.getLibrary().getSettings().getThemeName();
        int			selectedColor;

        // The "Dark" theme uses a fixed light gray indicator instead of the stylesheet colour.
        if (skin.equals("Dark"))
            selectedColor = Color.LTGRAY;
        else
            selectedColor = this.getStyleColor("ui.book.tabs", "color");
        this.tabLayout.setSelectedTabIndicatorColor(selectedColor);

        // The empty state set comes last so it matches any view. All three entries use one colour,
        // so the icon and text tint do not change with selection.
        int[][] states = {
            new int[] { -android.R.attr.state_checked },
            new int[] { android.R.attr.state_checked },
            new int[] { }
        };

        // Missing or unparsable stylesheet colours fall back to black.
        int	tabIconColor		 = UnitUtils.parseColor(this.getStyleSheet().getValue("ui.book.tabs.icon", "color"), Color.BLACK);
        int[]			iconColors		 = new int[] { tabIconColor, tabIconColor, tabIconColor };
        ColorStateList	icons			 = new ColorStateList(states, iconColors);

        this.tabLayout.setTabIconTint(icons);

        int	tabTextColor = UnitUtils.parseColor(this.getStyleSheet().getValue("ui.book.tabs.text", "color"), Color.BLACK);
        int[]			textColors	 = new int[] { tabTextColor, tabTextColor, tabTextColor };
        ColorStateList	text		 = new ColorStateList(states, textColors);

        this.tabLayout.setTabTextColors(text);
    }

    private void onAudioSettingChanged(RepeatMode setting)
    {
        this.getAudioLibrary().setRepeatMode(setting);
        this.showRepeatModeHint(setting);
        this.updateSelectionHighlight();
    }

    static boolean isPaneCollapsed(AudioPlayerFragment self)
    {
        return self.isCollapsed();
    }

    /**
     * Precedence: a quiz or the two-pane portrait lock forces portrait over the book's
     * "lock-orientation" option. Any other non-null value unlocks; null leaves the current
     * orientation alone.
     */
    private void updateOrientationLock()
    {
        Book page = this.currentDocument();

        if (page != null)
        {
            String lockMode = page.getOptions().getValue("lock-orientation");

            if (page.isQuiz())
                lockMode = "portrait";
            if (this.getAudioLibrary().getDisplaySettings().getTwoPane().isPortraitLocked() && this.getAudioLibrary().getLayoutMode() == LayoutMode.TWO_PANE)
                lockMode = "portrait";
            if (lockMode != null)
            {
                if (lockMode.equalsIgnoreCase("portrait"))
                    this.lockPortrait();
                else if (lockMode.equalsIgnoreCase("landscape"))
                    this.lockLandscape();
                else
                    this.unlockOrientation();
            }
        }
    }

    private void setScreenAwake(boolean on)
    {
        this.getAudioLibrary().setKeepScreenOn(on);
    }

    private void setButtonVisible(ImageButton view, boolean visible)
    {
        if (view != null)
        {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayButtonEnabled()
    {
        return (this.playButton.isClickable());
    }

    /**
     * The repeat state is drawn on bookmarkButton: red tint when on, gray when off.
     */
    private void updateRepeatButton(boolean once)
    {
        boolean	local	 = once;
        int		icon	 = (local) ? ColorIds.repeatOn : ColorIds.repeatOff;
        int		tint	 = (local) ? Color.parseColor("#B20000") : Color.GRAY;

        this.setButtonIcon(this.bookmarkButton, icon, tint);
    }

    private float getAudioSpeed()
    {
        return (this.getAudioLibrary().getAudioSettings().getFloat("audio-speed"));
    }

    private int getPaneIndexOf(Bible library)
    {
        // Anything that is not the second track, null included, maps to pane 0.
        return (library == this.secondTrack()) ? 1 : 0;
    }

    /**
     * Recolours the neighbouring pages on either side of the current one, within the adapter's
     * bounds. Only resumed fragments are touched.
     */
    private void preloadAdjacentPages(CustomViewPager pages)
    {
        if (pages != null)
        {
            PageAdapter adapter = (PageAdapter)pages.getAdapter();

            if (adapter != null)
            {
                int currentItem = pages.getCurrentItem();

                if (currentItem < adapter.getCount() - 1)
                {
                    ChapterFragment future = (ChapterFragment)adapter.instantiateItem(pages, currentItem + 1);

                    if (future.isResumed())
                        future.applyColors();
                }
                if (currentItem > 0)
                {
                    ChapterFragment prev = (ChapterFragment)adapter.instantiateItem(pages, currentItem - 1);

                    if (prev.isResumed())
                        prev.applyColors();
                }
            }
        }
    }

    static ScoredMatch getPendingAltTrack(AudioPlayerFragment self)
    {
        return self.pendingAltTrack;
    }

    private void schedulePagePlayback(Term term, boolean force)
    {
        this.ensureAudioReady(new Action()
        {
            @Override public void perform()
            {
                AudioPlayerFragment.togglePlaybackOf(AudioPlayerFragment.this, term, force);
            }
        });
    }

    static FrameLayout getBottomContainer(AudioPlayerFragment self)
    {
        return self.bottomContainer;
    }

    static void onPaneSwitched(AudioPlayerFragment self)
    {
        self.collapseLeftPane();
    }

    private Transition createTransition()
    {
        return (new Transition(TransitionType.SLIDE));
    }

    static ViewPager.OnPageChangeListener getPageChangeListener(AudioPlayerFragment self)
    {
        return self.pageChangeListener;
    }

    static void selectPageStatic(AudioPlayerFragment self, int index)
    {
        self.selectPage(index);
    }

    static boolean isAudioStarted(AudioPlayerFragment self)
    {
        return self.audioStarted;
    }

    static void notifyPlayToggled(AudioPlayerFragment self, boolean playing)
    {
        self.onPlayToggled(playing);
    }

    private void createPaneHandles()
    {
        this.separatorHandle = new View(this.getActivity());

        // Handle defaults are 12 x 60 dp when the style gives no positive value. The two sizes
        // swap when panes are stacked, so the long side follows the separator.
        int	handleWidth = StringUtils.toInt(this.getAudioLibrary().getStyleProperty("ui.pane-separator-handle", "width"));

        if (handleWidth <= 0)
            handleWidth = 12;

        int	handleHeight = StringUtils.toInt(this.getAudioLibrary().getStyleProperty("ui.pane-separator-handle", "height"));

        if (handleHeight <= 0)
            handleHeight = 60;

        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.dpToPx(handleHeight) : this.dpToPx(handleWidth), this.isSearchEnabled() ? this.dpToPx(handleWidth) : this.dpToPx(handleHeight));

        this.separatorHandle.setLayoutParams(handleParams);
        this.bottomContainer.addView(this.separatorHandle);

        this.middleSeparator = new View(this.getActivity());

        // The middle and end markers are 30 x 1 dp, swapped the same way for the stacked layout.
        FrameLayout.LayoutParams middleParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.dpToPx(30) : this.dpToPx(1), this.isSearchEnabled() ? this.dpToPx(1) : this.dpToPx(30));

        this.middleSeparator.setLayoutParams(middleParams);
        this.bottomContainer.addView(this.middleSeparator);

        this.endHandle = new View(this.getActivity());

        FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(this.isSearchEnabled() ? this.dpToPx(30) : this.dpToPx(1), this.isSearchEnabled() ? this.dpToPx(1) : this.dpToPx(30));

        this.endHandle.setLayoutParams(endParams);
        this.bottomContainer.addView(this.endHandle);

        // One touch listener serves all three views, so a drag works whichever piece is touched.
        View.OnTouchListener listener = this.createTouchListener();

        this.separatorHandle.setOnTouchListener(listener);
        this.middleSeparator.setOnTouchListener(listener);
        this.endHandle.setOnTouchListener(listener);
        // Must run after the three views are added to bottomContainer.
        this.positionPaneHandles();
    }

    private Book loadChapterById(String id)
    {
        Bible	bible = this.firstTrack();
        Book	book;

        if (bible != null)
        {
            book = bible.getBook(id);
            // selectBook is called even when the id matches no book.
            this.getLibrary().selectBook(book);
            if (book != null)
            {
                if (!book.isLoaded())
                    this.getLibraryHost().loadBook(bible, book);
                if (book.hasExtraContent())
                    this.getLibraryHost().loadExtraContent(bible, book);
                this.getLibrary().prepareBook(book);
            }
        }
        else
            book = null;
        return (book);
    }

    static void refreshLayoutOf(AudioPlayerFragment self)
    {
        self.refreshLayout();
    }

    private void showShareProgress(int type)
    {
        String	title = "";
        String	message;

        // 1 shares audio, 2 shares video
        if (type == 1)
        {
            title	= this.getLocalizedString("Share_Audio");
            message	= this.getLocalizedString("Audio_Creating_Audio");
        }
        else if (type == 2)
        {
            title	= this.getLocalizedString("Share_Video");
            message	= this.getLocalizedString("Video_Creating_Video");
        }
        else
            message = "";

        // Type 1 shares audio and type 2 shares video; any other type shows a dialog with an empty
        // title and message. Cancel is the only button.
        ProgressDialog dialog = new ProgressDialog(title, message);

        dialog.setProgressType(ProgressType.INDETERMINATE);
        dialog.setButtons(EnumSet.of(DialogButton.CANCEL));
        dialog.setListener(new DialogListener()
        {
            @Override public void onProgressChanged(Dialog source, int value, boolean flag)
            {
            }

            @Override public void onButtonClicked(Dialog source, DialogButton button)
            {
                if (button == DialogButton.CANCEL)
                    AudioPlayerFragment.cancelSharing(AudioPlayerFragment.this);
            }
        });
        this.showDialog(dialog);
    }

    private Book loadSecondaryChapter(String id)
    {
        Bible	bible = this.secondTrack();
        Book	book;

        if (bible != null)
        {
            book = bible.getBook(id);
            if (book != null)
            {
                if (!book.isLoaded())
                    this.getLibraryHost().loadBook(bible, book);
                this.getLibrary().prepareBook(book);
            }
        }
        else
            book = null;
        return (book);
    }

    static void setTrackSessionOf(AudioPlayerFragment self, SortedNameList tracks)
    {
        self.setTrackSession(tracks);
    }

    static LinearLayout getControlsLayout(AudioPlayerFragment self)
    {
        return self.controlsLayout;
    }

    static void refreshControlsOf(AudioPlayerFragment self)
    {
        self.refreshControls();
    }

    /**
     * The pane size is saved before the weights change, so it is measured while both panes are
     * still visible. The collapsed pane keeps 1 px along the split axis.
     */
    private void collapsePane(View expanded, View collapsed)
    {
        this.lastPaneSize = this.getPaneSize();

        LinearLayout.LayoutParams collapsedParams = (LinearLayout.LayoutParams)collapsed.getLayoutParams();
        LinearLayout.LayoutParams expandedParams  = (LinearLayout.LayoutParams)expanded.getLayoutParams();

        collapsedParams.weight = 0.0f;
        expandedParams.weight  = 1.0f;
        if (this.isSearchEnabled())
            collapsedParams.height = 1;
        else
            collapsedParams.width = 1;
        collapsed.setLayoutParams(collapsedParams);
        expanded.setLayoutParams(expandedParams);
        this.onPaneCollapsed();
    }

    static View getSeparatorHandle(AudioPlayerFragment self)
    {
        return self.separatorHandle;
    }

    static void handleFileFound(AudioPlayerFragment self, AudioEvent event)
    {
        self.onFileFound(event);
    }

    private void collapseLeftPane()
    {
        this.collapsePane(this.secondaryPager, this.leftPager);
    }

    private void markPageCurrent(Term section)
    {
        this.getLibrary().setCurrentChapter(section);
    }

    static View getMiddleSeparator(AudioPlayerFragment self)
    {
        return self.middleSeparator;
    }

    static void scheduleAudioAction(AudioPlayerFragment self, Action action)
    {
        self.ensureAudioReady(action);
    }

    private void resetNavigation()
    {
        this.closeMenus();
        this.getHost().getNavigation().reset();
    }

    private ButtonSize getPlayButtonSize()
    {
        return (ButtonSize.fromName(this.getAppSettings().getString("audio-play-button-size", ButtonSize.NORMAL.getName())));
    }

    /**
     * Picture story books handle every index themselves. For other books, 0 moves to the start, 3
     * to the end, and anything else to that page. Every path first sets autoAdvance to true.
     */
    private void selectPage(int index)
    {
        AudioPlayer player = this.getPlaybackSettings();

        this.setUserScrolling(true);
        if (Book.isPictureStoryBook(this.currentPosition().getBook()))
            this.selectPictureStoryPage(index, player);
        else if (index == 0)
            this.moveToStart();
        else if (index == 3)
            this.moveToEnd();
        else
            this.moveToPage(index);
    }

    static View getEndHandle(AudioPlayerFragment self)
    {
        return self.endHandle;
    }

    static void updateStateOf(AudioPlayerFragment self)
    {
        self.updateState();
    }

    /**
     * Either pane may be absent in single-pane layouts, so each is checked before the setting is
     * applied.
     */
    private void applyToPanes(int value)
    {
        ChapterFragment left = this.getLeftFragment();

        if (left != null)
            left.applySetting(value);

        ChapterFragment right = this.getRightFragment();

        if (right != null)
            right.applySetting(value);
    }

    private void playLink(Link link)
    {
        this.startLinkRequest(new LinkRequest(link), true, null);
    }
}

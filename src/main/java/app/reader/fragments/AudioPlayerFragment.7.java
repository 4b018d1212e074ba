package app.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import java.util.EnumSet;

import org.sil.app.android.common.components.CustomViewPager;

import app.audio.AudioEvent;
import app.audio.AudioPlayer;
import app.audio.LoadResult;
import app.audio.PlaybackState;
import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Locator;
import app.bible.Term;
import app.caption.DialogButton;
import app.caption.PromptMode;
import app.common.UnitUtils;
import app.config.AppConfig;
import app.controls.Action;
import app.controls.PlayButton;
import app.media.IndexGroup;
import app.playback.DataSource;
import app.playback.PlayRequest;
import app.playback.Player;
import app.reader.ColorIds;
import app.reader.LayoutIds;
import app.render.LayoutMode;
import app.search.SortedNameList;
import app.settings.RepeatMode;
import app.songs.PageAdapter;
import app.text.StringUtils;
import app.toolbar.SelectBar;
import app.toolbar.TintedButton;
import app.ui.Dialog;
import app.ui.DialogListener;
import app.ui.ProgressDialog;

public class AudioPlayerFragment extends BaseAudioFragment implements CustomViewPager.Listener,
        AudioManager.OnAudioFocusChangeListener{

    // ── Views ─────────────────────────────────────────────────────────────────
    private LinearLayout headerLayout;
    private TextView     titleText;
    private PlayButton playButton2;
    private AppCompatImageButton extraButton;
    private SortedNameList audioHelper;
    private AppCompatImageButton extraButton2;
    private AppCompatImageButton previousButton;
    private AppCompatImageButton nextButton3;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton fastForwardButton;
    private AppCompatImageButton highlightsButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton collapseButton;
    private AppCompatImageButton shuffleButton;
    private AppCompatImageButton loopButton;
    private TextView     phraseText;
    private LinearLayout    progressBarRow;
    private TabLayout tabLayout;
    private SeekBar         seekBar;
    private TextView     chapterText;      // "position / total"
    private TextView positionText;
    private TextView     durationText;

    private SelectBar       chapterSelectBar;
    private SelectBar       bottomToolbar;

    // Book context (for mapping character offsets to pages)
    private Book    currentBook;
    private String         bookName;

    private View            coverView;
    private CustomViewPager leftPager;
    private LinearLayout    audioControlsLayout;
    private int pendingIndex = -1;

    private boolean autoAdvance = true;

    private AudioItem currentSection = null;
    private String         currentHref     = null;

    private AudioPlayer.Callback createFinishListener() {
        return new AudioPlayer.Callback() {
            @Override public void onFinished(AudioPlayer session) {
                DataSource controller = getPlaybackController();
                // Without a controller there is no player to detach, so the session is released at
                // once.
                if (controller == null) { session.release(); return; }
                Player ps = controller.getPlayerFor(session);
                // When the controller has no player for this session, the session is left
                // unreleased.
                if (ps == null)return;
                boolean wasPlaying = ps.isPrepared();
                // The player is detached before the session is released, so it no longer points at
                // a released session.
                ps.setAudioPlayer(null);
                session.release();
                // The overlay is hidden only when the player reported itself prepared before
                // detaching.
                if (wasPlaying)
                    hideOverlay(AudioPlayerFragment.this);
            }
        };
    }

    // ── Header ────────────────────────────────────────────────────────────────
    private String paneStyleKey(CustomViewPager pager) {
        // In two-pane layout each pager has its own style key; any other layout uses the
        // background style.
        return getAudioLibrary().getLayoutMode() == LayoutMode.TWO_PANE
                ? (pager == leftPager ? "ui.pane1" : "ui.pane2")
                : "ui.background";
    }

    // ── Audio ─────────────────────────────────────────────────────────────────

    private void highlightPhrase(String phrase, int toCenter)
    {
        ChapterFragment f = getLeftPageHolder();
        if (f != null) {
            boolean isHardRefresh = hasFeature("audio-highlight-phrase");
            String color = getAudioLibrary().getStyleProperty("highlighting", "background-color");
            // The controls' measured height is the top inset only when there is a top bar;
            // otherwise it is 0.
            f.setTopInset(hasTopBar() ? audioControlsLayout.getMeasuredHeight() : 0);
            f.highlightVerse(phrase, color, toCenter, isHardRefresh);
        }
    }

    /**
     * The reference is read before the selection state is cleared, which would otherwise lose it.
     */
    private void restoreSelection() {
        ChapterFragment f = getCurrentPanel();
        if (f != null) {
            LinkTarget sel = f.getCurrentReference();
            String href = null;
            if (sel != null)
                href = Integer.toString(sel.getNumber());
            f.clearSelectionState();
            if (href != null)
                selectFile(href, true);
        }
        clearPendingViews();
    }

    private void requestAudioFocus() {
        AppConfig config = getAudioLibrary();
        // Focus is requested only when the pause-on-phone-call setting exists; a null config skips
        // it.
        if (config == null|| !config.hasSetting("audio-pause-on-phone-call")) return;
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    // Follows the playback position and highlights the phrase being played.
    private void updatePlayback(){
        AudioPlayer c = getPlaybackSettings();
        // Nothing is tracked unless the session is active.
        if (!DataSource.isActive(c))return;
        Locator p = currentPosition();
        Book a = p.getBook();
        Term e = p.getTerm();
        Audio s = resolveTrack(p);
        if(s == null)
            return;
        if (s.hasTimings()) {
            long filePosition = c.getPosition(); // local file position
            long queueOffset = getPlaybackController().getQueueOffset();
            // Timings cover the whole queue, so the in-file position is shifted by the queue
            // offset. For example, 2500 into the current file with an offset of 60000 looks up
            // 62500.
            long queuePosition = filePosition + queueOffset;
            // The int cast wraps if the queue position passes Integer.MAX_VALUE.
            AudioItem seg = s.getTimings().findAt((int) queuePosition);
            if (seg != null){
                // guard against re-rendering the segment we're already showing
                if (seg != currentSection){
                    clearCurrentSections();
                    // In repeat-selection mode, a segment whose reference number is past the
                    // selection's end number ends the pass. Continuous play stops, playback pauses
                    // and a repeat is scheduled.
                    boolean pastSelectionEnd = getRepeatMode() == RepeatMode.REPEAT_SELECTION && (audioHelper != null) && StringUtils.toNumber(seg.getReference()) > StringUtils.toEndNumber(audioHelper.getEndReference());
                    if(pastSelectionEnd){
                        setContinuousPlay(false);
                        onFocusLost();
                        clearHintText();
                        scheduleRepeatSelection();
                        // Returns before currentSection is updated, so the old segment stays
                        // recorded after the highlight was cleared.
                        return;
                    }
                    showPhrase(a, e, s, seg);
                    if(a.isPageBased()){
                        int page = seg.getPage();
                        // On a page-based book, a segment on another page switches page instead of
                        // highlighting. That page is played if the library has audio for the book;
                        // otherwise playback stops.
                        if (page != e.getPageNumber())
                        {
                            if(getLibrary().hasAudio(a))
                                playPage(c, a, page);
                            else
                                c.stop();
                        }
                        else
                            highlightSegment(seg,1);
                    }
                    else
                        highlightSegment(seg,1);
                    // Recorded even after a page switch, so the same segment is not handled again
                    // on the next update.
                    currentSection = seg;
                }
            }
            else{
                // No segment covers this position, so the highlight is cleared. The reset makes
                // the next segment found draw again, even if it is the one shown before.
                clearCurrentSections();
                currentSection = null;
            }
        }
        else if (s.isFilePerPhrase()) {
            Player ps = getPlaybackController().getCurrent();
            if (ps != null){
                // In file-per-phrase audio the file id is the phrase id; a player without a file
                // gives "".
                String newHref = ps.hasAudioFile() ? ps.getAudioFile().getId() : "";
                // A null currentHref forces the first phrase to be highlighted.
                boolean differentFile = currentHref == null || !currentHref.equals(newHref);
                if (differentFile) {
                    clearCurrentSections();
                    highlightPhrase(newHref, 1);
                    currentHref = newHref;
                }
            }
        }
    }

    private ImageButton createPreviousButton() {
        this.previousButton = createIconButton(ColorIds.ic_skip_previous, 0, 10);
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                getAudioSession(AudioPlayerFragment.this).previous();
            }
        });
        return this.previousButton;
    }

    private Book currentDocument()
    {
        // A reversed layout re-reads the book every time; otherwise the first book found is
        // cached.
        if (isReversedLayout())
            return getCurrentBook();
        if (currentBook == null)
            currentBook = getCurrentBook();
        return currentBook;
    }

    // ── Section highlight / render ────────────────────────────────────────────

    private void highlightSegment(AudioItem seg, int toCenter){
        if (seg != null)
            highlightPhrase(seg.getPhraseId(), toCenter);
    }

    private void onFileFound(AudioEvent e)
    {
        Log.d("AB-Audio", "Find file #" + e.getRequestId() + ": onFileFound");
        // The event is expected to be a PlayRequest.
        PlayRequest request = (PlayRequest) e;
        Player ps = request.getPlayer();
        AudioPlayer session = ps.getAudioPlayer();
        // An existing session on the player is reused; a new one is made only when none is
        // attached.
        if (session == null) {
            session = createAudioSession();
            ps.setAudioPlayer(session);
        }
        // The callback is set before the file is prepared, so it is in place when preparation
        // completes.
        session.setPreparedCallback(new AudioPlayer.PreparedCallback() {
            @Override public void onPrepared(AudioPlayer s)
            {
                Log.d("AB-Audio", "Find file #" + e.getRequestId() + ": Audio file prepared");
                refreshPlayback(request, s);
            }
        });
        // An IO error leaves the button in the paused state instead of waiting for a prepared
        // callback that will not come.
        if (prepareAudioFile(ps.getAudioFile(), session) == LoadResult.IO_ERROR)
            applyAudioState(PlaybackState.PAUSED);
    }

    private void setAudioState(PlaybackState state) {
        playButton2.setState(state, getAudioIconColor());
    }

    private ImageButton createNextButton() {
        this.nextButton3 = createIconButton(ColorIds.ic_skip_next, 0, 10);
        this.nextButton3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                getAudioSession(AudioPlayerFragment.this).next();
            }
        });
        return this.nextButton3;
    }

    private Locator createPlaybackPosition(Bible book)
    {
        Book doc = currentDocument();
        Term empty = currentChapterTerm();
        int color = getColorFor(getPaneIndexOf(book));
        // A positive pane color builds the locator through the library; color 0 or less gives a
        // plain locator.
        return color > 0 ? getLibrary().getLocator(book, doc, empty, color) : new Locator(doc, empty);
    }

    @SuppressLint("NewApi")
    private void ensureAudioReady(final Action job)
    {
        final DataSource controller = getPlaybackController();
        final Player ps = controller.getPendingPlayer();
        // A pending player is prepared and forwarded before the job runs. With no pending player,
        // the job runs at once.
        if (ps != null)
            prepareAudioThen(ps, new Action() {
                @Override public void perform()
                {
                    forwardToPlayer(AudioPlayerFragment.this, controller, ps);
                    if (job != null) job.perform();
                }
            });
        else if (job != null) job.perform();
    }

    private void updateProgressBar(Locator p)
    {
        if (progressBarRow == null) return;
        if (shouldShowSeekBar(p)) {
            DataSource controller = getPlaybackController();
            Player currentPlayer = controller.getCurrent();
            // position within the current file plus the lengths of the files before it
            long totalPos = 0;
            if (currentPlayer != null) {
                AudioPlayer session = currentPlayer.getAudioPlayer();
                // With a fixed length, the time left in the file is taken off that length. For
                // example, length 30000, duration 32000 and position 5000 give 30000 - 27000 =
                // 3000.
                if (session != null && session.isPrepared())
                    totalPos = currentPlayer.hasFixedLength()
                            ? currentPlayer.getLength() - (session.getDuration() - session.getPosition())
                            : session.getPosition();
                // Adds the durations of every item before the current one. The cast expects the
                // controller's items to be Players.
                for (int i = 0; i < controller.getCurrentIndex(); i++)
                    totalPos += ((Player) controller.getItems().get(i)).getDuration();
            }
            long total = getTrackLength(p.getTerm());
            // A zero track length gives ratio 0 rather than a division by zero.
            double ratio = total > 0 ? (double) totalPos / total : 0;
            progressBarRow.setVisibility(View.VISIBLE);
            // Scales the ratio to the seek bar's range; with max 2000, a ratio of 0.25 sets
            // progress 500.
            seekBar.setProgress((int)(seekBar.getMax() * ratio));
            updatePositionLabel(totalPos);
            if (durationText != null)
                durationText.setText(formatTime(total));
        } else progressBarRow.setVisibility(View.GONE);
    }

    private AppCompatImageButton createImageButton(int iconRes, int buttonId) {
        AppCompatImageButton btn = null;
        FragmentActivity activity = getActivity();
        if (activity != null){
            btn = new AppCompatImageButton(activity);
            int iconSize = dpToPx(24);
            int hPad     = dpToPx(12);
            // Height sits halfway between icon and toolbar height; an icon of 24 and a toolbar of
            // 56 give 24 + 16 = 40.
            setButtonLayout(btn, iconRes, buttonId, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize + (toolbarHeight() - iconSize) / 2, 0);
            setButtonIcon(btn, getButtonIcon(), Color.GRAY);
            setSelectableBackground(btn);
            btn.setPadding(hPad, 0, hPad, 0);
        }
        return btn;
    }

    private Locator currentPosition(){
        return createPlaybackPosition(firstTrack());
    }

    private void showSelectBars() {
        // bottomToolbar marks whether the bars exist, so they are created and colored once.
        if (bottomToolbar == null) {
            createSelectBars();
            applyBarColors();
        }
        showTopSelectBar(chapterSelectBar);
        showBottomSelectBar(bottomToolbar);
    }

    private void prepareAudioThen(Player ps, Action job) {
        AudioPlayer session = ps.getAudioPlayer();
        // An already prepared session runs the job synchronously; otherwise it runs after loading.
        if (session != null && session.isPrepared()) {
            if (job != null) job.perform();
        } else {
            loadAudioThen(ps, job);
        }
    }

    private void updateSeekBar(Locator p) {
        Book book = p.getBook();
        Term term = p.getTerm();
        int page = term != null ? term.getPageNumber() : 0;
        DataSource controller = getPlaybackController();
        long position;
        if (controller != null && controller.isMultiFile()) {
            long start = (controller.hasCurrent() ? controller.getCurrent().getStartTime() : 0L) + controller.getQueueOffset();
            if (book.isPageBased()) {
                // Page numbers count from 1 and each page counts as 1000. Page 3 with a start of
                // 5000 gives 5000 + 2000 = 7000.
                page--;
                position = start + page * 1000;
            } else {
                // Non-page-based books take the page's time from the book, offset by the current
                // file's start plus the queue offset.
                position = start + book.getPageTime(page);
            }
        } else {
            position = book.getPageTime(page);
        }
        long total = book.getTotalTime();
        double ratio = total > 0 ? (double) position / total : 0;
        seekBar.setProgress((int)(seekBar.getMax() * ratio));
        if (chapterText != null)
            chapterText.setText(formatTime(position) + " / " + formatTime(total));
    }

    private void setUpPlayButton() {
        playButton2 = createPlayButton(14, 10);
        playButton2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PlaybackState audioState = playButton2.getAudioState();
                setPlaybackRequested(AudioPlayerFragment.this, true);
                switch (audioState) {
                    case PAUSED: {
                        DataSource controller = getPlaybackController();
                        Player ps = controller.getCurrent();
                        // Read before resetPlaybackState runs. Resume is used only when the
                        // controller is ready and the current player is prepared; anything else
                        // goes through a full playAudio.
                        boolean prepared = ps != null && ps.isPrepared();
                        resetPlaybackState(AudioPlayerFragment.this);
                        if (controller.isReady() && prepared) {
                            Log.i("AB-Audio", "Play button pressed: audio already prepared");
                            resumeAudio();
                            break;
                        }
                        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                        playAudio(true);
                        break;
                    }
                    case PLAYING:
                        Log.i("AB-Audio", "Pause button pressed");
                        onFocusLost();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private Locator currentWindowPosition() {
        return createPlaybackPosition(getCurrentPlayer());
    }

    private void confirmAudioDownload(final PlayRequest request)
    {
        String title   = getLocalizedString("Audio_Download_Title");
        String message = getLocalizedString("Audio_Download_Confirm");
        EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
        app.ui.DialogListener listener = new app.ui.DialogListener() {
            @Override public void onOptionChanged(app.ui.Dialog d, int idx, boolean checked) {
                // A checked box switches downloads to automatic from then on; unchecked always
                // prompts.
                PromptMode mode = checked ? PromptMode.AUTOMATIC : PromptMode.ALWAYS_PROMPT;
                getLibraryHost().setAudioDownloadMode(mode);
            }
            @Override public void onButtonClicked(app.ui.Dialog d, DialogButton id) {
                // Any answer but YES leaves playback paused.
                if (id == DialogButton.YES) bindSettings(AudioPlayerFragment.this, request);
                else applyAudioState(PlaybackState.PAUSED);
            }
        };
        ProgressDialog dlg = new ProgressDialog(title, message);
        dlg.setCheckboxText(getLocalizedString("Audio_Download_Auto"));
        dlg.setButtons(buttons);
        dlg.setListener(listener);
        showDialog(dlg);
    }

    private void postDelayedFocus(int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // The session is looked up when the delay ends, not when posted, and may be null
                // by then.
                AudioPlayer c = getPlaybackSettings();
                if (c != null) c.resume();
            }
        }, delayMs);
    }

    private void setControlsVisible(boolean isAudio)
    {
        updateRepeatButton(isAudio);
        if (shuffleButton != null) {
            Term empty = currentWindowPosition().getTerm();
            // Shuffle and loop appear only for a term that is selectable.
            boolean shared = empty != null && empty.isSelectable();
            shuffleButton.setVisibility(shared ? View.VISIBLE : View.GONE);
            if (loopButton != null) loopButton.setVisibility(shared ? View.VISIBLE : View.GONE);
        }
        // These buttons show only when the current pane's color is 0.
        boolean visible = getColorFor(getPaneIndexOf(getCurrentPlayer())) == 0;
        if (nextButton != null) nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (bookmarkButton != null) bookmarkButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (fastForwardButton != null) fastForwardButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        applyBarColors();
    }

    private TintedButton createTintedButton(int iconRes, int buttonId) {
        TintedButton btn = null;
        FragmentActivity activity = getActivity();
        if (activity != null){
            btn = new TintedButton(activity);
            int iconSize = dpToPx(24);
            int hPad     = dpToPx(12);
            setButtonLayout(btn, iconRes, buttonId, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize + (toolbarHeight() - iconSize) / 2, 0);
            btn.setTintColor(Color.GRAY);
            setSelectableBackground(btn);
            btn.setPadding(hPad, 0, hPad, 0);
        }
        return btn;
    }

    /**
     * Null when the library has no bibles.
     */
    private Bible firstTrack()  { return !getLibrary().getBibles().isEmpty() ? (Bible) getLibrary().getBibles().get(0) : null; }

    private PageAdapter createPageAdapter(Bible book, int paneIndex, int pageIndex) {
        return new PageAdapter(getAppContext(), getChildFragmentManager(), getLibrary(), book, paneIndex, pageIndex);
    }

    private void confirmVideoDownload(final IndexGroup video)
    {
        String title   = getLocalizedString("Video_Download_Title");
        String message = getLocalizedString("Video_Download_Confirm");
        EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
        DialogListener listener = new DialogListener() {
            @Override public void onOptionChanged(Dialog d, int idx, boolean checked) {}
            @Override public void onButtonClicked(Dialog d, DialogButton id) {
                if (id == DialogButton.YES) downloadVideo(AudioPlayerFragment.this, video);
            }
        };
        ProgressDialog dlg = new ProgressDialog(title, message);
        dlg.setButtons(buttons);
        dlg.setListener(listener);
        showDialog(dlg);
    }

    private void applyBarColors()
    {
        // Tinting runs only after the select bars exist; bottomToolbar is created along with
        // chapterSelectBar.
        if (chapterSelectBar != null) {
            int bg = UnitUtils.parseColor(getAudioLibrary().getStyleProperty("ui.bar.text-select", "background-color"), Color.WHITE);
            tintControls(chapterSelectBar, bg);
            tintControls(bottomToolbar, bg);
            int iconColor = UnitUtils.parseColor(getAudioLibrary().getStyleProperty("ui.bar.text-select.icon", "color"), Color.GRAY);
            setButtonIcon(shuffleButton, ColorIds.ic_shuffle, iconColor);
            setButtonIcon(loopButton, ColorIds.ic_loop, iconColor);
            setButtonIcon(highlightsButton, ColorIds.ic_highlights, iconColor);
            setButtonIcon(nextButton, ColorIds.ic_next, iconColor);
            setButtonIcon(fastForwardButton, ColorIds.ic_fast_forward, iconColor);
            setButtonIcon(closeButton, ColorIds.ic_close, iconColor);
            setButtonIcon(collapseButton, ColorIds.ic_collapse, iconColor);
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
        int hPad = dpToPx(12);
        int vPad = dpToPx(3);
        positionText.setPadding(hPad, vPad, dpToPx(8), vPad);
        positionText.setTextColor(Color.GRAY);
        parent.addView(positionText);

        // SeekBar — takes the width left between the two labels
        seekBar = (SeekBar) inflater.inflate(LayoutIds.seek_bar, null);
        LinearLayout.LayoutParams seekP = new LinearLayout.LayoutParams(0, dpToPx(30));
        seekP.weight = 1;
        seekP.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(seekP);
        // The progress updates scale their ratios to this maximum.
        seekBar.setMax(2000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
                // Only user drags are acted on, so the setProgress calls in the progress updates
                // do not feed back here.
                if (fromUser) applyPagerHeight(AudioPlayerFragment.this, p);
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
        durationText.setPadding(dpToPx(8), vPad, hPad, vPad);
        durationText.setTextColor(Color.GRAY);
        parent.addView(durationText);
    }

    /**
     * Null unless the library has at least two bibles.
     */
    private Bible secondTrack() { return getLibrary().getBibles().size() > 1 ? (Bible) getLibrary().getBibles().get(1) : null; }

    private void notifyPageVisible(CustomViewPager pager, int position) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter == null) return;
        ChapterFragment frag = (ChapterFragment)adapter.instantiateItem(pager, position);
        frag.refreshPage();
    }

    private void resetPlayer2() {
        getPlaybackController().reset();
    }

    private void showPhrase(Book a, Term e, Audio s, AudioItem seg)
    {
        if (phraseText != null) {
            // Segment audio is started when the timings are not loaded yet.
            if(!s.getTimings().isLoaded())
                playSegmentAudio(a, e, s);
            String phrase = seg.getText();
            if (StringUtils.isNotEmpty(phrase)) {
                FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) phraseText.getLayoutParams();
                // Only the bottom margin changes; the others keep their current values.
                glp.setMargins(glp.leftMargin, glp.topMargin, glp.rightMargin, 40);
                phraseText.setVisibility(View.VISIBLE);
                phraseText.setText(phrase);
                phraseText.requestLayout();
            } else clearHintText();
        }
    }
}

/*
 * Shows one page of a book inside one reader pane. It builds a ReaderView, optionally framed by
 * themed border images and topped by a static or animated picture, and fills it with HTML from the
 * host renderer, a quiz renderer or a Bloom player URL; a ViewSwitcher can swap it for a USFM
 * editor. Links tapped in the page come back through handleLink. Script callbacks fill the verse
 * and section position lists that scrolling and scroll reporting read. Those lists, the scale,
 * scrollY and the stale and pending flags are shared state that font and line-height changes
 * invalidate. onAttach must bind the activity listeners before any page is built.
 */
package app.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationRepository;
import app.annotations.AnnotationType;
import app.audio.AudioPlayer;
import app.audio.AudioEvent;
import app.audio.PlaybackState;
import app.bible.AudioTrack;
import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Audio;
import app.bible.LinkIndex;
import app.bible.Locator;
import app.bible.Term;
import app.bible.Verse;
import app.caption.CuePlacement;
import app.caption.ColorMode;
import app.caption.ColorSettings;
import app.caption.MediaSource;
import app.caption.Orientation;
import app.caption.PlacementList;
import app.caption.ScreenEdge;
import app.caption.SourceType;
import app.style.SpecialStyles;
import app.caption.TrackType;
import app.common.FragmentIds;
import app.config.AppConfig;
import app.drawer.SettingsStore;
import app.util.FileUtils;
import app.util.UnitUtils;
import app.json.JsonObject;
import app.json.JsonParser;
import app.layoutdialog.LayoutModeDialog;
import app.video.IndexGroup;
import app.playback.AudioSearchListener;
import app.playback.AudioSearchTask;
import app.audio.AudioListener;
import app.playback.PlayRequest;
import app.quiz.BookDataCache;
import app.quiz.QuizAnswer;
import app.quiz.QuizQuestion;
import app.quiz.QuizRenderer;
import app.reader.AnnotationController;
import app.reader.R;
import app.render.HtmlRenderer;
import app.render.LayoutMode;
import app.search.NamedValue;
import app.search.OffsetEntry;
import app.search.OffsetList;
import app.search.SortedNameList;
import app.search.VerseRange;
import app.style.FontSettings;
import app.transition.RectUtils;
import app.transition.Transition;
import app.transition.TransitionGenerator;
import app.transition.TransitionImageView;
import app.usfm.UsfmParser;
import app.util.Clock;
import app.util.HtmlColors;
import app.util.StringUtils;
import app.views.AnimatedTopImageView;
import app.widgets.FileEventListener;
import app.views.EditorHelper;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.OnTextChangedListener;
import app.views.ReaderView;
import app.views.ReaderViewListener;
import app.share.ShareHelper;
import app.views.TopImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.sil.app.android.scripture.components.UsfmEditor;

/**
 * Receives raw gestures from the detector built in setupGestureDetectors, where only the
 * double-tap listener and the single-tap confirmation act. It also receives transition events from
 * the animated top picture so it can pause it when a pass ends.
 */
public class ChapterFragment extends BaseAudioFragment implements GestureDetector.OnGestureListener, TransitionImageView.TransitionListener
{
    /**
     * Border cells around the web view, assigned when the border rows are built and looked up by
     * screen edge in getBorderView; they stay null when the page is shown without borders.
     */
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView bottomImage;
    private ImageView bottomLeftImage;
    private ImageView bottomRightImage;
    /**
     * USFM editor on the switcher's second view, bound by setupEditor; it stays null until the
     * editor is first shown, which is why updateColors and setFontSize check it.
     */
    private UsfmEditor editor;
    private PopupWindow popup;
    private EditorHelper editorHelper;
    /**
     * Renderer used for the last page displayed; buildShareText and addNoteForSelection reuse it
     * to render the selected elements, so they depend on a page having been displayed first.
     */
    private HtmlRenderer htmlRenderer;
    /**
     * Web view zoom factor captured when positions are loaded. Script offsets are multiplied by it
     * to get scroll pixels, and scrollY is divided by it to get back to page units.
     */
    private float scale;
    /**
     * Top offsets of the section headings s1, s2 and so on, in page units, filled by
     * addSectionHeadingPosition; scrollToYPos uses it to bring a heading into view together with
     * its verse.
     */
    private OffsetList sectionPositions;
    /**
     * Top offsets of the page's div elements keyed by id, in page units. addVersePosition
     * normalizes verse ids and keeps only the first offset seen for each.
     */
    private OffsetList versePositions;
    private Typeface font;
    /**
     * Created in onCreateView; scrollToVerse posts it every 100 ms while the web view is not
     * ready, and it retries with pendingScrollId.
     */
    private Runnable scrollRetryRunnable;
    /**
     * Posted 200 ms after a bookmark toggle so the listener's clear call comes after the selection
     * update has been reported.
     */
    private Runnable clearSelectionRunnable;
    /**
     * Names of the page elements the user has selected. It is created in onCreateView, so the
     * methods that read it assume the view has been created.
     */
    private SortedNameList selectedElements;
    private IndexGroup currentVideo;
    private View rootView;
    private ViewSwitcher switcher;
    /**
     * The yTop and yBottom pair last handled by scrollToYPos, so a repeated report for the same
     * verse does not scroll again.
     */
    private String lastScrollTop;
    private String lastScrollBottom;
    private ReaderView webView;
    private ImageView topImage;
    private ImageView topLeftImage;
    private ImageView topRightImage;
    private Term currentPage = null;
    private String bookId = "";
    private String collectionId = "";
    /**
     * Index of the page as given in the arguments. getCurrentPageSection mirrors it for
     * right-to-left books and shifts it down by one when the book has an introduction.
     */
    private int pageIndex = -1;
    /**
     * 0 for the first pane and 1 for the second. It picks style sections, web view margins and
     * cache ids, and it decides how onPageLoaded tells whether this pane shows the current page.
     */
    private int paneIndex = 0;
    private TopImageView staticTopImage = null;
    private AnimatedTopImageView animatedTopImage = null;
    private TextView viewerButton = null;
    /**
     * Zoom level last applied to the page and editor; setFontSize and checkFontSizeChange compare
     * against it to skip unchanged sizes.
     */
    private int fontSize = 0;
    private int lineHeight = 0;
    /**
     * Time of the last pinch step, used to keep zoom changes at least 100 ms apart.
     */
    private long lastScaleTime = 0L;
    /**
     * Mode passed to highlightVerse; scrollToYPos treats mode 2 as always scrolling smoothly.
     */
    private int scrollMode = 0;
    /**
     * Set by handleLink so that the single tap that followed a link is not also reported to the
     * screen tap listener.
     */
    private boolean actionHandled = false;
    /**
     * Set when the font size or line height changes, because every stored offset moves; the next
     * scroll or scroll change reloads the positions.
     */
    private boolean sectionsStale = false;
    private boolean versesStale = false;
    /**
     * True from the position request until finishedUpdatingVersePositions; readers of
     * versePositions ignore the list while it is set.
     */
    private boolean versePositionsPending = false;
    /**
     * Verse id waiting for the web view to become ready. onPageLayoutReady and the retry runnable
     * consume it, and scrollToPage does nothing while it is set.
     */
    private String pendingScrollId = null;
    /**
     * Pixels hidden at the top of the pane by other views, subtracted from the web view height to
     * get the visible height.
     */
    private int topInset = 0;
    /**
     * Verse id restored from saved state; onPageLoaded scrolls to it in place of the library
     * highlight.
     */
    private String pendingPositionId = null;
    /**
     * Main-thread handler for the delayed quiz steps, scroll retries and selection clearing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest web view scroll offset in pixels, updated on each scroll change and read when saving
     * or reporting the position.
     */
    private int scrollY = 0;
    /**
     * Time of the last touch; scroll changes within one second of it count as user scrolling and
     * are reported.
     */
    private long lastTouchTime = 0L;
    private boolean textHidden = false;
    /**
     * 1-based number of the quiz question shown; 0 means none chosen yet, and getCurrentQuiz turns
     * it into 1.
     */
    private int quizQuestion = 0;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private OnScreenTapListener onScreenTapListener = null;
    private OnPageLoadedListener pageLoadedListener = null;
    private OnFontSizeChangedListener fontSizeListener = null;
    private OnTextChangedListener textChangedListener = null;
    private OnScrollPositionChangedListener scrollListener = null;
    private LinkPopupFragment.OnPopupLinkListener popupLinkListener = null;
    private OnVerseSelectedListener verseSelectedListener = null;
    private AudioListener audioListener = null;
    private LayoutModeDialog.LayoutModeListener layoutListener = null;
    private OnSelectedTextListener selectedTextListener = null;

    /**
     * The page names answers answer-n, so index 2 recolors the element answer-2 through the page's
     * changeAnswerColor script.
     */
    private void colorAnswer(int answer, String foreColorSetting, String priBackColorSetting)
    {
        String id = "answer-" + answer;
        runScript("changeAnswerColor('" + id + "', '" + foreColorSetting + "', '" + priBackColorSetting + "')");
    }

    /**
     * Background color of the highlighting text style, used to flash a verse after navigation.
     */
    private String getHighlightColor()
    {
        return getAppSettings().getTextFromSource("highlighting", "background-color");
    }

    /**
     * Bloom player control messages are JSON strings; sendMessageToPlayer drops them unless the
     * current book uses the Bloom player.
     */
    private void pauseBloomPlayer()
    {
        sendMessageToPlayer("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * The button takes the text style of its pane's name section. A background color that fails to
     * parse falls back to the pane background, and a border color to light gray. updateColors
     * calls this again after a theme change.
     */
    private void updateViewerButtonStyle()
    {
        if (viewerButton != null)
        {
            String styleName;
            if (getPaneIndex() == 0)
                styleName = "ui.pane1.name";
            else
                styleName = "ui.pane2.name";
            applyTextStyle(getLibrary(), viewerButton, styleName, getActivity());
            int color = UnitUtils.parseColor(getAppSettings().getTextFromSource(styleName, "background-color"), getBackgroundColorInt());
            int borderColor = UnitUtils.parseColor(getAppSettings().getTextFromSource(styleName, "border-color"), Color.LTGRAY);

            // Rounded border drawn behind the button text
            GradientDrawable border = new GradientDrawable();
            border.setColor(color);
            border.setCornerRadius(6.0F);
            border.setStroke(toPixels(1), borderColor);
            setBackground(viewerButton, border);
        }
    }

    /**
     * Theme colors are resolved for the answer's state. When the theme lacks a key, a right answer
     * gets white text on green and a wrong one white text on red.
     */
    private void showAnswerResult(int index, boolean correct)
    {
        String fontColorSetting;
        String backColorKey;
        String backColorDefault;
        if (correct)
        {
            fontColorSetting = getThemeColor("QuizRightAnswerTextColor", "white");
            backColorKey = "QuizRightAnswerBackgroundColor";
            backColorDefault = "green";
        }
        else
        {
            fontColorSetting = getThemeColor("QuizWrongAnswerTextColor", "white");
            backColorKey = "QuizWrongAnswerBackgroundColor";
            backColorDefault = "red";
        }
        colorAnswer(index, fontColorSetting, getThemeColor(backColorKey, backColorDefault));
    }

    /**
     * The text is the rendered notes of the selected elements on the page this pane shows, then
     * the optional copy-share-message, then the formatted reference when it is not empty, each on
     * its own line.
     */
    private String buildShareText()
    {
        Locator location = getPageLocation();
        String content = appendShareMessageText(htmlRenderer.renderNotes(getBookData(), location.getBook(), location.getTerm(), selectedElements));
        LinkTarget reference = getCurrentReference();
        String message = getLibrary().formatReference(getBookData(), reference);
        return StringUtils.isNotEmpty(message) ? content + "\n" + message : content;
    }

    /**
     * Two sizing paths. Flowing text pages get the computeImageSize box centred in the viewport.
     * Picture story pages fit the picture to the available window area.
     */
    private void layoutImage(ImageView image, Drawable picture)
    {
        if (!isFixedLayout())
        {
            Rect rect = computeImageSize(picture);
            LinearLayout.LayoutParams imageLayoutParameters = new LinearLayout.LayoutParams(rect.width(), rect.height());
            int margin;
            // A full-width picture gets a small fixed margin, and a narrower one is centred; for
            // example a 1080 viewport and a 600-wide picture give 240 on each side.
            if (rect.width() == ViewGroup.LayoutParams.MATCH_PARENT)
                margin = 4;
            else
                margin = (getViewportWidth() - rect.width()) / 2;
            // Books with a large top margin get 16 units above the picture in place of 4.
            imageLayoutParameters.setMargins(margin, getCurrentBook().hasLargeTopMargin() ? toPixels(16) : toPixels(4), margin, 8);
            image.setLayoutParams(imageLayoutParameters);
        }
        else
        {
            // With search enabled the status bar height is taken off the height; otherwise the
            // full window width replaces the viewport width. Tablets also lose the action bar
            // height.
            int pictureHeight = getWindowHeight();
            int pictureWidth = getViewportWidth();
            if (isSearchEnabled())
                pictureHeight -= getStatusBarHeight();
            else
                pictureWidth = getWindowWidth();
            if (isTablet())
                pictureHeight -= getActionBarHeight();

            // Fit the picture to the available height or width, whichever fills first
            float ratio = (float) picture.getIntrinsicWidth() / picture.getIntrinsicHeight();
            int fittedWidth = (int) (pictureHeight * ratio);
            int margin;
            // Example: a 2:1 picture in a 1000 by 800 area would need 1600 wide, which is too
            // wide, so the height becomes 500 with no margin. A 1:2 picture fits at 400 wide with
            // 300 on each side.
            if (fittedWidth > pictureWidth)
            {
                pictureHeight = (int) (pictureWidth / ratio);
                margin = 0;
            }
            else
            {
                margin = (pictureWidth - fittedWidth) / 2;
                pictureWidth = fittedWidth;
            }
            LinearLayout.LayoutParams imageLayoutParameters = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
            imageLayoutParameters.setMargins(margin, 4, margin, 4);
            image.setLayoutParams(imageLayoutParameters);
        }
    }

    /**
     * A page label takes precedence over the book image. A non-empty name is resolved against the
     * book's folder; otherwise the null or empty value is returned unchanged.
     */
    private String getTopImagePath()
    {
        Term page = currentPage;
        String image;
        if (page != null && page.hasLabel())
        {
            image = currentPage.getLabel();
        }
        else if (getCurrentBook().hasImage())
        {
            image = getCurrentBook().getImage();
        }
        else
        {
            image = null;
        }
        return StringUtils.isNotEmpty(image) ? getLibrary().prefixWithBookPath(image, getBookData(), getCurrentBook()) : image;
    }

    /**
     * Headings are found by the consecutive ids s1, s2 and so on until one is missing, so a gap
     * ends the scan. Each one found goes to JsInterface.addSectionHeadingPosition with its top and
     * bottom in page coordinates, which are the viewport position plus pageYOffset. The list is
     * replaced before the script runs.
     */
    private void loadSectionPositions()
    {
        sectionPositions = new OffsetList();
        runScript("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        sectionsStale = false;
    }

    /**
     * The animated picture takes precedence; the result is null when neither view exists.
     */
    private ImageView getActiveImageView()
    {
        ImageView image = animatedTopImage;
        return image == null ? staticTopImage : image;
    }

    /**
     * Runs only once the web view is ready. It records the scale, starts a new list and marks it
     * pending before asking the page for every div that has an id, with offsets in page
     * coordinates.
     */
    private void loadVersePositions()
    {
        if (hasWebView() && getWebView().isReady())
        {
            scale = getWebView().getScale();
            versePositions = new OffsetList();
            versePositionsPending = true;
            versesStale = false;
            String call;
            // Device capabilities choose between one callback per element followed by
            // finishedUpdatingVersePositions, or a single JSON array passed to addVersePositions.
            if (getAppSettings().getPageLinks().getDeviceCapabilities().usesElementIndex())
            {
                call = "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                        + "       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()";
            }
            else
            {
                call = "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                        + "         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()";
            }
            runScript(call);
        }
    }

    /**
     * Playback is delegated to the activity bound in onAttach; callback may be null when nothing
     * should follow the sound.
     */
    private void playAudio(String name, AudioPlayer.Callback callback)
    {
        audioListener.playAudio(name, callback);
    }

    /**
     * The book file is addressed inside the app assets with spaces escaped as %20 and passed as
     * the url parameter of the bundled player page. independent=false is added unless the app has
     * the bloom-independent feature, and showBackButton is added when the library asks for it.
     */
    private String getBloomPlayerUrl(Book book)
    {
        String url = ("file:///android_asset/books/" + getBookData().getName() + "/" + book.getBookId() + "/" + book.getFileName()).replace(" ", "%20");
        boolean showBackButton = getLibrary().showBloomBackButton();
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (showBackButton)
            params = params + "&showBackButton=true";
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + url
                + (!getAppSettings().hasFeature("bloom-independent") ? params + "&independent=false" : params);
    }

    /**
     * Only with quiz audio enabled and a question that has audio. The question recording plays
     * first when present, and its completion starts the answer sequence at index 0; otherwise the
     * sequence starts directly.
     */
    private void playCurrentAudio()
    {
        if (getAppSettings().isQuizAudioEnabled())
        {
            QuizQuestion question = getCurrentQuiz();
            if (question != null && question.hasAudio())
            {
                if (question.hasQuestionAudio())
                {
                    // Play the question before the answers
                    playAudio(question.getAudio(), new AudioPlayer.Callback()
                    {
                        @Override
                        public void onCompletion(AudioPlayer player)
                        {
                            playQuizExplanation(0);
                        }
                    });
                }
                else
                {
                    playQuizExplanation(0);
                }
            }
        }
    }

    /**
     * Without a page the id is returned unchanged.
     */
    private String localizeVerse(String verse)
    {
        Term page = currentPage;
        return page != null ? page.localizeVerseId(verse) : verse;
    }

    /**
     * The source type decides the path. Assets use the file name, folder and download sources use
     * the stored path after a permission check, and any other type plays nothing. An empty path
     * starts a file task whose callback calls playVideo again with the ready item.
     */
    private void playVideo(IndexGroup video)
    {
        MediaSource source = getAppSettings().getSettingsData().findSourceById(video.getSource());
        SourceType sourceType = source != null ? source.getType() : SourceType.NONE;
        String path = null;
        switch (sourceType)
        {
            case ASSETS:
                path = video.getFileName();
                break;

            case FOLDER:
            case DOWNLOAD:
                if (hasFilePermission(source, 202))
                {
                    if (video.hasPath())
                    {
                        String url = video.getPath();
                        if (StringUtils.isNotEmpty(url))
                        {
                            if (url.toLowerCase().startsWith("content://"))
                            {
                                url = FileUtils.getPath(getContext(), Uri.parse(url));
                            }
                            if (!url.toLowerCase().startsWith("file://"))
                            {
                                path = "file://" + url;
                            }
                            else
                            {
                                path = url;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(path))
                    {
                        // Copy the video first, then play it
                        FileEventListener callback = new FileEventListener()
                        {
                            @Override
                            public void onFileReadyForPlayback(AudioEvent event)
                            {
                                if (event.isSuccessful())
                                {
                                    playVideo(event.getItem());
                                }
                            }

                            @Override
                            public void onFileNeedsStreaming(AudioEvent event)
                            {
                                // Streaming is handled the same way as a needed download.
                                onFileNeedsDownload(event);
                            }

                            @Override
                            public void onFileNeedsDownload(AudioEvent event)
                            {
                                // Only video tracks ask the activity to download; other track
                                // types are ignored here.
                                if (event.getTrackType() == TrackType.VIDEO)
                                {
                                    popupLinkListener.onVideoDownloadNeeded(event.getItem());
                                }
                            }

                            @Override
                            public void onFileError(AudioEvent event)
                            {
                                // On failure an online item is opened by its URL instead, and an
                                // offline one is reported as not found by file name.
                                if (event.getItem().isOnline())
                                {
                                    openVideo(event.getItem());
                                }
                                else
                                {
                                    ChapterFragment.this.showVideoNotFound(event.getItem().getFileName());
                                }
                            }
                        };
                        PlayRequest request = new PlayRequest(source, video);
                        new BaseAudioFragment.FileDownloadTask(request, callback).execute(new String[0]);
                    }
                }
                break;

            default:
                break;
        }

        if (StringUtils.isNotEmpty(path))
        {
            // The page names video elements VIDEO followed by their index in the link index's
            // video list, so the third video is VIDEO2.
            String videoId = "VIDEO" + getLinkIndex().getVideos().indexOf(video);
            runScript("playVideoFile(\"" + videoId + "\", \"" + path + "\")");
        }
    }

    /**
     * Border images stretch to fill their cell, and the weight lets the middle cell of a row take
     * whatever space the corners leave.
     */
    private ImageView createBorderImage(int width, int height, float weight)
    {
        ImageView borderImage = new ImageView(getActivity());
        borderImage.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
        borderImage.setAdjustViewBounds(true);
        borderImage.setScaleType(ImageView.ScaleType.FIT_XY);
        return borderImage;
    }

    private ReaderView getWebView()
    {
        return webView;
    }

    /**
     * When the page can play video, stored videos go to playVideoFile with their own URL and
     * others to playOnlineVideo with a URL built for the current language. Otherwise the URL is
     * handed to another app through ACTION_VIEW, but only while the fragment has an activity.
     */
    private void openVideo(IndexGroup video)
    {
        if (canPlayVideo())
        {
            String videoId = "VIDEO" + getLinkIndex().getVideos().indexOf(video);
            boolean local = video.isStoredLocally();
            String url = video.getUrl();
            String call;
            if (local)
            {
                call = "playVideoFile('";
            }
            else
            {
                url = IndexGroup.buildUrl(url, true, getAppSettings().getCurrentLanguage());
                call = "playOnlineVideo('";
            }
            runScript(call + videoId + "', '" + url + "')");
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getUrl()));
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Sized by layoutImage before the drawable is set. Taps on the picture go to the same screen
     * tap listener as the page.
     */
    private TopImageView createTopImageView(Drawable image)
    {
        TopImageView imageView = new TopImageView(getActivity(), null);
        layoutImage(imageView, image);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnScreenTapListener(onScreenTapListener);
        imageView.setImageDrawable(image);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * Links are dispatched on their prefix after normalizing. A numeric suffix is an index into
     * this page's link index, so F-3 opens footnote 3 and VIDEO-2 plays the third video. Once a
     * branch finishes normally, actionHandled is set, even when no prefix matched, so the tap
     * gesture is not reported as well.
     */
    private void handleLink(String query)
    {
        String link = StringUtils.normalize(query);
        Bible bible = getBookData();
        Activity activity = getActivity();

        if (link.startsWith("SELECT-"))
        {
            selectElement(link.substring(7));
        }
        else if (link.startsWith("DESELECT-"))
        {
            deselectElement(link.substring(9));
        }
        else if (link.startsWith("A-"))
        {
            playAudio(link.substring(2), null);
        }
        else if (link.startsWith("B-"))
        {
            // A bookmark link replaces the selection with the bookmarked element, reports the new
            // state and marks the element selected in the page.
            int number = Integer.parseInt(link.substring(2));
            Annotation annotation = getLinkIndex().getAnnotations().get(number);
            clearSelectionState();
            selectedElements.addName(annotation.getElementId());
            updateSelectionState();
            highlightSelected(annotation.getElementId());
        }
        else if (link.startsWith("F-"))
        {
            int number = Integer.parseInt(link.substring(2));
            popupLinkListener.onFootnoteLink(bible, number, getLinkIndex());
        }
        else if (link.startsWith("E-"))
        {
            int number = Integer.parseInt(link.substring(2));
            popupLinkListener.onEndnoteLink(bible, number, getLinkIndex());
        }
        else if (link.startsWith("G-"))
        {
            // Both the collection index and the target number come from the link text; an index
            // past the end of the library's list is ignored.
            int index = StringUtils.sortKey(link);
            int number = StringUtils.parseLastInt(link);
            if (index < getLibrary().getBooks().size())
            {
                Bible target = getLibrary().getBooks().get(index);
                popupLinkListener.onBibleLink(target, number);
            }
        }
        else if (link.startsWith("I-"))
        {
            int number = Integer.parseInt(link.substring(2));
            popupLinkListener.onImageLink(number, getLinkIndex());
        }
        else if (link.startsWith("N-"))
        {
            int number = Integer.parseInt(link.substring(2));
            Annotation annotation = getLinkIndex().getAnnotations().get(number);
            popupLinkListener.onNoteLink(annotation);
        }
        else if (link.startsWith("X-"))
        {
            int number = Integer.parseInt(link.substring(2));
            popupLinkListener.onCrossReferenceLink(bible, number, getLinkIndex());
        }
        else if (link.startsWith("Q-ANSWER-"))
        {
            // substring(2) leaves ANSWER-n, and sortKey pulls out the answer index.
            onQuizAnswerSelected(StringUtils.sortKey(link.substring(2)));
        }
        else if (link.startsWith("Q-NEXT"))
        {
            nextQuizQuestion();
        }
        else if (link.startsWith("R-"))
        {
            // A reference link resolves its number to a stored target in the link index and opens
            // it at position 0.
            int number = Integer.parseInt(link.substring(2));
            LinkTarget target = getLinkIndex().getTarget(number);
            popupLinkListener.onReferenceLink(bible, target, 0);
        }
        else if (link.startsWith("V-"))
        {
            // The rest of the link is passed on unchanged as the verse id.
            verseSelectedListener.onVerseSelected(link.substring(2));
        }
        else if (link.startsWith("VIDEO-"))
        {
            playVideoAt(Integer.parseInt(link.substring(6)));
        }
        else if (query.startsWith("http://") || query.startsWith("https://") || query.startsWith("mailto:"))
        {
            // The web, mail and phone branches test the raw query, not the normalized link, and
            // hand it to another app when an activity is attached.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(query));
            if (activity != null)
                activity.startActivity(intent);
        }
        else if (query.startsWith("tel:"))
        {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(query));
            if (activity != null)
                activity.startActivity(intent);
        }

        actionHandled = true;
    }

    // Plays the audio of each answer in turn, highlighting the answer being played
    private void playQuizExplanation(final int index)
    {
        QuizQuestion question = getCurrentQuiz();
        if (question != null)
        {
            // Each step first restores the colors of the answer played just before.
            if (index > 0)
            {
                resetQuizAnswerColor(index - 1);
            }
            if (index < question.getAnswers().size())
            {
                QuizAnswer answer = question.getAnswers().get(index);
                // The chain ends at the first answer without audio or after the last answer.
                // Because each step resets the previous answer first, no answer stays highlighted.
                if (answer.hasAudio())
                {
                    AudioPlayer.Callback callback = new AudioPlayer.Callback()
                    {
                        @Override
                        public void onCompletion(AudioPlayer player)
                        {
                            playQuizExplanation(index + 1);
                        }
                    };
                    highlightQuizAnswer(index);
                    playAudio(answer.getAudio(), callback);
                }
            }
        }
    }

    /**
     * The object exposed to page scripts is built by the host around this fragment and installed
     * by setupWebView under the name from getJsInterfaceName.
     */
    private Object createJsInterface()
    {
        return getPlaybackHost().getJsInterfaceBuilder().build(getActivity(), this);
    }

    /**
     * Borders need app support and the library's approval for the page, falling back to the book's
     * front matter when no page is known. The user's border-enabled preference, on by default, can
     * then still turn them off.
     */
    private boolean shouldShowBorder()
    {
        boolean isBorderEnabled;
        if (getAppSettings().hasBorderSupport())
        {
            Term section = currentPage;
            if (section == null)
            {
                section = getCurrentPageSection();
            }
            Term page = section == null && getCurrentBook() != null ? getCurrentBook().getFrontMatter() : section;
            isBorderEnabled = getLibrary().showsBorder(getCurrentBook(), page);
        }
        else
        {
            isBorderEnabled = false;
        }
        return isBorderEnabled ? getAppSettings().getStatePrefs().getBoolean("border-enabled", true) : isBorderEnabled;
    }

    /**
     * Out-of-range indexes and a missing link index do nothing. The chosen video is remembered for
     * playCurrentVideo; file videos take the playVideo path and online ones take openVideo.
     */
    private void playVideoAt(int index)
    {
        LinkIndex linkIndex = getLinkIndex();
        ArrayList<IndexGroup> videos;
        if (linkIndex != null)
            videos = linkIndex.getVideos();
        else
            videos = null;

        if (videos != null && index < videos.size())
        {
            IndexGroup video = videos.get(index);
            currentVideo = video;
            if (video.isFile())
            {
                playVideo(video);
            }
            else if (video.isOnline())
            {
                openVideo(video);
            }
        }
    }

    /**
     * Created paused. setupImageTransition attaches the generator and listener afterwards, and
     * resumeImageAnimation or restartImageAnimation start it.
     */
    private AnimatedTopImageView createTopTransitionImage(Drawable image)
    {
        AnimatedTopImageView imageView = new AnimatedTopImageView(getActivity());
        layoutImage(imageView, image);
        imageView.setOnScreenTapListener(onScreenTapListener);
        imageView.pause();
        imageView.setImageDrawable(image);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * Scrolls within one second of a touch count as user driven; later ones are treated as caused
     * by the code and are not reported.
     */
    private boolean wasRecentlyTouched()
    {
        return System.currentTimeMillis() - lastTouchTime < 1000L;
    }

    // Sends a JSON message to the Bloom Player
    private void sendMessageToPlayer(final String json)
    {
        // The script is posted to the UI thread, where web view calls must run.
        if (isBloomPage())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each double quote becomes backslash-quote so the JSON fits inside the
                    // double-quoted argument of receiveMessage.
                    String message = json.replace("\"", "\\\"");
                    getWebView().evaluateScript("window.BloomPlayer.receiveMessage(\"" + message + "\")");
                }
            });
        }
    }

    /**
     * Removes only the marks in the page; the list itself is left for the caller to clear.
     */
    private void clearSelectedElements()
    {
        SortedNameList elements = selectedElements;
        if (elements != null)
        {
            for (NamedValue element : elements)
            {
                runScript("deselectElements('" + element.getName() + "');");
            }
        }
    }

    /**
     * Rebuilds the editor text as USFM from the current page. The introduction gets the header,
     * major title and front matter blocks, and the first page of a book without an introduction
     * also gets the header and titles. Nothing changes when no book is found.
     */
    private void refreshText()
    {
        StringBuilder usfm = new StringBuilder();
        Book book = getCurrentBook();
        applyFontStyle(library, editor, "body", font);
        if (book != null)
        {
            currentPage = getCurrentPageSection();
            if (book.hasFrontMatter() && currentPage == null)
            {
                appendMarkers(book.getHeaderBlocks(), usfm);
                appendMarkers(book.getMajorTitleBlocks(), usfm);
                appendMarkers(book.getFrontMatter().getItems(), usfm);
            }
            else if (currentPage != null)
            {
                if (!book.hasFrontMatter() && currentPage == book.getFirstPage())
                {
                    appendMarkers(book.getHeaderBlocks(), usfm);
                    appendMarkers(book.getMajorTitleBlocks(), usfm);
                }
                appendMarkers(currentPage.getItems(), usfm);
            }
            // The editor uses the same zoom level as the web view, applied in sp.
            fontSize = getAppSettings().getZoomLevel();
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            editor.setText(usfm.toString());
            editor.refreshFormatting();
            editorHelper.refresh();
        }
    }

    /**
     * True when either the animated or the static picture exists.
     */
    private boolean hasTopImage()
    {
        return getActiveImageView() != null;
    }

    /**
     * Hidden text only clears the web view. Otherwise it records the displayed page with the host,
     * reloads the top picture and, for a non-zero tab offset, moves to the page at that offset.
     * Flowing books load borders and load HTML or a Bloom URL; fixed layout books only set the
     * session page. A relative page that does not exist clears the view.
     */
    private void displayPage()
    {
        Book book = getCurrentBook();
        Bible bible = getBookData();
        if (isTextHidden())
        {
            if (!hasWebView())
                return;
        }
        else
        {
            if (book == null)
                return;
            currentPage = getCurrentPageSection();
            log("displayPageInViewer: " + getPageTitle());
            getRawHost().setDisplayedPage(bible, book, currentPage);
            loadTopImage();
            // A non-zero offset makes this pane show a page relative to the current one, found
            // through findPageAt.
            int offset = getTabIndex(getPaneIndex());
            Term page;
            boolean missing;
            if (offset > 0)
            {
                Locator location = getLibrary().findPageAt(bible, book, currentPage, offset);
                book = location.getBook();
                page = location.getTerm();
                missing = book == null || page == null;
            }
            else
            {
                page = currentPage;
                missing = false;
            }
            if (!missing)
            {
                if (!isFixedLayout())
                {
                    loadBorders();
                    String html;
                    // Quiz books render the current question or all questions. A book with an
                    // introduction and no page renders the introduction; otherwise the page is
                    // rendered, after the host is told when it is the library's current page.
                    if (book.isQuiz())
                    {
                        html = getQuizHtml(book);
                    }
                    else if (book.hasFrontMatter() && page == null)
                    {
                        getDocumentSession().setPage(book, book.getFrontMatter());
                        htmlRenderer = getRenderer();
                        html = htmlRenderer.renderChapter(bible, book);
                    }
                    else if (page != null)
                    {
                        if (page == getLibrary().getCurrentPage())
                        {
                            onShowingCurrentPage();
                        }
                        getDocumentSession().setPage(book, page);
                        htmlRenderer = getRenderer();
                        html = htmlRenderer.renderChapter(bible, book, page);
                    }
                    else
                    {
                        html = "";
                    }
                    // Recorded when the page loads, so later setFontSize and checkFontSizeChange
                    // calls compare against the level used for this load.
                    fontSize = getAppSettings().getZoomLevel();
                    if (hasWebView())
                    {
                        ReaderView view = getWebView();
                        view.setFullyZoomedOut(false);
                        // Bloom books hide the viewer button and load the player page in place of
                        // the rendered HTML.
                        if (isBloomPage())
                        {
                            if (viewerButton != null)
                                viewerButton.setVisibility(View.INVISIBLE);
                            view.loadUrl(getBloomPlayerUrl(book));
                            return;
                        }
                        if (viewerButton != null)
                            viewerButton.setVisibility(View.VISIBLE);
                        view.loadHtml(html);
                    }
                    return;
                }
                // Fixed layout books show no HTML here, so only the session page is set, using the
                // introduction when no page is chosen.
                Term shownPage = page == null ? book.getFrontMatter() : page;
                getDocumentSession().setPage(book, shownPage);
                return;
            }
            if (!hasWebView())
                return;
        }
        getWebView().clear();
    }

    private boolean hasWebView()
    {
        return getWebView() != null;
    }

    /**
     * Ignored when the quiz has moved on to another question. After a wrong answer the correct one
     * is revealed as well: after one second when quiz audio is off, or at once when it is on,
     * because this then runs after the answer sound.
     */
    private void onQuizAnswerChosen(final QuizQuestion question, final QuizAnswer answer)
    {
        if (question == getCurrentQuiz())
        {
            if (!answer.isCorrect())
            {
                // A question with no correct answer stops here, and no follow-up runs for it.
                final int index = question.getCorrectAnswerIndex();
                if (index < 0)
                    return;

                if (!getAppSettings().isQuizAudioEnabled())
                {
                    // Show the right answer after a short delay
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showAnswerResult(index, true);
                            onAnswerSelected(question, answer);
                        }
                    }, 1000L);
                    return;
                }
                showAnswerResult(index, true);
            }
            onAnswerSelected(question, answer);
        }
    }

    /**
     * Only tells the listener; the element list is emptied by clearSelectionState.
     */
    public void clearSelection()
    {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Removes the selected elements' highlight annotations from the page and unmarks them,
     * returning the removed ones so callers can delete them from storage.
     */
    private AnnotationList removeHighlights()
    {
        AnnotationList removed = currentPage.removeHighlights(selectedElements);
        for (NamedValue element : selectedElements)
        {
            runScript("removeHighlightingFromElements('" + element.getName() + "');");
        }
        return removed;
    }

    /**
     * Three follow-ups. With quiz audio and an explanation recording, the explanation shows and
     * the next step waits for the recording to finish. With auto-advance, the explanation shows
     * and the next question is scheduled. Otherwise the explanation shows with a Next button.
     */
    private void onAnswerSelected(QuizQuestion question, QuizAnswer answer)
    {
        BookDataCache quiz = getCurrentBook().getQuiz();
        if (question == getCurrentQuiz())
        {
            String audio = question.getExplanationAudio(answer);
            if (getAppSettings().isQuizAudioEnabled() && StringUtils.isNotEmpty(audio))
            {
                showExplanation(question, answer, false);
                playAudio(audio, new AudioPlayer.Callback()
                {
                    @Override
                    public void onCompletion(AudioPlayer player)
                    {
                        showNextButton();
                    }
                });
            }
            else if (quiz.getSettings().isEnabled("auto-advance"))
            {
                showExplanation(question, answer, false);
                scheduleAutoAdvance();
            }
            else
            {
                showExplanation(question, answer, true);
            }
        }
    }

    /**
     * Logs the reference, then, for pages that are not Bloom pages, decides whether this pane
     * shows the library's current page. Only in that case does it resume the view, tell the
     * activity, scroll to or flash the restored or highlighted verse, look for audio and start
     * single-question quiz audio.
     */
    private void onPageLoaded()
    {
        dismissProgress();
        Term page = currentPage;
        Log.i("App", "Page loaded: " + new LinkTarget(collectionId, bookId, page != null ? page.getNumber() : 0).getRef());
        if (!isBloomPage())
        {
            // Only the pane showing the library's current page scrolls to the current verse
            boolean isCurrent;
            if (getPaneIndex() == 0)
            {
                // Pane 0 treats an introduction as current when the library has no current page,
                // or when its current page is also an introduction; other pages must be the same
                // object.
                if (getCurrentBook().hasFrontMatter() && (currentPage == null || currentPage.isIntroduction()))
                    isCurrent = !getLibrary().hasCurrentPage() || getLibrary().getCurrentPage().isIntroduction();
                else
                    isCurrent = currentPage == getLibrary().getCurrentPage();
            }
            else if (getPaneIndex() == 1)
            {
                // Pane 1 compares page numbers, with 0 standing for no page, so two panes on
                // different books can both match. Any other pane is never current.
                isCurrent = (currentPage != null ? currentPage.getNumber() : 0)
                        == (getLibrary().hasCurrentPage() ? getLibrary().getCurrentPage().getNumber() : 0);
            }
            else
            {
                isCurrent = false;
            }

            if (isCurrent)
            {
                resumeWebView();
                pageLoadedListener.onPageReady();
                // A position restored from saved state takes precedence over the library
                // highlight.
                String position = pendingPositionId;
                if (position == null)
                {
                    position = getLibrary().getHighlight();
                }
                if (StringUtils.isNotEmpty(position))
                {
                    String verse = localizeVerse(position);
                    log("Scroll to verse: " + verse);
                    log("Verse highlighting: " + StringUtils.booleanToString(getAppSettings().isVerseHighlighting()));
                    // Verse highlighting is used once. It colors the verse, scrolls to it with
                    // mode 1, clears the setting and, when a color is set, fades the color out
                    // over three seconds.
                    if (getAppSettings().isVerseHighlighting())
                    {
                        String color = getHighlightColor();
                        highlightVerse(verse, color, 1, true);
                        getAppSettings().setVerseHighlighting(false);
                        if (StringUtils.isNotEmpty(color))
                        {
                            fadeVerse(verse, color, getAppSettings().getHighlightFadeColor(), "");
                        }
                    }
                    else
                    {
                        scrollToVerse(verse);
                    }
                }
                searchForAudio();
                if (Book.isQuizBook(getCurrentBook()) && !getCurrentBook().getQuiz().showsAllQuestions())
                {
                    playCurrentAudio();
                }
            }
        }
    }

    /**
     * Removing the page views also releases the web view, so the next addWebView creates a new
     * one.
     */
    private void clearViewerContainers(ViewGroup webContainer, ViewGroup pageContainer)
    {
        if (pageContainer != null)
        {
            pageContainer.removeAllViews();
            releaseWebView();
        }

        if (webContainer != null)
        {
            if (viewerButton != null)
                webContainer.removeView(viewerButton);
        }
    }

    /**
     * Reloads stale positions, records the scroll offset and, for scrolls soon after a touch,
     * reports the verse range at the top of the view to the activity.
     */
    private void onScrollChanged()
    {
        if (versePositions == null || versesStale)
        {
            loadVersePositions();
        }

        if (hasWebView())
        {
            scrollY = getWebView().getScrollYPosition();
            if (wasRecentlyTouched())
            {
                VerseRange verseRange = buildScrollTarget();
                if (verseRange != null)
                {
                    scrollListener.onScrollPositionChanged(verseRange, collectionId);
                }
            }
        }
    }

    private void highlightQuizAnswer(int index)
    {
        colorAnswer(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerHighlightBackgroundColor", "grey"));
    }

    /**
     * The delay comes from the quiz's auto-advance-delay setting, 2000 ms by default.
     */
    private void scheduleAutoAdvance()
    {
        int delay = getCurrentBook().getQuiz().getSettings().getInt("auto-advance-delay", 2000);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                nextQuizQuestion();
            }
        }, delay);
    }

    private void sendResumeMessage()
    {
        sendMessageToPlayer("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * Binds the editor, reports each text change to the activity, loads the body font and fills
     * the editor from the current page.
     */
    private void setupEditor()
    {
        editor = (UsfmEditor) rootView.findViewById(R.id.editor);
        editorHelper = new EditorHelper(editor);
        editor.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                textChangedListener.onTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
            }
        });
        font = SettingsStore.INSTANCE.loadFont(getLibrary(), "body", getPlaybackHost());
        refreshText();
    }

    /**
     * Discards the current views and builds either three rows (top border, then border, web view
     * and border, then bottom border) or a bare web view, followed by the viewer button and the
     * listeners. Fixed layout books get none of these; every path ends in displayPage.
     */
    private void rebuildLayout()
    {
        FrameLayout webContainer = (FrameLayout) rootView.findViewById(R.id.web_container);
        LinearLayout pageContainer = (LinearLayout) rootView.findViewById(R.id.page_container);
        clearViewerContainers(webContainer, pageContainer);
        if (!isFixedLayout())
        {
            if (shouldShowBorder())
            {
                addTopBorderRow(pageContainer);
                addCenterRow(pageContainer);
                addBottomBorderRow(pageContainer);
            }
            else
            {
                addWebView(pageContainer, false);
            }
            addViewerButton(webContainer);
            setupWebViewListeners();
        }
        displayPage();
    }

    /**
     * A verse may be split across elements: the id itself or the id with a appended, then the id
     * with +1, +2 and so on, until one is missing. Each part fades from color to fadeColor over
     * 3000 ms and passes the callback name.
     */
    private void fadeVerse(String verse, String color, String fadeColor, String callback)
    {
        runScript("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
                + HtmlColors.toJs(color) + ", " + HtmlColors.toJs(fadeColor) + ", '" + callback
                + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + verse + "')");
    }

    /**
     * Double taps go straight to the tap listener. Single taps are reported only after the
     * detector has ruled out a double tap and no link took the tap. The pinch detector exists only
     * with the pinch-zoom feature.
     */
    private void setupGestureDetectors()
    {
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                onScreenTapListener.onScreenDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event)
            {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                // A tap on a link has already been handled
                if (!actionHandled)
                {
                    onScreenTapListener.onScreenTap();
                }
                // Cleared on each confirmed tap, so the flag suppresses only the tap that produced
                // the link.
                actionHandled = false;
                return false;
            }
        });
        if (isPinchZoomEnabled())
        {
            scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
        }
    }

    /**
     * Runs at most once per book, tracked by searched-for-audio in the book's settings store, and
     * only while nothing is playing, the book has pages with audio and one of the listed source
     * types. The flag is set before the host listener is checked.
     */
    private void searchForAudio()
    {
        Book book = getCurrentBook();
        if (getPlaybackState() == PlaybackState.OFF && book.hasPagesWithAudio() && !book.getSettingsStore().getBoolean("searched-for-audio", false)
                && (book.hasSectionFor(SourceType.FCBH) || book.hasSectionFor(SourceType.DOWNLOAD) || book.hasSectionFor(SourceType.FOLDER)))
        {
            book.getSettingsStore().putBoolean("searched-for-audio", true);
            AudioSearchListener listener = getRawHost().getAudioSearchListener();
            if (listener != null)
            {
                AudioSearchTask task = new AudioSearchTask();
                task.setListener(listener);
                task.setLibrary(getLibrary());
                task.setBook(book);
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * The transition lasts as long as the page's audio, or 5000 by default. This fragment listens
     * for its end so the picture pauses after one pass.
     */
    private void setupImageTransition(Term page)
    {
        if (page.hasImageSettings())
        {
            long duration = getPageDuration(page);
            ImageTransitionGenerator generator = new ImageTransitionGenerator(page.getImageSettings(), duration);
            animatedTopImage.setTransitionGenerator(generator);
            animatedTopImage.setTransitionListener(this);
        }
    }

    /**
     * Scripts are dropped when there is no web view, for example after releaseWebView.
     */
    private void runScript(String script)
    {
        if (hasWebView())
        {
            getWebView().evaluateScript(script);
        }
    }

    /**
     * Bloom pages handle their own links, and other pages route clicks to handleLink. Layout
     * readiness runs any waiting scroll, and the other callbacks go to this fragment's methods of
     * the same name.
     */
    private void setupWebView(ReaderView view, String accessor)
    {
        Object jsInterface = createJsInterface();
        view.setup(new ReaderViewListener()
        {
            @Override
            public boolean handlesLinks()
            {
                return !isBloomPage();
            }

            @Override
            public void onLinkClicked(String link)
            {
                handleLink(link);
            }

            @Override
            public void onPageLoaded()
            {
                ChapterFragment.this.onPageLoaded();
            }

            @Override
            public void onPageLayoutReady()
            {
                if (hasPendingScrollId())
                {
                    scrollToVerse(pendingScrollId);
                }
            }

            @Override
            public void onScrollChanged()
            {
                ChapterFragment.this.onScrollChanged();
            }
        }, getActivity(), jsInterface, accessor);
    }

    /**
     * The reference is filled in before saving, and the host is told afterwards that annotations
     * changed.
     */
    private void saveBookmark(Annotation annotation)
    {
        AnnotationController controller = new AnnotationController(getPlaybackHost(), getLibrary());
        setAnnotationReference(annotation);
        controller.save(getBookData(), getCurrentBook(), getCurrentPageSection(), annotation);
        getRawHost().onAnnotationsChanged();
    }

    private String getAnswerAudio(boolean correct)
    {
        return getCurrentBook().getQuiz().getAnswerAudio(correct);
    }

    /**
     * Installs the bridge, background, gestures and touch handling before finishSetup. Touches
     * feed the pinch detector first and then the gesture detector, and each one stamps
     * lastTouchTime for scroll reporting.
     */
    private void setupWebViewListeners()
    {
        ReaderView view = getWebView();
        setupWebView(view, getJsInterfaceName());
        view.setBackgroundColor(getBackgroundColorInt());
        view.initialize();
        setupGestureDetectors();
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View touched, MotionEvent motionEvent)
            {
                if (scaleDetector != null)
                {
                    scaleDetector.onTouchEvent(motionEvent);
                }
                boolean retval = gestureDetector.onTouchEvent(motionEvent);
                lastTouchTime = System.currentTimeMillis();
                return retval;
            }
        });
        if (isLongPressDisabled())
        {
            view.disableLongPress();
        }
        view.finishSetup();
    }

    /**
     * Each highlight gets a reference before the list is stored, and then the host is told.
     */
    private void saveHighlights(AnnotationList annotations)
    {
        AnnotationController controller = new AnnotationController(getPlaybackHost(), getLibrary());
        setAnnotationReferences(annotations);
        controller.addAnnotations(getBookData(), getCurrentBook(), getCurrentPageSection(), annotations);
        getRawHost().onAnnotationsChanged();
    }

    /**
     * Measured height less the top inset; for example 1600 minus 200 leaves 1400 visible pixels.
     */
    private int getAvailableHeight()
    {
        return getWebView().getMeasuredHeight() - getTopInset();
    }

    private void deleteAnnotations(AnnotationList annotations)
    {
        new AnnotationController(getPlaybackHost(), getLibrary()).removeAnnotations(getBookData(), getCurrentBook(), getCurrentPageSection(), annotations);
        getRawHost().onAnnotationsChanged();
    }

    /**
     * A missing or unparseable pane color falls back to white.
     */
    private int getBackgroundColorInt()
    {
        return UnitUtils.parseColor(getPaneBackgroundColor(), Color.WHITE);
    }

    /**
     * When the renderer writes colors into the HTML, a theme change needs a reload; otherwise
     * updateColors edits the style sheet in place.
     */
    private boolean rendersColorsInline()
    {
        return getAppSettings().getPageLinks().getDeviceCapabilities().rendersColorsInline();
    }

    /**
     * Header and title markers are cleared for the introduction, or for the first chapter when the
     * book has none, before the parser rebuilds the page from the editor lines. A null page is
     * parsed as the introduction.
     */
    private void saveEditorText()
    {
        List<String> lines = StringUtils.split(editor.getText().toString(), '\n');
        Book book = getCurrentBook();
        UsfmParser parser = new UsfmParser(getLibrary());
        boolean clearHeaders;
        if (currentPage != null)
        {
            clearHeaders = !book.hasFrontMatter() && currentPage == book.getFirstPage();
        }
        else
        {
            clearHeaders = true;
        }
        // Header and title blocks are rebuilt from the editor lines, so they are emptied first to
        // avoid keeping the old ones.
        if (clearHeaders)
        {
            book.getHeaderBlocks().clear();
            book.getMajorTitleBlocks().clear();
        }
        Term page = currentPage;
        if (page != null)
        {
            parser.parsePage(lines, book, page);
        }
        else
        {
            parser.parseIntroduction(lines, book);
        }
        getRawHost().onBookEdited(book);
    }

    /**
     * In two-pane mode each pane has its own style section; in other modes both use ui.background.
     */
    private String getPaneBackgroundColor()
    {
        String paneSection = getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE
                ? (getPaneIndex() == 0 ? "ui.pane1" : "ui.pane2")
                : "ui.background";
        return getAppSettings().getTextFromSource(paneSection, "background-color");
    }

    /**
     * Long-press selection stays off without book data or without the bc-allow-long-press-select
     * option, and it is always off for quiz books.
     */
    private boolean isLongPressDisabled()
    {
        Bible bible = getBookData();
        return bible == null || !bible.getOptions().isEnabled("bc-allow-long-press-select") || Book.isQuizBook(getCurrentBook());
    }

    /**
     * Only a scrolled page saves a position. The id is the verse after the scroll line, and
     * onCreateView reads it back into pendingPositionId.
     */
    private void savePosition(Bundle bundle)
    {
        if (scrollY > 0)
        {
            String id = getCurrentPositionId(true);
            if (StringUtils.isNotEmpty(id))
            {
                bundle.putString("state-current-position-id", id);
                log("Save position: " + id);
            }
        }
    }

    private boolean isPinchZoomEnabled()
    {
        return isFeatureEnabled("pinch-zoom");
    }

    /**
     * When ready, it reloads stale positions and runs a script that measures the verse's parts and
     * passes the top of the first and the bottom of the last to scrollToYPos. Nothing happens
     * without a web view.
     */
    private void scrollToVerse(String versePos)
    {
        if (hasWebView())
        {
            if (getWebView().isReady())
            {
                scale = getWebView().getScale();
                if (sectionsStale || sectionPositions == null)
                    loadSectionPositions();
                if (versePositions == null || versesStale)
                    loadVersePositions();
                runScript("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('"
                        + versePos + "')");
                pendingScrollId = null;
            }
            else
            {
                // Try again once the page is ready
                log("Not ready to scroll yet");
                // The id is kept and retried every 100 ms until the view is ready, and then
                // cleared.
                pendingScrollId = versePos;
                handler.postDelayed(scrollRetryRunnable, 100L);
            }
        }
    }

    /**
     * Finds the book by this fragment's id in the current book data and asks the host to load its
     * content when it has none yet; null without a library or data.
     */
    protected Book getCurrentBook()
    {
        if (hasLibrary())
        {
            Bible bible = getBookData();
            if (bible != null)
            {
                Book book = bible.findBook(getBookId());
                if (book != null && !book.hasContent())
                {
                    getRawHost().loadBook(bible, book);
                }
                return book;
            }
        }
        return null;
    }

    private boolean canPlayVideo()
    {
        return true;
    }

    /**
     * The location this pane actually shows: the current page, or the page at the tab offset when
     * that offset is positive.
     */
    private Locator getPageLocation()
    {
        Book book = getCurrentBook();
        Term page = currentPage;
        int offset = getTabIndex(getPaneIndex());
        return offset > 0 ? getLibrary().findPageAt(getBookData(), book, page, offset) : new Locator(book, page);
    }

    /**
     * Fixed layout needs platform support and a picture story book.
     */
    private boolean isFixedLayout()
    {
        return supportsFixedLayout() && Book.isPictureStoryBook(getCurrentBook());
    }

    private void highlightSelected(String name)
    {
        if (StringUtils.isNotEmpty(name))
        {
            runScript("selectElements('" + name + "');");
        }
    }

    /**
     * Border images are configured per edge and orientation; when none is configured, the empty
     * string is returned.
     */
    private String getBorderImageName(ScreenEdge edge)
    {
        Orientation orientation = isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        CuePlacement image = getAppSettings().getBorderImages().findPlacement(edge, orientation);
        return image != null ? image.getValue() : "";
    }

    private boolean isBloomPage()
    {
        Book currentBook = getCurrentBook();
        return currentBook != null && currentBook.isBloomPlayer();
    }

    /**
     * Maps pageIndex to a page. With hide-empty-chapters only visible pages count, right-to-left
     * books count from the end, and an introduction takes index 0. Example: 10 pages plus an
     * introduction, right-to-left, pageIndex 0 gives 11-0-1=10, then 9, the last page; pageIndex
     * 10 gives 0, then -1, the introduction, which returns null.
     */
    private Term getCurrentPageSection()
    {
        Book book = getCurrentBook();
        if (book != null)
        {
            List<Term> pages;
            if (isFeatureEnabled("hide-empty-chapters"))
            {
                pages = book.getVisiblePages();
            }
            else
            {
                pages = book.getPages();
            }
            if (pages != null)
            {
                int index = getPageIndex();
                if (getBookData().isRightToLeft())
                {
                    index = countPages(book, pages) - index - 1;
                }
                if (book.hasFrontMatter())
                {
                    index--;
                }
                if (index >= 0 && index < pages.size())
                {
                    return pages.get(index);
                }
            }
        }
        return null;
    }

    private boolean hasPendingScrollId()
    {
        return StringUtils.isNotEmpty(pendingScrollId);
    }

    /**
     * The player's reported properties decide rotation: rotation is free when allowed, and
     * otherwise the screen is locked to landscape or portrait.
     */
    private void handleBloomParams(JsonObject message)
    {
        JsonObject params = message.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean isLandscape = params.getBoolean("landscape");
        if (canRotate)
        {
            allowRotation();
        }
        else if (isLandscape)
        {
            lockLandscape();
        }
        else
        {
            lockPortrait();
        }
    }

    /**
     * resolveColor returning the key itself is treated like no value, and the default is used.
     */
    private String getThemeColor(String key, String defaultColor)
    {
        String color = getAppSettings().resolveColor(key, getAppSettings().getColorTheme());
        return StringUtils.isNotEmpty(color) && !color.equals(key) ? color : defaultColor;
    }

    /**
     * Question numbers start at 1, so an unset 0 becomes 1 and stays that way.
     */
    private QuizQuestion getCurrentQuiz()
    {
        BookDataCache quiz = getCurrentBook().getQuiz();
        if (quizQuestion == 0)
        {
            quizQuestion = 1;
        }
        return quiz.getQuestion(quizQuestion);
    }

    private void setBackground(View view, Drawable background)
    {
        view.setBackground(background);
    }

    /**
     * Converts scrollY to page units and finds the first verse entry more than 10 units above that
     * line's offset minus 10; the list entry just before it, verse or not, is the start. Percent
     * says where the line sits in the gap. Example: scrollY 660 at scale 1.5 gives 440; entries at
     * 400 and 500 give (500-440)*100/100 = 60. At scroll 0 the range is only marked top.
     */
    private VerseRange buildScrollTarget()
    {
        OffsetEntry previous = null;
        VerseRange item = null;
        if (scale > 0.0F && versePositions != null && !versePositionsPending)
        {
            item = new VerseRange();
            if (scrollY > 0)
            {
                item.setTop(false);
                int position = (int) (scrollY / scale);
                for (OffsetEntry entry : versePositions)
                {
                    if (entry.getOffset() > position - 10 && StringUtils.isVerseId(entry.getName()))
                    {
                        item.setEndId(entry.getName());
                        if (previous != null)
                        {
                            item.setStartId(previous.getName());
                            int length = entry.getOffset() - previous.getOffset();
                            if (length != 0)
                            {
                                item.setPercent((entry.getOffset() - position) * 100 / length);
                            }
                        }
                        break;
                    }
                    previous = entry;
                }
            }
            else
            {
                item.setTop(true);
            }
        }
        return item;
    }

    /**
     * Corner cells size to their images with weight 0, and the middle cell takes the rest with
     * weight 1.
     */
    private void addBottomBorderRow(LinearLayout pageContainer)
    {
        LinearLayout borderRow = new LinearLayout(getActivity());
        borderRow.setOrientation(LinearLayout.HORIZONTAL);
        borderRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomLeftImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(bottomLeftImage);
        bottomImage = createBorderImage(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        borderRow.addView(bottomImage);
        bottomRightImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(bottomRightImage);
        pageContainer.addView(borderRow);
    }

    /**
     * Shared host renderer; it is given the pane background only when colors are written into the
     * HTML.
     */
    private HtmlRenderer getRenderer()
    {
        HtmlRenderer renderer = getRawHost().getRenderer();
        if (rendersColorsInline())
        {
            renderer.setBackgroundColor(getPaneBackgroundColor());
        }
        return renderer;
    }

    /**
     * Appends the collection's copy-share-message option on its own line when it is set.
     */
    private String appendShareMessageText(String content)
    {
        String message = getBookData().getOptions().getString("copy-share-message");
        return StringUtils.isNotEmpty(message) ? content + "\n" + message : content;
    }

    /**
     * Quizzes render either all questions or only the current one.
     */
    private String getQuizHtml(Book book)
    {
        BookDataCache quiz = book.getQuiz();
        QuizRenderer renderer = getRawHost().getQuizRenderer(getBookData(), book);
        return quiz.showsAllQuestions() ? renderer.renderAll() : renderer.renderQuestion(getCurrentQuiz());
    }

    /**
     * Records the share with the current reference, then hands the text to ShareHelper with the
     * localized Share_Via title.
     */
    private void shareSelectedText(String html)
    {
        ShareHelper helper = new ShareHelper(getActivity(), getBuildSettings());
        trackShareContent("text", getCurrentReference());
        helper.shareText(localize("Share_Via"), html);
    }

    /**
     * Only with more than one collection in the library and the viewer-button feature. A small
     * label with the collection name sits at the top end corner and reports clicks to the layout
     * listener.
     */
    private void addViewerButton(FrameLayout webContainer)
    {
        boolean isVisible = isFeatureEnabled("layout-config-change-viewer-button");
        if (library.getBooks().size() > 1 && isVisible)
        {
            viewerButton = new TextView(getActivity());
            viewerButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams buttonLayoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParameters.setMargins(0, toPixels(2), toPixels(4), 0);
            buttonLayoutParameters.gravity = Gravity.TOP | Gravity.END;
            viewerButton.setLayoutParams(buttonLayoutParameters);
            updateViewerButtonStyle();
            Bible bible = getBookData();
            if (bible != null)
            {
                viewerButton.setText(bible.getName());
            }
            webContainer.addView(viewerButton);
            viewerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    layoutListener.onViewerButtonClicked();
                }
            });
        }
    }

    /**
     * The height cap is the story-image-max-height percentage of the window height. If a
     * full-width picture would exceed it, the width shrinks to keep the ratio; otherwise the
     * picture is full width with wrapped height. Example: window 2000 at 45 percent gives 900; a
     * 1080 viewport with a square picture needs 1080, so the box is 900 by 900.
     */
    private Rect computeImageSize(Drawable picture)
    {
        int outputWidth = getViewportWidth();
        double maxHeight = getWindowHeight() * getStoryImageMaxHeight();
        int outputHeight = (int) (maxHeight / 100.0);
        double ratio = (double) picture.getIntrinsicHeight() / (double) picture.getIntrinsicWidth();
        int width;
        if ((int) (outputWidth * ratio) > outputHeight)
        {
            width = (int) (outputHeight / ratio);
        }
        else
        {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            outputHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return new Rect(0, 0, width, outputHeight);
    }

    /**
     * With explanation text it shows the text, with or without the Next button. Without text only
     * a requested Next button is shown, and otherwise nothing runs.
     */
    private void showExplanation(QuizQuestion question, QuizAnswer answer, boolean showNextButton)
    {
        String code = question.getExplanation(answer);
        String script;
        if (StringUtils.isNotEmpty(code))
        {
            String text = getRawHost().getQuizRenderer(getBookData(), getCurrentBook()).renderExplanation(code);
            if (showNextButton)
                script = "showExplanationAndNextButton('" + text + "')";
            else
                script = "showExplanation('" + text + "')";
        }
        else
        {
            if (!showNextButton)
                return;
            script = "showNextButton()";
        }
        runScript(script);
    }

    /**
     * Maps an edge to its image view, swapping sides for right-to-left text. LEFT without the swap
     * and RIGHT with it both fall out of the switch and return leftImage.
     */
    private ImageView getBorderView(ScreenEdge edge)
    {
        boolean rightToLeft = isRightToLeft();
        switch (edge)
        {
            case TOP:
                return topImage;
            case LEFT:
                if (rightToLeft)
                {
                    return rightImage;
                }
                break;
            case RIGHT:
                if (rightToLeft)
                {
                    break;
                }
                return rightImage;
            case BOTTOM:
                return bottomImage;
            case TOP_LEFT:
                if (rightToLeft)
                {
                    return topRightImage;
                }
                return topLeftImage;
            case BOTTOM_LEFT:
                if (rightToLeft)
                {
                    return bottomRightImage;
                }
                return bottomLeftImage;
            case TOP_RIGHT:
                if (rightToLeft)
                {
                    return topLeftImage;
                }
                return topRightImage;
            case BOTTOM_RIGHT:
                if (rightToLeft)
                {
                    return bottomLeftImage;
                }
                return bottomRightImage;
            default:
                return null;
        }
        return leftImage;
    }

    /**
     * With auto-advance the next question follows after the delay in place of a button.
     */
    private void showNextButton()
    {
        if (getCurrentBook().getQuiz().getSettings().isEnabled("auto-advance"))
        {
            scheduleAutoAdvance();
        }
        else
        {
            runScript("showNextButton()");
        }
    }

    /**
     * An annotation without a reference gets one for this collection, book and page number, with
     * its element id as the verses.
     */
    private void setAnnotationReference(Annotation annotation)
    {
        if (!annotation.hasReference())
        {
            LinkTarget reference = new LinkTarget(getBookData().getName(), getCurrentBook().getBookId(), currentPage.getNumber());
            reference.setVerses(annotation.getElementId());
            annotation.setReference(reference);
        }
    }

    /**
     * Bloom pages get the bridge under a different name from the reader pages.
     */
    private String getJsInterfaceName()
    {
        return isBloomPage() ? "ParentProxy" : "JsInterface";
    }

    /**
     * Only the first selected element is checked for a bookmark, and an empty or null result
     * counts as none. The listener's answer is returned, and selectElement uses it to keep or drop
     * the new element.
     */
    private boolean updateSelectionState()
    {
        boolean isEmpty = selectedElements.isEmpty();
        boolean hasBookmark = false;
        if (!isEmpty)
        {
            NamedValue element = selectedElements.get(0);
            ArrayList<Annotation> entries = currentPage.getAnnotations().findByElement(element.getName());
            if (entries != null && !entries.isEmpty())
            {
                hasBookmark = true;
            }
        }
        return selectedTextListener.onSelectionUpdated(getBookData(), hasBookmark);
    }

    private void setAnnotationReferences(AnnotationList annotations)
    {
        for (Annotation annotation : annotations)
        {
            setAnnotationReference(annotation);
        }
    }

    /**
     * Returns the page's link index, or the introduction's link index of the library's current
     * book when no page is shown; null when any step is missing.
     */
    private LinkIndex getLinkIndex()
    {
        Term page = currentPage;
        if (page == null)
        {
            BibleReader reader = getLibrary();
            if (reader == null)
            {
                return null;
            }
            Book book = reader.getCurrentBook();
            if (book == null)
            {
                return null;
            }
            page = book.getFrontMatter();
            if (page == null)
            {
                return null;
            }
        }
        return page.getLinkIndex();
    }

    /**
     * Images are cached per name, theme and pane because the tint depends on the theme and pane
     * background. A cache miss reads the asset, tints it, sizes the view and caches it; an
     * unreadable asset is logged and leaves the edge empty.
     */
    private void loadBorderImage(ScreenEdge where, int sizeType, float widthScale, float heightScale)
    {
        String imageName = getBorderImageName(where);
        ImageView view = getBorderView(where);
        if (StringUtils.isNotEmpty(imageName) && view != null)
        {
            String cacheId = imageName + "_" + getAppSettings().getColorTheme() + "_" + getPaneIndex();
            Drawable image = (Drawable) getRawHost().getDrawableCache().get(cacheId);
            if (image != null)
            {
                sizeImage(view, image, sizeType, widthScale, heightScale);
                setBackground(view, image);
            }
            else
            {
                try
                {
                    Drawable tinted = tintImage(Drawable.createFromStream(getActivity().getAssets().open(imageName), null));
                    sizeImage(view, tinted, sizeType, widthScale, heightScale);
                    setBackground(view, tinted);
                    getRawHost().getDrawableCache().put(cacheId, tinted);
                }
                catch (IOException ex)
                {
                    Log.e("Images", "Failed to load border image: " + ex.getMessage());
                }
            }
        }
    }

    private void addTopBorderRow(LinearLayout pageContainer)
    {
        LinearLayout borderRow = new LinearLayout(getActivity());
        borderRow.setOrientation(LinearLayout.HORIZONTAL);
        borderRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topLeftImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(topLeftImage);
        topImage = createBorderImage(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        borderRow.addView(topImage);
        topRightImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(topRightImage);
        pageContainer.addView(borderRow);
    }

    /**
     * Percentage of the window height that a story picture may use; 0, meaning unset, gives 45.
     */
    private int getStoryImageMaxHeight()
    {
        int percentage = getCurrentBook().getOptions().getInt("story-image-max-height");
        return percentage == 0 ? 45 : percentage;
    }

    /**
     * Scales compare the viewport and window with the configured border size. Width and height
     * swap unless the device is portrait and the border is taller than wide. Edge images use size
     * type 1 for height only, 2 for width only and 3 for both, so a 1080 by 1920 screen with 540
     * by 960 borders scales by 2 each way.
     */
    private void loadBorders()
    {
        if (shouldShowBorder())
        {
            PlacementList dimensions = getAppSettings().getBorderImages();
            int borderWidth = dimensions.getWidth();
            int borderHeight = dimensions.getHeight();
            float widthScale;
            float heightScale;
            if (isPortrait() && borderWidth < borderHeight)
            {
                widthScale = (float) getViewportWidth() / borderWidth;
                heightScale = (float) getWindowHeight() / borderHeight;
            }
            else
            {
                widthScale = (float) getViewportWidth() / borderHeight;
                heightScale = (float) getWindowHeight() / borderWidth;
            }
            loadBorderImage(ScreenEdge.TOP, 1, widthScale, heightScale);
            loadBorderImage(ScreenEdge.TOP_LEFT, 3, widthScale, heightScale);
            loadBorderImage(ScreenEdge.TOP_RIGHT, 3, widthScale, heightScale);
            loadBorderImage(ScreenEdge.LEFT, 2, widthScale, heightScale);
            loadBorderImage(ScreenEdge.RIGHT, 2, widthScale, heightScale);
            loadBorderImage(ScreenEdge.BOTTOM, 1, widthScale, heightScale);
            loadBorderImage(ScreenEdge.BOTTOM_LEFT, 3, widthScale, heightScale);
            loadBorderImage(ScreenEdge.BOTTOM_RIGHT, 3, widthScale, heightScale);
        }
    }

    /**
     * Inside the centre border row the web view takes the remaining width by weight. Alone it
     * fills the container, and in portrait two-pane mode a 12-pixel gap separates the panes.
     */
    private void addWebView(LinearLayout borderRow, boolean adjustWidth)
    {
        webView = createWebView(getBackgroundColorInt());
        webView.setAllowFullScreen(isFeatureEnabled("video-allow-fullscreen"));
        LinearLayout.LayoutParams webLayoutParameters;
        if (adjustWidth)
        {
            webLayoutParameters = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        }
        else
        {
            webLayoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE && isPortrait())
            {
                if (getPaneIndex() == 0)
                    webLayoutParameters.setMargins(0, 0, 0, 12);
                else
                    webLayoutParameters.setMargins(0, 12, 0, 0);
            }
        }
        webView.setLayoutParams(webLayoutParameters);
        borderRow.addView(webView);
    }

    /**
     * Returns the verse id at the scroll line, using the same 10-unit tolerance as
     * buildScrollTarget. Returns null until the scale and positions are known. verseAfter is
     * passed straight to findNameAfter.
     */
    private String getCurrentPositionId(boolean verseAfter)
    {
        if (scale > 0.0F)
        {
            OffsetList positions = versePositions;
            if (positions != null && !versePositionsPending)
            {
                return positions.findNameAfter((int) (scrollY / scale) - 10, verseAfter);
            }
        }
        return null;
    }

    /**
     * Loads the page or book picture and puts it first in the page container, removing the earlier
     * one. Pages with image settings and a color mode other than NONE get the animated view. The
     * backgrounds then follow the layout, black for picture story books, and load or memory errors
     * are logged and leave the picture out.
     */
    private void loadTopImage()
    {
        String imagePath = getTopImagePath();
        if (StringUtils.isNotEmpty(imagePath))
        {
            LinearLayout imageContainer = (LinearLayout) rootView.findViewById(R.id.page_container);
            String message;
            try
            {
                Drawable image = getTextRenderer().loadDrawable(imagePath);
                if (image != null)
                {
                    Term page = currentPage;
                    if (page == null)
                    {
                        page = getCurrentPageSection();
                    }
                    if (page != null && page.hasImageSettings())
                    {
                        // Image size for the animated view
                        float density = getResources().getDisplayMetrics().density;
                        int width = (int) (image.getIntrinsicWidth() * density);
                        int height = (int) (image.getIntrinsicHeight() * density);
                        // The settings' offsets become the picture size in pixels, which
                        // computeRect uses to scale fractional positions.
                        page.getImageSettings().setOffsetX(width);
                        page.getImageSettings().setOffsetY(height);
                    }
                    // The picture shown (a page refreshed after a change) gives way to the new one.
                    imageContainer.removeView(getActiveImageView());
                    if (page != null && page.hasImageSettings() && page.getImageSettings().getMode() != ColorMode.NONE)
                    {
                        animatedTopImage = createTopTransitionImage(image);
                        imageContainer.addView(animatedTopImage, 0);
                        setupImageTransition(page);
                    }
                    else
                    {
                        animatedTopImage = null;
                        staticTopImage = createTopImageView(image);
                        imageContainer.addView(staticTopImage, 0);
                    }
                }
                int backgroundColor;
                if (isFixedLayout())
                    backgroundColor = Color.BLACK;
                else
                    backgroundColor = getBackgroundColorInt();
                rootView.setBackgroundColor(backgroundColor);
                imageContainer.setBackgroundColor(backgroundColor);
                return;
            }
            catch (IOException ex)
            {
                message = "Failed to load top image: " + ex.getMessage();
            }
            catch (OutOfMemoryError ex)
            {
                message = "Out of memory error loading image '" + imagePath + "'";
            }
            Log.e("Images", message);
        }
    }

    /**
     * The middle row takes all the height the border rows leave, through weight 1.
     */
    private void addCenterRow(LinearLayout pageContainer)
    {
        LinearLayout borderRow = new LinearLayout(getActivity());
        borderRow.setOrientation(LinearLayout.HORIZONTAL);
        borderRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        borderRow.setGravity(Gravity.CENTER);
        leftImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(leftImage);
        addWebView(borderRow, true);
        rightImage = createBorderImage(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        borderRow.addView(rightImage);
        pageContainer.addView(borderRow);
    }

    private int countPages(Book book, List<Term> pages)
    {
        // The introduction counts as a page
        int numPages = pages.size();
        return book.hasFrontMatter() ? numPages + 1 : numPages;
    }

    /**
     * Each fragment gets a new id. The book, collection, page and pane values are read back in
     * onCreateView.
     */
    public static ChapterFragment newInstance(String bookCode, String collectionId, int lastPageIndex, int paneIndex)
    {
        ChapterFragment fragment = new ChapterFragment();
        Bundle args = new Bundle();
        args.putInt("fragment-id", FragmentIds.nextId());
        args.putString("book-id", bookCode);
        args.putString("book-collection-id", collectionId);
        args.putInt("page-index", lastPageIndex);
        args.putInt("pane-index", paneIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes one line per block: a backslash and the marker, then the parameter and the text, each
     * after a space when not empty. Marker v, parameter 3 and text In give the line \v 3 In.
     */
    private void appendMarkers(List<Verse> list, StringBuilder usfm)
    {
        for (Verse entry : list)
        {
            usfm.append("\\").append(entry.getMarker());

            if (!entry.getParameter().isEmpty())
                usfm.append(" ").append(entry.getParameter());

            if (!entry.getText().isEmpty())
                usfm.append(" ").append(entry.getText());

            usfm.append("\n");
        }
    }

    /**
     * Defaults to 5000. Single-file books take the page's duration from the loaded timings when it
     * is positive; other books use the stated duration of page audio without a source, or the file
     * length when positive.
     */
    private long getPageDuration(Term page)
    {
        boolean synced = Book.isSingleFileBook(getCurrentBook());
        long duration = 5000L;
        if (synced)
        {
            Audio audio = getCurrentBook().getSectionFor(page);
            if (audio != null)
            {
                getDocumentSession().loadTimings(getCurrentBook(), page);
                AudioTrack timing = audio.getTimings();
                if (timing != null)
                {
                    int pageDuration = timing.getDuration(page.getNumber());
                    if (pageDuration > 0)
                    {
                        duration = pageDuration;
                    }
                }
            }
        }
        else
        {
            Audio audio = page.getSection();
            if (audio != null)
            {
                if (!audio.hasSource())
                {
                    duration = audio.getDuration();
                }
                else
                {
                    long length = audio.getFile().getLength();
                    if (length > 0L)
                    {
                        duration = length;
                    }
                }
            }
        }
        return duration;
    }

    /**
     * A question accepts only its first answer. The chosen answer is colored, and a correct one
     * shows its explanation with a Next button unless auto-advance is on. The follow-up runs after
     * the right-or-wrong sound when quiz audio is on, or at once otherwise.
     */
    private void onQuizAnswerSelected(int index)
    {
        BookDataCache quiz = getCurrentBook().getQuiz();
        final QuizQuestion question = getCurrentQuiz();
        if (question != null && !question.isAnswered())
        {
            final QuizAnswer answer = question.getAnswers().get(index);
            boolean correct = answer.isCorrect();
            question.setAnswered(true);
            question.setCorrect(correct);
            showAnswerResult(index, correct);
            if (correct)
            {
                showExplanation(question, answer, !quiz.getSettings().isEnabled("auto-advance"));
            }
            if (getAppSettings().isQuizAudioEnabled())
            {
                playAudio(getAnswerAudio(correct), new AudioPlayer.Callback()
                {
                    @Override
                    public void onCompletion(AudioPlayer player)
                    {
                        onQuizAnswerChosen(question, answer);
                    }
                });
            }
            else
            {
                onQuizAnswerChosen(question, answer);
            }
        }
    }

    /**
     * Restores the normal answer colors, white on silver by default.
     */
    private void resetQuizAnswerColor(int index)
    {
        colorAnswer(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerBackgroundColor", "silver"));
    }

    // Recolors a border image to match the current theme
    private Drawable tintImage(Drawable image)
    {
        // The bitmap is copied as a mutable ARGB_8888 bitmap so its pixels can be rewritten; the
        // cast requires the asset to decode to a bitmap drawable.
        String theme = getAppSettings().getColorTheme();
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

        int fuzz = 20;

        // Sepia maps white to the background and black to the text color. Dark first maps white to
        // a marker gray and black to the text color, then maps that gray exactly to the
        // background, so the two swaps do not catch each other's results. Other themes map only
        // white.
        if (theme.equals("Sepia"))
        {
            replaceColor(bitmap, Color.WHITE, getBackgroundColorInt(), fuzz);
            replaceColor(bitmap, Color.BLACK, UnitUtils.parseColor(getAppSettings().resolveColor("TextColor", theme), Color.BLACK), fuzz);
        }
        else if (theme.equals("Dark"))
        {
            int inverseTextColor = Color.rgb(197, 198, 199);
            replaceColor(bitmap, Color.WHITE, inverseTextColor, fuzz);
            replaceColor(bitmap, Color.BLACK, UnitUtils.parseColor(getAppSettings().resolveColor("TextColor", theme), Color.WHITE), fuzz);
            replaceColor(bitmap, inverseTextColor, getBackgroundColorInt(), 0);
        }
        else
        {
            replaceColor(bitmap, Color.WHITE, getBackgroundColorInt(), fuzz);
        }

        return new BitmapDrawable(getResources(), bitmap);
    }

    private int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Stays on the last question and redraws the page, so the last question is shown again when
     * there is no next one.
     */
    private void nextQuizQuestion()
    {
        if (quizQuestion < getCurrentBook().getQuiz().getQuestions().size())
        {
            quizQuestion++;
        }
        refreshPage();
    }

    private void replaceColor(Bitmap bitmap, int search, int replace, int threshold)
    {
        UnitUtils.replaceColor(bitmap, search, replace, threshold);
    }

    private int getPaneIndex()
    {
        return paneIndex;
    }

    /**
     * Runs when the fragment becomes visible, and applies the configured zoom only if it differs
     * from the level last used here.
     */
    private void checkFontSizeChange()
    {
        AppConfig config = getAppSettings();
        if (config != null)
        {
            int size = config.getZoomLevel();
            if (fontSize != size)
                setFontSize(size);
        }
    }

    /**
     * Removing the last selected element also tells the listener that the selection is gone.
     */
    private void deselectElement(String name)
    {
        if (!isSelectionBlocked())
        {
            selectedElements.removeName(name);
            selectedTextListener.onSelectionChanged(getPaneIndex());
            if (selectedElements.isEmpty())
                clearSelection();

            runScript("modifyClassOfElements('" + name + "', 'selected', false);");
        }
    }

    /**
     * Adds an element to the selection unless the selection is at annotation-max-select; a maximum
     * of 0 blocks all selection. The listener can refuse the new selection through the boolean
     * returned by updateSelectionState. In that case the name is removed again and the page is not
     * marked.
     */
    private void selectElement(String name)
    {
        if (!isSelectionBlocked())
        {
            int max = getAppSettings().getSettingsMap().getInt("annotation-max-select");
            if (selectedElements.size() < max)
            {
                selectedElements.addName(name);
                selectedTextListener.onSelectionChanged(getPaneIndex());
                if (updateSelectionState())
                {
                    runScript("modifyClassOfElements('" + name + "', 'selected', true);");
                }
                else
                {
                    selectedElements.removeName(name);
                }
            }
        }
    }

    /**
     * Type 1 sets only the height, 2 only the width and 3 both, each the image size times its
     * scale; other values leave the params as they were.
     */
    private void sizeImage(ImageView imageView, Drawable image, int sizeType, float widthScale, float heightScale)
    {
        ViewGroup.LayoutParams layoutParameters = imageView.getLayoutParams();
        switch (sizeType)
        {
            case 1:
                layoutParameters.height = (int) (image.getIntrinsicHeight() * heightScale);
                break;
            case 2:
                layoutParameters.width = (int) (image.getIntrinsicWidth() * widthScale);
                break;
            case 3:
                layoutParameters.width = (int) (image.getIntrinsicWidth() * widthScale);
                layoutParameters.height = (int) (image.getIntrinsicHeight() * heightScale);
                break;
        }
        imageView.setLayoutParams(layoutParameters);
    }

    public void pauseImageAnimation()
    {
        AnimatedTopImageView image = animatedTopImage;
        if (image != null)
        {
            image.pause();
        }
    }

    public void resetTouchTime()
    {
        lastTouchTime = 0L;
    }

    public void pauseContent()
    {
        pauseWebView();
    }

    /**
     * Unmarks the elements in the page and empties the list without telling the listener.
     */
    public void clearSelectionState()
    {
        clearSelectedElements();
        selectedElements.clear();
    }

    public void pauseWebView()
    {
        ReaderView view = webView;
        if (view != null)
        {
            view.onPause();
        }
    }

    /**
     * The reference is dropped after dismissing, so isPopupShowing is false afterwards.
     */
    public void dismissPopup()
    {
        if (isPopupShowing())
        {
            popup.dismiss();
            popup = null;
        }
    }

    public EditorHelper getEditorHelper()
    {
        return editorHelper;
    }

    public void requestCopy()
    {
        requestSelectedText(1);
    }

    /**
     * Copies the built share text, clears the selection in the page and with the listener, then
     * shows a confirmation.
     */
    public void copyText()
    {
        String text = buildShareText();
        copyToClipboard(getActivity(), text);
        clearSelectionState();
        clearSelection();
        showMessage(localize("Text_Copied"));
    }

    public boolean hasSelectedElements()
    {
        SortedNameList elements = selectedElements;
        return elements != null && !elements.isEmpty();
    }

    /**
     * Redraws the page and hides any progress indicator.
     */
    public void refreshPage()
    {
        displayPage();
        dismissProgress();
    }

    /**
     * A short delayed redraw, for the animated picture only.
     */
    public void invalidateTopImage()
    {
        ImageView image = animatedTopImage;
        if (image != null)
        {
            image.postInvalidateDelayed(50L);
        }
    }

    /**
     * Releasing and then nulling the view means later scripts are dropped and hasWebView is false.
     */
    public void releaseWebView()
    {
        ReaderView view = webView;
        if (view != null)
        {
            view.release();
            webView = null;
        }
    }

    public void hideText()
    {
        textHidden = true;
        displayPage();
    }

    /**
     * Removes highlights from the selected elements and deletes them from storage, then empties
     * the selection.
     */
    public void clearAndSaveSelection()
    {
        clearSelectedElements();
        AnnotationList removedAnnotations = removeHighlights();
        selectedElements.clear();
        deleteAnnotations(removedAnnotations);
    }

    /**
     * Can color the verse's parts, meaning the id or the id with a, then +1, +2 and so on. A
     * non-zero mode is recorded for scrollToYPos, scrolls to the verse and, in two-pane mode,
     * reports the verse as the new scroll position.
     */
    public void highlightVerse(String verse, String color, int mode, boolean colorElement)
    {
        if (colorElement)
        {
            runScript("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + verse + "')");
        }
        if (mode != 0)
        {
            scrollMode = mode;
            scrollToVerse(verse);
            if (getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.isVerseId(verse))
            {
                String id = StringUtils.toVerseId(verse);
                VerseRange range = new VerseRange(id);
                scrollListener.onScrollPositionChanged(range, collectionId);
            }
        }
    }

    public void resumeImageAnimation()
    {
        TransitionImageView image = animatedTopImage;
        if (image != null)
        {
            image.resume();
        }
    }

    /**
     * Earlier highlights on the selection are removed first so each element carries one highlight.
     * The new ones are stamped with the current time, marked in the page and saved.
     */
    public void highlightSelection(int color)
    {
        clearSelectedElements();
        removeHighlights();
        new AnnotationRepository(getLibrary()).prepare(currentPage, selectedElements);
        AnnotationList highlights = currentPage.addHighlights(selectedElements, color, Clock.now());
        for (NamedValue element : selectedElements)
        {
            runScript("highlightElements('" + element.getName() + "', " + color + ");");
        }
        selectedElements.clear();
        saveHighlights(highlights);
    }

    public void requestNote()
    {
        requestSelectedText(3);
    }

    public void restartImageAnimation()
    {
        AnimatedTopImageView image = animatedTopImage;
        if (image != null)
        {
            image.restart();
        }
    }

    /**
     * Gives the listener the rendered text, a reference summarizing the selected range and a share
     * link for it, then clears the selection.
     */
    public void addNoteForSelection()
    {
        Locator location = getPageLocation();
        String text = htmlRenderer.renderNotes(getBookData(), location.getBook(), location.getTerm(), selectedElements);
        LinkTarget reference = htmlRenderer.buildRangeSummary(getBookData(), getCurrentBook(), currentPage, selectedElements);
        String link = getLibrary().buildShareLink(reference);
        selectedTextListener.onTextShared(reference, text, link);
        clearSelectionState();
    }

    public void resumeWebView()
    {
        ReaderView view = webView;
        if (view != null)
        {
            view.onResume();
        }
    }

    /**
     * Reads the page selection, returns it through retrievedSelectedText with the request code,
     * where 1 copies, 2 shares and 3 makes a note, and then clears the selection in the page.
     */
    public void requestSelectedText(final int requestCode)
    {
        runScript(
            "(function retrieveSelectedText() {"
            + "     var text = \"\";"
            + "    if (window.getSelection) {"
            + "        text = window.getSelection().toString();"
            + "    }"
            + "    else if (document.selection && document.selection.type != \"Control\") {"
            + "        text = document.selection.createRange().text;"
            + "    }"
            + "    JsInterface.retrievedSelectedText(text, " + requestCode + ");"
            + "    if (window.getSelection) {"
            + "        window.getSelection().removeAllRanges();"
            + "    }"
            + "    else if (document.selection && document.selection.type != \"Control\") {"
            + "        document.selection.empty();"
            + "    } "
            + "})()"
            );
    }

    public int getTopInset()
    {
        return topInset;
    }

    /**
     * Replaces the selection, or inserts at the cursor, with the marker, starting a new line first
     * when asked and the character before the cursor is not a newline.
     */
    public void insertMarker(String marker, boolean onNewLine)
    {
        String text;
        if (onNewLine && editor.getSelectionStart() > 0 && editor.getText().charAt(editor.getSelectionStart() - 1) != '\n')
        {
            text = "\n" + marker;
        }
        else
        {
            text = marker;
        }
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        editor.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
        // For footnote markers the cursor moves to 5 characters after where the selection started.
        if (marker.startsWith("\\f"))
        {
            start += 5;
            editor.setSelection(start);
        }
        editor.refreshFormatting();
    }

    /**
     * Each transition plays once; the view pauses when it ends.
     */
    @Override
    public void onTransitionEnd(Transition transition)
    {
        AnimatedTopImageView image = animatedTopImage;
        if (image != null)
        {
            image.pause();
        }
    }

    @Override
    public void onTransitionStart(Transition transition)
    {
    }

    /**
     * Book title, a space, then the page title, which is empty when there is no page.
     */
    public String getPageTitle()
    {
        Term page = currentPage;
        String title = page != null ? page.getTitle() : "";
        return getRawHost().getBookTitle(getBookData(), getCurrentBook()) + " " + title;
    }

    /**
     * Scrolls to a range produced by buildScrollTarget. With both verses known it moves up the gap
     * by the percent; with one verse it lands a tenth of the view above that verse. Stale
     * positions are reloaded first, and a pending list means no scroll.
     */
    public void scrollToTarget(VerseRange target)
    {
        if (target != null && hasWebView())
        {
            if (target.isTop())
            {
                getWebView().scrollToY(0, true);
            }
            else
            {
                if (versePositions == null || versesStale)
                    loadVersePositions();

                if (versePositions != null && !versePositionsPending)
                {
                    int position = -1;
                    int viewportHeight = getAvailableHeight();
                    String startVerse = target.getStartId();
                    String endVerse = target.getEndId();
                    boolean startSelected = StringUtils.isVerseId(target.getStartId());
                    boolean endSelected = StringUtils.isVerseId(target.getEndId());

                    if (startSelected && endSelected)
                    {
                        int y1 = versePositions.offsetOf(startVerse);
                        int y2 = versePositions.offsetOf(endVerse);
                        if (y1 >= 0 && y2 >= 0)
                        {
                            // Example: start 400, end 500, 60 percent and scale 1.5 give
                            // 500-100*60/100 = 440, then 660 pixels.
                            position = (int) (Math.max(0, y2 - (y2 - y1) * target.getPercent() / 100) * scale);
                        }
                    }
                    else if (!startSelected && endSelected)
                    {
                        int y2 = versePositions.offsetOf(endVerse);
                        if (y2 >= 0)
                        {
                            // Leave room above the verse
                            position = (int) (y2 * scale) - (int) (viewportHeight * 0.1);
                        }
                    }
                    else if (startSelected)
                    {
                        int y1 = versePositions.offsetOf(startVerse);
                        if (y1 >= 0)
                        {
                            position = (int) (y1 * scale) - (int) (viewportHeight * 0.1);
                        }
                    }

                    if (position >= 0)
                    {
                        getWebView().scrollToY(position, true);
                    }
                }
            }
        }
    }

    public boolean isPopupShowing()
    {
        PopupWindow window = popup;
        return window != null && window.isShowing();
    }

    public void scrollToTop(boolean smooth)
    {
        getWebView().scrollToY(0, smooth);
    }

    /**
     * Falls back to the primary collection when this fragment's collection id is not found.
     */
    public Bible getBookData()
    {
        Bible bible = getLibrary().findBookByCode(collectionId);
        return bible == null ? getLibrary().getPrimaryBook() : bible;
    }

    /**
     * The page number is scrolled to as a localized verse id; nothing happens while another scroll
     * waits.
     */
    public void scrollToPage(int pageIndex)
    {
        if (!hasPendingScrollId())
        {
            scrollToVerse(localizeVerse(Integer.toString(pageIndex)));
        }
    }

    public String getBookId()
    {
        return bookId;
    }

    public boolean isTextHidden()
    {
        return textHidden;
    }

    public void setTopInset(int verticalOffset)
    {
        topInset = verticalOffset;
    }

    /**
     * Called with string offsets; only the top is stored, as an integer through
     * StringUtils.sortKey.
     */
    public void addSectionHeadingPosition(String id, String yTop, String yBottom)
    {
        sectionPositions.addEntry(id, StringUtils.sortKey(yTop));
    }

    public void setTextHidden(boolean textHidden)
    {
        this.textHidden = textHidden;
    }

    /**
     * Ignores continuation parts whose id contains a plus sign, normalizes verse ids and keeps the
     * first offset seen for each.
     */
    public void addVersePosition(String id, String yTop, String yBottom)
    {
        if (!id.contains("+"))
        {
            int position = StringUtils.sortKey(yTop);
            if (StringUtils.isVerseId(id))
            {
                id = StringUtils.toVerseId(id);
                if (versePositions.containsName(id))
                {
                    return;
                }
            }
            versePositions.addEntry(id, position);
        }
    }

    /**
     * Marks the list complete so readers start using it.
     */
    public void finishedUpdatingVersePositions()
    {
        versePositionsPending = false;
    }

    public void requestShare()
    {
        requestSelectedText(2);
    }

    public void logDebug(String message)
    {
        Log.d("ChapterFragment", message);
    }

    public void shareText()
    {
        shareSelectedText(buildShareText());
        clearSelectionState();
        clearSelection();
    }

    /**
     * Navigation, analytics and progress messages are ignored. Book properties set rotation, the
     * back button runs the activity's back action on the UI thread, and errors and unknown types
     * are logged.
     */
    public void receiveBloomMessage(String json)
    {
        log("Bloom Player Message: " + json);
        JsonObject message = new JsonParser().parse(json);
        String messageType = message.getString("messageType");
        String text;
        String tag;
        switch (messageType)
        {
            case "sendAnalytics":
            case "hideNavBar":
            case "showNavBar":
            case "updateBookProgressReport":
                return;
            case "reportBookProperties":
                handleBloomParams(message);
                return;
            case "backButtonClicked":
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getActivity().onBackPressed();
                    }
                });
                return;
            case "logError":
                text = message.getString("message");
                tag = "Error message received";
                break;
            default:
                text = "Unexpected message: " + messageType;
                tag = "receiveMessage";
                break;
        }
        Log.e(tag, text);
    }

    /**
     * Receives the text read in requestSelectedText. The work is posted to the UI thread, and an
     * unknown code or a detached fragment does nothing.
     */
    public void retrievedSelectedText(final String text, int requestCode)
    {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null)
        {
            Runnable runnable;
            if (requestCode == 1)
            {
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        copyToClipboard(getActivity(), text);
                        showMessage(localize("Text_Copied"));
                    }
                };
            }
            else if (requestCode == 2)
            {
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shareSelectedText(appendShareMessageText(text));
                    }
                };
            }
            else if (requestCode == 3)
            {
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        selectedTextListener.onTextShared(null, text, "");
                    }
                };
            }
            else
            {
                return;
            }
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * The activity must implement each listener this fragment casts here; a missing one fails at
     * attach with a message naming it.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                onScreenTapListener = (OnScreenTapListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try
            {
                scrollListener = (OnScrollPositionChangedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try
            {
                pageLoadedListener = (OnPageLoadedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try
            {
                fontSizeListener = (OnFontSizeChangedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try
            {
                textChangedListener = (OnTextChangedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnTextChangedListener");
            }
            try
            {
                popupLinkListener = (LinkPopupFragment.OnPopupLinkListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnPopupLinkListener");
            }
            try
            {
                verseSelectedListener = (OnVerseSelectedListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try
            {
                audioListener = (AudioListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try
            {
                layoutListener = (LayoutModeDialog.LayoutModeListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try
            {
                selectedTextListener = (OnSelectedTextListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Only picture story books rebuild, because their picture size depends on the window
     * dimensions.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        Log.i("Configuration", "Configuration changed");
        if (Book.isPictureStoryBook(getCurrentBook()))
        {
            rebuildLayout();
        }
    }

    /**
     * Reads the arguments and restores the saved position, hidden state and quiz question. It then
     * shows the editor when the library is editing this page, or builds the reader layout, and
     * creates the retry and clear runnables.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        invalidateLog();
        Bundle args = getArguments();
        if (args != null)
        {
            bookId = args.getString("book-id");
            collectionId = args.getString("book-collection-id");
            pageIndex = args.getInt("page-index", 0);
            paneIndex = args.getInt("pane-index", 0);
        }
        resetBibleSearch();
        log("onCreateView " + args);
        selectedElements = new SortedNameList();
        if (savedState != null)
        {
            pendingPositionId = savedState.getString("state-current-position-id");
            textHidden = savedState.getBoolean("state-text-hidden");
            quizQuestion = savedState.getInt("state-current-quiz-question", 0);
        }
        rootView = inflater.inflate(R.layout.fragment_chapter, container, false);
        switcher = (ViewSwitcher) rootView.findViewById(R.id.view_switcher);
        if (hasLibrary())
        {
            if (getLibrary().isEditing() && library.getCurrentPage() == getCurrentPageSection())
            {
                showEditor();
            }
            else
            {
                rebuildLayout();
            }
        }
        scrollRetryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                scrollToVerse(pendingScrollId);
            }
        };
        clearSelectionRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                clearSelection();
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The web view is released before the view hierarchy goes.
     */
    @Override
    public void onDestroyView()
    {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
    }

    /**
     * Pauses the web view and the Bloom player.
     */
    @Override
    public void onPause()
    {
        log("onPause");
        dismissProgress();
        pauseContent();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        log("onResume");
        super.onResume();
        resumeWebView();
        sendResumeMessage();
    }

    /**
     * The keys written here are the ones onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        savePosition(bundle);
        bundle.putBoolean("state-text-hidden", isTextHidden());
        bundle.putInt("state-current-quiz-question", quizQuestion);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return false;
    }

    public void saveSelection()
    {
        selectedTextListener.saveSelection(getBookData(), getCurrentBook(), currentPage, selectedElements);
        clearSelectionState();
    }

    /**
     * Called by the scrollToVerse script with a verse's page offsets. It scrolls only when the
     * verse bottom enters the last tenth of the view or the target is above it, and includes the
     * preceding section heading when heading and verse fit together. A short verse without a
     * heading gets a tenth of the view above it, and jumps of over two screens are instant unless
     * scrollMode is 2.
     */
    public void scrollToYPos(String yTop, String yBottom)
    {
        boolean changed = !(yTop.equals(lastScrollTop) && yBottom.equals(lastScrollBottom));
        if (hasWebView() && changed)
        {
            int top = StringUtils.sortKey(yTop);
            int bottom = StringUtils.sortKey(yBottom);
            int scaledTop = (int) (top * scale);
            int scaledBottom = (int) (bottom * scale);
            int height = scaledBottom - scaledTop;
            int viewportHeight = getAvailableHeight();
            int scrollPosition = getWebView().getScrollYPosition();
            int viewportBottom = scrollPosition + viewportHeight;
            // floorOffset takes the unscaled top, and its result is scaled afterwards like the
            // verse positions.
            int headingTop = (int) (sectionPositions.floorOffset(top) * scale);

            // Show the section heading too if it fits with the verse
            boolean includeHeading = scaledBottom - headingTop < viewportHeight;
            int target = includeHeading ? headingTop : scaledTop;
            double margin = viewportHeight * 0.1;
            // Example: a 1000-pixel view at scroll 0 and a verse from 1200 to 1300 with no heading
            // that fits: 1300 > 900, so the target becomes 1200-100 = 1100; the distance of 1100
            // is under 2000, so the scroll is smooth.
            if (scaledBottom > viewportBottom - margin || target < scrollPosition)
            {
                if (height * 2 < viewportHeight && !includeHeading)
                {
                    target = Math.max(target - (int) margin, 0);
                }
                int distance = Math.abs(scrollPosition - target);
                boolean smooth = scrollMode == 2 || distance < viewportHeight * 2;
                getWebView().scrollToY(target, smooth);
            }
            lastScrollTop = yTop;
            lastScrollBottom = yBottom;
        }
    }

    public void showMessage(Context context, String message)
    {
        showMessage(message);
    }

    public void showText()
    {
        textHidden = false;
        displayPage();
    }

    /**
     * Flips the switcher to the editor and fills it from the page.
     */
    public void showEditor()
    {
        switcher.showNext();
        setupEditor();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            checkFontSizeChange();
        }
    }

    /**
     * Parses the editor text back into the book before switching back and rebuilding the reader.
     */
    public void showPreviousView()
    {
        saveEditorText();
        switcher.showPrevious();
        rebuildLayout();
    }

    /**
     * Acts on the first selected element. With no annotations it adds a bookmark, registers it for
     * the page mark and saves it; otherwise it removes the mark of the first annotation found and
     * deletes the element's bookmarks. The selection is then cleared, and the listener clear is
     * posted 200 ms later.
     */
    public void toggleBookmark()
    {
        if (!selectedElements.isEmpty())
        {
            NamedValue element = selectedElements.get(0);
            String id = element.getName();
            ArrayList<Annotation> annotations = currentPage.getAnnotations().findByElement(id);
            if (annotations == null)
            {
                new AnnotationRepository(getLibrary()).prepare(currentPage, selectedElements);
                Annotation annotation = currentPage.addBookmark(element, null, Clock.now());
                runScript("addBookmark('" + id + "', " + getLinkIndex().register(annotation) + ")");
                saveBookmark(annotation);
            }
            else
            {
                Annotation annotation = annotations.get(0);
                int index = getLinkIndex().getAnnotations().indexOf(annotation);
                if (index >= 0)
                {
                    runScript("removeBookmark(" + index + ")");
                }
                deleteAnnotations(currentPage.getAnnotations().remove(AnnotationType.BOOKMARK, id));
            }
            currentPage.refresh();
            updateSelectionState();
            clearSelectionState();
            handler.postDelayed(clearSelectionRunnable, 200L);
        }
    }

    /**
     * Applies the background to the root, the web view, the button and the editor. When colors are
     * not written into the HTML and the page is not HTML, it adds style rules for each style that
     * is not special and has a color or background color, with span.wj only when red letters are
     * on, then reloads borders. Otherwise it refreshes the page and redisplays it.
     */
    public void updateColors()
    {
        int color = getBackgroundColorInt();
        rootView.setBackgroundColor(color);
        if (hasWebView())
        {
            getWebView().setBackgroundColor(color);
        }
        updateViewerButtonStyle();
        EditText text = editor;
        if (text != null)
        {
            text.setBackgroundColor(color);
            String textColor = getAppSettings().getTextFromSource("body", "color");
            editor.setTextColor(UnitUtils.parseColor(textColor, Color.BLACK));
        }
        Term page = getCurrentPageSection();
        if (!rendersColorsInline() && (page == null || !page.isHtml()))
        {
            // Update the colors in place without reloading the page
            boolean showRedLetters = isFeatureEnabled("wj-enabled") && isFeatureEnabled("show-red-letters");
            StringBuilder rules = new StringBuilder();
            for (FontSettings style : getAppSettings().getTextSources())
            {
                String selector = style.getName();
                if (!SpecialStyles.isSpecial(selector) && (showRedLetters || !selector.equals("span.wj")))
                {
                    if (style.hasProperty("color"))
                    {
                        String value = getAppSettings().getTextFromSource(selector, "color");
                        rules.append("ss.addRule('");
                        rules.append(selector);
                        rules.append("', 'color:");
                        rules.append(value);
                        rules.append("'); ");
                    }
                    if (style.hasProperty("background-color"))
                    {
                        String value = getAppSettings().getTextFromSource(selector, "background-color");
                        rules.append("ss.addRule('");
                        rules.append(selector);
                        rules.append("', 'background-color:");
                        rules.append(value);
                        rules.append("'); ");
                    }
                }
            }
            runScript("(function changeColors() { ss = document.styleSheets[0]; " + rules + " })()");
            loadBorders();
        }
        else
        {
            if (page != null)
            {
                page.refresh();
            }
            displayPage();
        }
    }

    public void playCurrentVideo()
    {
        playVideo(currentVideo);
    }

    /**
     * Sets the body font size in px in the page and in sp in the editor, and marks stored
     * positions stale because the text reflows.
     */
    public void setFontSize(int fontSize)
    {
        if (fontSize != this.fontSize)
        {
            String size = fontSize + "px";
            runScript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '"
                    + size + "'; })()");
            this.fontSize = fontSize;
            EditText text = editor;
            if (text != null)
            {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            sectionsStale = true;
            versesStale = true;
        }
    }

    /**
     * Null when nothing is selected.
     */
    public LinkTarget getCurrentReference()
    {
        return hasSelectedElements() ? getRawHost().getRenderer().buildRangeSummary(getBookData(), getCurrentBook(), currentPage, getSelectedElements()) : null;
    }

    /**
     * Reapplies layoutImage to the picture shown, using its current drawable.
     */
    public void resizeTopImage()
    {
        if (hasTopImage())
        {
            Drawable drawable = getActiveImageView().getDrawable();
            layoutImage(getActiveImageView(), drawable);
            getActiveImageView().requestLayout();
        }
    }

    /**
     * Line height is a percentage applied to the page body; changing it also marks positions
     * stale.
     */
    public void applyLayout(int lineHeight)
    {
        if (lineHeight != this.lineHeight)
        {
            String height = lineHeight + "%";
            runScript("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '"
                    + height + "'; })()");
            this.lineHeight = lineHeight;
            sectionsStale = true;
            versesStale = true;
        }
    }

    public SortedNameList getSelectedElements()
    {
        return selectedElements;
    }

    /**
     * Builds the pan-and-zoom transition for the animated top picture from the page's image
     * settings. The shadow color holds the start rectangle and the outline color the end, with x
     * in red, y in green and width in blue.
     */
    public class ImageTransitionGenerator implements TransitionGenerator
    {
        private long duration;
        private Interpolator interpolator;
        private Transition transition;
        private ColorSettings sourceImage = null;

        public ImageTransitionGenerator(ColorSettings sourceImage, long duration)
        {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setSourceImage(sourceImage);
        }

        // Largest rectangle with the viewport's aspect ratio that fits in the drawable
        private RectF computeScale(RectF drawableRect, RectF viewportRect)
        {
            RectF scaledRect;
            if (RectUtils.getRatio(drawableRect) > RectUtils.getRatio(viewportRect))
            {
                float width = drawableRect.height() / viewportRect.height() * viewportRect.width();
                float height = drawableRect.height();
                scaledRect = new RectF(0.0F, 0.0F, width, height);
            }
            else
            {
                float width = drawableRect.width();
                float height = drawableRect.width() / viewportRect.width() * viewportRect.height();
                scaledRect = new RectF(0.0F, 0.0F, width, height);
            }
            return scaledRect;
        }

        // Values between 0 and 2 are fractions of the image size, others are pixels
        private RectF computeRect(RectF drawableRect, RectF viewportRect, RectF scaledRect, app.caption.Color point)
        {
            // Converts the start from picture pixels to drawable units, takes the zoom as the
            // requested width over the scaled width, and clamps the rectangle inside the drawable.
            // Example: offsetX 1000, a drawable 500 wide and x 0.5 give left 500 picture pixels,
            // which is 250 drawable units.
            float x = point.red;
            int left = x > 0.0 && x < 2.0 ? (int) (x * sourceImage.getOffsetX()) : (int) x;
            float width = point.blue;
            int zoomWidth = width > 0.0 && width < 2.0 ? (int) (width * sourceImage.getOffsetX()) : (int) width;
            float y = point.green;
            int top = y > 0.0 && y < 2.0 ? (int) (y * sourceImage.getOffsetY()) : (int) y;
            float scaleX = drawableRect.width() / sourceImage.getOffsetX();
            int scaledTop = (int) (top * (drawableRect.height() / sourceImage.getOffsetY()));
            float zoom = (int) (zoomWidth * scaleX) / scaledRect.width();
            float drawWidth = scaledRect.width() * zoom;
            float drawHeight = zoom * scaledRect.height();
            int diffX = (int) (drawableRect.width() - drawWidth);
            int rectLeft = diffX > 0 ? Math.min((int) (left * scaleX), diffX) : 0;
            int diffY = (int) (drawableRect.height() - drawHeight);
            int rectTop = diffY > 0 ? Math.min(scaledTop, diffY) : 0;
            float rectLeftF = rectLeft;
            float rectTopF = rectTop;
            return new RectF(rectLeftF, rectTopF, drawWidth + rectLeftF, drawHeight + rectTopF);
        }

        /**
         * Without image settings both rectangles are null. The transition is also kept in a field.
         */
        @Override
        public Transition generateNextTransition(RectF drawableRect, RectF viewportRect)
        {
            RectF startRect;
            RectF endRect;
            if (sourceImage != null)
            {
                RectF scaledRect = computeScale(drawableRect, viewportRect);
                startRect = computeRect(drawableRect, viewportRect, scaledRect, sourceImage.getShadowColor());
                endRect = computeRect(drawableRect, viewportRect, scaledRect, sourceImage.getOutlineColor());
            }
            else
            {
                startRect = null;
                endRect = null;
            }
            return transition = new Transition(startRect, endRect, duration, interpolator);
        }

        /**
         * Returns the start rectangle computed the same way as in generateNextTransition.
         */
        @Override
        public RectF getStartRect(RectF drawableRect, RectF viewportRect)
        {
            return computeRect(drawableRect, viewportRect, computeScale(drawableRect, viewportRect), sourceImage.getShadowColor());
        }

        public void setSourceImage(ColorSettings sourceImage)
        {
            this.sourceImage = sourceImage;
        }

        public void setDuration(long duration)
        {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator)
        {
            this.interpolator = interpolator;
        }
    }

    /**
     * Each pinch step moves one zoom level in or out at most every 100 ms and then tells the
     * activity; returning true lets the detector start a new scale factor after each handled
     * event.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            final int minTimeBetweenSizes = 100;

            if (System.currentTimeMillis() - lastScaleTime > minTimeBetweenSizes)
            {
                int percentChange = (int) (detector.getScaleFactor() * 100.0F);
                AppConfig config = getAppSettings();

                if (percentChange > 100) // pinch open
                {
                    config.zoomIn();
                    setFontSize(config.getZoomLevel());
                }
                else if (percentChange < 100) // pinch closed
                {
                    config.zoomOut();
                    setFontSize(config.getZoomLevel());
                }
                fontSizeListener.onFontSizeChanged();
                lastScaleTime = System.currentTimeMillis();
            }

            return true;
        }
    }

    /**
     * Implemented by the activity. The value onSelectionUpdated returns decides whether a newly
     * selected element is kept.
     */
    public interface OnSelectedTextListener
    {
        void onPaneChanged(int paneIndex);

        void onSelectionCleared();

        boolean onSelectionUpdated(Bible bible, boolean hasBookmark);

        void saveSelection(Bible bible, Book book, Term page, SortedNameList selection);

        void onSelectionChanged(int paneIndex);

        void onVerseRangeSelected(Bible bible, Book book, String start, String end);

        void onTextShared(LinkTarget reference, String text, String link);

        void onSelectionDismissed();

        /**
         * The selected text is to be highlighted in the color.
         */
        void onHighlight(int color);

        /**
         * The highlights of the selected text are to be removed.
         */
        void onClearHighlight();
    }

    /**
     * Receives the verse range at the top of the pane together with the collection it belongs to.
     */
    public interface OnScrollPositionChangedListener
    {
        void onScrollPositionChanged(VerseRange range, String collectionId);
    }

    public interface OnVerseSelectedListener
    {
        void onVerseSelected(String verse);
    }

    public interface OnPageLoadedListener
    {
        void onPageReady();
    }
}

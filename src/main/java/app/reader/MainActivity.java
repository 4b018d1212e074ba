package app.reader;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import app.annotations.Annotation;
import app.audio.AudioListener;
import app.audio.AudioPlayer;
import app.bible.Bible;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import app.caption.MediaSource;
import app.layoutdialog.LayoutModeDialog;
import app.reader.fragments.LinkPopupFragment;
import app.reader.fragments.SearchTask;
import app.video.IndexGroup;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.OnTextChangedListener;

/**
 * The app's launcher: the reader screen. It answers the host interfaces the fragments check when
 * they attach with the reader's own handlers.
 */
public class MainActivity extends ReaderActivity implements SearchTask.SearchListener,
        LinkPopupFragment.OnPopupLinkListener, OnScreenTapListener, OnFontSizeChangedListener,
        OnTextChangedListener, AudioListener, LayoutModeDialog.LayoutModeListener {

    @Override
    public void onFirstResult() {
    }

    @Override
    public void onReferenceLink(Bible bible, LinkTarget target, int position) {
        onScriptureReferenceSelected(bible, target, position);
    }

    @Override
    public void onScreenTap() {
        onViewerTouched();
    }

    @Override
    public void onScreenDoubleTap() {
        onDoubleTap();
    }

    @Override
    public void onFontSizeChanged() {
        onTextSizeChanged();
    }

    /**
     * The editor's text changed: undo and redo are shown again.
     */
    @Override
    public void onTextChanged() {
        onMenuStateChanged();
    }

    @Override
    public void onFootnoteLink(Bible bible, int number, LinkIndex links) {
        onFootnoteSelected(bible, number, links);
    }

    @Override
    public void onCrossReferenceLink(Bible bible, int number, LinkIndex links) {
        onCrossReferenceSelected(bible, number, links);
    }

    /**
     * A glossary link: the entry's popup.
     */
    @Override
    public void onBibleLink(Bible bible, int number) {
        onGlossaryEntrySelected(bible, number);
    }

    @Override
    public void onImageLink(int number, LinkIndex links) {
        onImageSelected(number, links);
    }

    @Override
    public void onNoteLink(Annotation annotation) {
        onAnnotationSelected(annotation);
    }

    /**
     * The video's file is not on the device: the system download manager fetches it from its
     * online address into the app's movies folder, one download per address at a time; the
     * download receiver hears it end.
     */
    @Override
    public void onVideoDownloadEnded(IndexGroup video) {
        String url = video.getUrl();
        if (video.isOnline() && !getAppContext().isDownloading(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(video.hasTitle() ? video.getTitle() : video.getFileName());
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_MOVIES, video.getFileName());
            getAppContext().markDownloading(url);
            getAppConfig().saveDownloadId(downloadManager().enqueue(request));
        }
    }

    /**
     * The audio a page names (a quiz's question or answer, an "A-" link) is the file of that name
     * in the folder of the app's audio source; it plays once ready, and the callback hears it end.
     */
    @Override
    public void playAudio(String name, AudioPlayer.Callback callback) {
        MediaSource source = getAppConfig().getSettingsData().findEnabledSource();
        String path = (source != null) ? getAppContext().getDocumentSession().findAudioFile(name, source) : "";
        if (!path.isEmpty()) {
            AudioPlayer player = new AudioPlayer(this);
            player.setCallback(callback);
            player.setOnPreparedListener(AudioPlayer::start);
            player.load(path);
        }
    }

    /**
     * The button of a pane that names its collection opens the layout screen.
     */
    @Override
    public void onViewerButtonClicked() {
        openLayoutScreen();
    }

    /**
     * The collection chooser closed without a choice: the layout stays as it is.
     */
    @Override
    public void onDialogDismissed() {
    }
}

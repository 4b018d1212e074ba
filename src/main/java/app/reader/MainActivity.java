package app.reader;

import app.bible.Bible;
import app.bible.LinkTarget;
import app.reader.fragments.LinkPopupFragment;
import app.reader.fragments.SearchTask;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.OnTextChangedListener;

/**
 * The app's launcher: the reader screen. It answers the host interfaces the fragments check when
 * they attach with the reader's own handlers.
 */
public class MainActivity extends ReaderActivity implements SearchTask.SearchListener,
        LinkPopupFragment.OnPopupLinkListener, OnScreenTapListener, OnFontSizeChangedListener,
        OnTextChangedListener {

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
}

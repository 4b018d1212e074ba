/*
 * Gathers in one interface every callback the viewer and search screens send to their host.
 * Because it extends SearchTask.SearchListener, an implementor also receives the search task's
 * callbacks. No method returns a value, so each one is a notification that the host acts on.
 */
package app.common;

import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.reader.fragments.SearchTask;

/**
 * The host of the book viewer and the search screen: taps, bars and full screen, text size, the
 * menu, finding text, the screens the viewer opens (text on image, layouts, contents) and the
 * search's progress.
 */
public interface ViewerListener extends SearchTask.SearchListener {
    void onDoubleTap();

    void onViewerTouched();

    void onFullScreenRequested();

    void onShowBars();

    void onScreenRefresh();

    void onTextSizeChanged();

    void onMenuStateChanged();

    void onFindText(String text);

    void onOpenTextOnImage(LinkTarget target, String referenceTitle, String text);

    void onEditTextOnImage(Bible collection, Book book, String text, String referenceText);

    void openLayoutScreen();

    void onContentsRequested();

    void onRestartRequested();

    void onSearchCancelled();
}

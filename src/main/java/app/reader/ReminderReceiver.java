/*
 * Posts the daily reminder when the alarm fires. If no book is current, as in a fresh process, it
 * loads the session's start book, finds the page of its saved chapter and makes both current. Only
 * then does it call display, which posts nothing without a current book.
 */
package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Term;

/**
 * The daily reminder's alarm, set by NotificationHelper.refresh: it posts the reminder. In a
 * process the alarm started, nothing is read yet: the reminder names the place read last, where
 * the app starts, its book loaded first as the start does.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReaderApp app = (ReaderApp) context.getApplicationContext();
        BibleReader reader = app.getBibleReader();
        if (reader.getCurrentBook() == null) {
            Book book = app.getDocumentSession().getStartBook();
            app.getDocumentSession().loadBook(reader.getPrimaryBook(), book);
            // The book is loaded before its pages are looked up. A saved chapter that is not found
            // falls back to the first page.
            Term page = book.findPage(app.getDocumentSession().getSavedChapterNumber(book));
            reader.setCurrentBook(book);
            reader.setCurrentPage((page != null) ? page : book.getFirstPage());
        }
        new NotificationHelper(app, reader).display();
    }
}

package app.reader;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.notification.NotificationFactory;
import app.notification.NotificationPayload;

/**
 * The app's notification: the reminder to read, which opens the app at the place being read.
 * Its buttons open it to read, to listen or to make an image of the text.
 */
public class NotificationHelper extends NotificationFactory {
    private static final int REMINDER_ID = 1;

    public NotificationHelper(Context context, BibleReader reader) {
        super(context, reader);
    }

    /**
     * Names the channel again in the interface language.
     */
    public void refresh() {
        createNotificationChannel();
    }

    /**
     * Shows the reminder for the book being read, at its current page.
     */
    @Override
    public void display() {
        BibleReader reader = (BibleReader) getSettings();
        Bible bible = reader.getPrimaryBook();
        Book book = reader.getCurrentChapter();
        if (bible == null || book == null) {
            return;
        }
        Term page = reader.getCurrentVerse();
        LinkTarget target = new LinkTarget(bible.getName(), book.getBookId(), (page != null) ? page.getNumber() : 1);
        String reference = reader.formatReference(bible, target);

        NotificationPayload payload = new NotificationPayload("channel-message", reader.getAppName(),
                getLocalizedString("Notification_Daily_Reminder_Text", reference));
        payload.setExtras(extras(target, null));
        if (reader.getSettings2().hasReadFeatures()) {
            payload.addAction(getLocalizedString("Button_Read", "Read"), extras(target, null));
            payload.addAction(getLocalizedString("Button_Listen", "Listen"), extras(target, "notification-action-listen"));
            payload.addAction(getLocalizedString("Button_Create_Image", "Create image"), extras(target, "notification-action-image"));
        }
        show(REMINDER_ID, build(payload));
    }

    private Map<String, String> extras(LinkTarget target, String action) {
        Map<String, String> extras = new HashMap<>();
        extras.put("notification-reference", target.getRef());
        if (action != null) {
            extras.put("notification-action", action);
        }
        return extras;
    }
}

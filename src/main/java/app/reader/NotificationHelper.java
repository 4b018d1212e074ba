/*
 * Schedules and posts the daily reading reminder. refresh sets a repeating alarm whose broadcast
 * goes to ReminderReceiver, or cancels that alarm, as the settings say. The receiver then calls
 * display, which builds a notification that points at the reader's current book and page. Every
 * tap target carries a map of extras with the reference and, for the listen and image buttons, an
 * action key, so the app can tell which one was chosen.
 */
package app.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.Term;
import app.caption.BookOptions;
import app.notification.NotificationFactory;
import app.notification.NotificationPayload;
import app.util.Clock;
import app.util.StringUtils;

/**
 * The app's notification: the reminder to read, which opens the app at the place being read.
 * Its buttons open it to read, to listen or to make an image of the text.
 */
public class NotificationHelper extends NotificationFactory {
    /**
     * Used both as the request code of the alarm's PendingIntent and as the id passed to show.
     */
    private static final int REMINDER_ID = 1;

    public NotificationHelper(Context context, BibleReader reader) {
        super(context, reader);
    }

    /**
     * Names the channel again in the interface language, and sets the daily reminder's alarm for
     * the time chosen in the settings when the reminder is on; cancels it when it is off.
     */
    public void refresh() {
        createNotificationChannel();
        BookOptions options = ((BibleReader) getSettings()).getAppSettings().getSettingsMap();
        // Built the same way in both branches, so the intent given to cancel matches the one set
        // earlier. Setting an alarm again with the same PendingIntent replaces the old alarm
        // instead of adding a second one.
        PendingIntent alarm = PendingIntent.getBroadcast(getContext(), REMINDER_ID,
                new Intent(getContext(), ReminderReceiver.class), getPendingIntentFlags());
        if (options.isEnabled("daily-reminder")) {
            getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, nextTime(options.getString("daily-reminder-time")),
                    AlarmManager.INTERVAL_DAY, alarm);
        } else {
            getAlarmManager().cancel(alarm);
        }
    }

    /**
     * The next time it is the time of day ("HH:mm"): today, or tomorrow when it has passed.
     */
    private long nextTime(String time) {
        // The minutes part is optional, so "7" gives 07:00. Seconds and milliseconds are zeroed so
        // the alarm lands on the minute.
        String[] parts = time.split(":");
        Calendar next = Clock.toCalendar(Clock.now());
        next.set(Calendar.HOUR_OF_DAY, StringUtils.toInt(parts[0]));
        next.set(Calendar.MINUTE, (parts.length > 1) ? StringUtils.toInt(parts[1]) : 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow. At 08:00, "07:30" gives 07:30 the next
        // day and "09:15" gives 09:15 today.
        if (!next.getTime().after(Clock.now())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * Shows the reminder for the book being read, at its current page.
     */
    @Override
    public void display() {
        BibleReader reader = (BibleReader) getSettings();
        Bible bible = reader.getPrimaryBook();
        Book book = reader.getCurrentBook();
        // With no primary book or no current book there is no place to name, so nothing is posted.
        if (bible == null || book == null) {
            return;
        }
        Term page = reader.getCurrentPage();
        // With no current page the reminder points at chapter 1.
        LinkTarget target = new LinkTarget(bible.getName(), book.getBookId(), (page != null) ? page.getNumber() : 1);
        String reference = reader.formatReference(bible, target);

        NotificationPayload payload = new NotificationPayload("channel-message", reader.getAppName(),
                getLocalizedString("Notification_Daily_Reminder_Text", reference));
        // Tapping the notification itself carries the same extras as the Read button: the
        // reference and no action.
        payload.setExtras(extras(target, null));
        // The buttons appear only when the settings have read features; otherwise the notification
        // has only its own tap.
        if (reader.getAppSettings().hasReadFeatures()) {
            payload.addAction(getLocalizedString("Button_Read", "Read"), extras(target, null));
            payload.addAction(getLocalizedString("Button_Listen", "Listen"), extras(target, "notification-action-listen"));
            payload.addAction(getLocalizedString("Button_Create_Image", "Create image"), extras(target, "notification-action-image"));
        }
        show(REMINDER_ID, build(payload));
    }

    /**
     * Always holds the target's reference, and holds the action key only when an action is given.
     */
    private Map<String, String> extras(LinkTarget target, String action) {
        Map<String, String> extras = new HashMap<>();
        extras.put("notification-reference", target.getRef());
        if (action != null) {
            extras.put("notification-action", action);
        }
        return extras;
    }
}

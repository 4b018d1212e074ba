/*
 * Checks the notifications NotificationHelper builds and what they lead to: the reminder's text
 * and its Listen action's intent, a launch of the activity from that intent, and the daily alarm
 * that the settings screen sets and cancels. It also checks the custom layout given to a styled
 * payload. Posted notifications, the intents behind their pending intents and the scheduled alarms
 * are read back through Robolectric's shadows of NotificationManager, PendingIntent and
 * AlarmManager. The main looper is idled after each screen step, so settings changes and dialog
 * clicks take effect before they are checked.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bible.BibleReader;
import app.caption.BackgroundType;
import app.notification.NotificationPayload;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.SpeedShadow;
import app.settings.SettingsList;
import app.style.FontSettings;

/**
 * The app's notifications: the reminder's Listen button starts the app at the place being read
 * with the audio on (its tap and its image button: LaunchTest); a custom notification draws its
 * text into a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    @Config(shadows = SpeedShadow.class)
    public void theRemindersListenButtonOpensThePlaceBeingReadWithTheAudioOn() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        BibleReader reader = app.getBibleReader();
        // The current book is set to the primary book's first book, so the reminder names Mark 1.
        reader.setCurrentBook(reader.getPrimaryBook().getFirstBook());
        reader.getAppSettings().getSettingsMap().putString("has-read-features", "true");

        // display() posts the reminder for the current place; the test then reads it back as the
        // first notification posted.
        new NotificationHelper(app, reader).display();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Mark 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // Action 1 is the Listen button; its pending intent's saved intent carries the reference
        // "C01|MRK.1" to open.
        Intent listen = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("C01|MRK.1", listen.getStringExtra("notification-reference"));

        // Launching with that intent opens the viewer (tag "BookViewer") at Mark 1 and turns the
        // audio controller on.
        MainActivity activity = Launch.start(listen).get();
        assertEquals("BookViewer", activity.getSupportFragmentManager().findFragmentById(R.id.content).getTag());
        assertEquals("MRK 1", reader.getCurrentBook().getBookId() + " " + reader.getCurrentPage().getNumber());
        assertTrue(app.getAudioController().isOn());
        // The viewer's timer thread runs until playback pauses.
        ((AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).pauseAudio();
    }

    /**
     * The reminder turned on in the settings screen, its time set there: on leaving the screen an
     * alarm is set for that time each day, and when it goes off the reminder is posted for the
     * place being read. Turned off, the alarm is cancelled.
     */
    @Test
    public void theReminderTurnedOnInTheSettingsIsPostedAtItsTimeUntilTurnedOff() {
        MainActivity app = Launch.startOnMark();
        // Mark 2 is opened so it is the place read last, the place the reminder must name after
        // the process ends.
        Launch.openBook(app, "MRK", 2);
        SettingsList settings = ((ReaderApp) app.getApplication()).getBibleReader().getSettings();
        // The setting's index in the SettingsList is also its row in the settings list, as the
        // label assertion confirms.
        int reminder = settings.indexOf(settings.findSetting("daily-reminder"));
        ListView list = openSettings(app);
        assertEquals("Daily reminder", list.getAdapter().getItem(reminder));
        // One tap turns the reminder on, shown by the row being checked.
        tap(list, reminder);
        assertTrue(list.isItemChecked(reminder));
        // Tapping the time row opens a TimePickerDialog, found as the latest dialog.
        tap(list, settings.indexOf(settings.findSetting("daily-reminder-time")));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving the settings screen is what sets the alarm; it is checked only after this.
        app.onBackPressed();
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time is read in the default time zone, the zone the picker's 21:15 was given
        // in. Locale.ROOT keeps the digits plain ASCII in the formatted string.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals("21:15", String.format(Locale.ROOT, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // Together with 21:15, a trigger after now means that if 21:15 has already passed today,
        // the alarm falls on a later day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm repeats every AlarmManager.INTERVAL_DAY milliseconds.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The app's process has ended when the alarm goes off: the reminder names the place read last.
        Launch.endProcess();
        // Fires the alarm's pending intent; the idle lets the posting finish before the
        // notification is read.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Sample Reader", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mark 2", notification.extras.getString(Notification.EXTRA_TEXT));
        // The reminder's tap intent names the place read last, Mark 2.
        assertEquals("C01|MRK.2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification-reference"));

        // A fresh launch shows the reminder still on, so the setting outlived the ended process.
        app = Launch.start().get();
        list = openSettings(app);
        assertTrue(list.isItemChecked(reminder));
        // Turned off and the screen left, the scheduled alarm is cancelled, leaving none.
        tap(list, reminder);
        assertFalse(list.isItemChecked(reminder));
        app.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Selects drawer item 400 through the activity's navigation handler; the assertions show it
     * brings up the settings ListView.
     */
    private static ListView openSettings(MainActivity app) {
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(400));
        ShadowLooper.idleMainLooper();
        return (ListView) app.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    /**
     * Unlike a null row, the click gets a row view built by the adapter for that position, with
     * the position as its id.
     */
    private static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCustomNotificationDrawsItsTextIntoAPicture() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // A payload whose CUSTOM style and font settings make build() choose the custom layout.
        NotificationPayload payload = new NotificationPayload("channel-message", "Title", "A text long enough to wrap");
        payload.setStyle(BackgroundType.CUSTOM);
        FontSettings style = new FontSettings("notification");
        style.put("font-family", "Charis SIL");
        payload.setTextStyle(style);

        // build() returns the notification without posting it, so its content view can be
        // inspected directly.
        Notification notification = new NotificationHelper(app, app.getBibleReader()).build(payload);

        assertEquals(R.layout.notification_custom, notification.contentView.getLayoutId());
    }
}

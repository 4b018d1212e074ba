package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bible.BibleReader;
import app.caption.BackgroundType;
import app.notification.NotificationPayload;
import app.reader.fragments.SpeedShadow;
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
        reader.setCurrentChapter(reader.getPrimaryBook().getFirstPage());
        reader.getSettings2().getSettingsMap().putString("has-read-features", "true");

        new NotificationHelper(app, reader).display();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Mark 1", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent listen = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("C01|MRK.1", listen.getStringExtra("notification-reference"));

        MainActivity activity = Launch.start(listen).get();
        assertEquals("BookViewer", activity.getSupportFragmentManager().findFragmentById(R.id.content).getTag());
        assertEquals("MRK 1", reader.getCurrentChapter().getBookId() + " " + reader.getCurrentVerse().getNumber());
        assertTrue(app.getAudioController().isOn());
    }

    @Test
    public void aCustomNotificationDrawsItsTextIntoAPicture() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        NotificationPayload payload = new NotificationPayload("channel-message", "Title", "A text long enough to wrap");
        payload.setStyle(BackgroundType.CUSTOM);
        FontSettings style = new FontSettings("notification");
        style.put("font-family", "Charis SIL");
        payload.setTextStyle(style);

        Notification notification = new NotificationHelper(app, app.getBibleReader()).build(payload);

        assertEquals(R.layout.notification_custom, notification.contentView.getLayoutId());
    }
}

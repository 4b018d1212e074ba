package app.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bible.BibleReader;
import app.caption.BackgroundType;
import app.notification.NotificationPayload;
import app.style.FontSettings;
import app.drawer.DrawerHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationHelperTest.App.class)
public class NotificationHelperTest {

    /**
     * The app while MainActivity is not built: notifications open the test host.
     */
    public static class App extends ReaderApp {
        @Override
        public void onCreate() {
            super.onCreate();
            ActivityInfo host = new ActivityInfo();
            host.name = DrawerHost.class.getName();
            host.packageName = getPackageName();
            shadowOf(getPackageManager()).addOrUpdateActivity(host);
        }

        @Override
        public Class<?> getMainClass() {
            return DrawerHost.class;
        }
    }

    @Test
    public void theReminderOpensTheAppAtThePlaceBeingRead() {
        App app = (App) RuntimeEnvironment.getApplication();
        BibleReader reader = app.getBibleReader();
        reader.setCurrentChapter(reader.getPrimaryBook().getFirstPage());
        reader.getSettings2().getSettingsMap().putString("has-read-features", "true");

        new NotificationHelper(app, reader).display();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DrawerHost.class.getName(), tap.getComponent().getClassName());
        String reference = tap.getStringExtra("notification-reference");
        assertEquals("C01|MRK.1", reference);
        assertEquals("Mark 1", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent listen = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(reference, listen.getStringExtra("notification-reference"));
        assertEquals("notification-action-listen", listen.getStringExtra("notification-action"));
    }

    @Test
    public void aCustomNotificationDrawsItsTextIntoAPicture() {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationPayload payload = new NotificationPayload("channel-message", "Title", "A text long enough to wrap");
        payload.setStyle(BackgroundType.CUSTOM);
        FontSettings style = new FontSettings("notification");
        style.put("font-family", "Charis SIL");
        payload.setTextStyle(style);

        Notification notification = new NotificationHelper(app, app.getBibleReader()).build(payload);

        assertEquals(R.layout.notification_custom, notification.contentView.getLayoutId());
    }
}

/*
 * Checks the non-launcher ways the app starts, each by passing an intent to Launch.start and then
 * checking the shown fragment and the reader's current book and page. Reminder tests first display
 * a NotificationHelper reminder, then take the intent saved in its PendingIntent and launch with
 * that. The download test follows the same steps the app takes when it queues a file, then
 * delivers the system's completion broadcast. The access-gate test sets a calculator lock before
 * launch and enters its code to reach the contents.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.bible.BibleReader;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.reader.fragments.AudioPlayerFragment;
import app.reader.fragments.SpeedShadow;
import app.reader.fragments.TextOnImageFragment;

/**
 * The ways the app is started besides its launcher: a deep link, a tap on its reminder, the end of
 * a download it queued while it runs, and the access gate every start goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static ReaderApp app() {
        return (ReaderApp) RuntimeEnvironment.getApplication();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String reading() {
        BibleReader reader = app().getBibleReader();
        // Gives the book id and the page number joined by a space, such as "MRK 1" after opening
        // Mark chapter 1.
        return reader.getCurrentBook().getBookId() + " " + reader.getCurrentPage().getNumber();
    }

    /**
     * A link asking for the audio opens its reference with the audio on: the toolbar offers to
     * turn it off, and the viewer shows its bar and plays.
     */
    @Test
    @Config(shadows = SpeedShadow.class)
    public void aDeepLinkOpensItsReference() {
        // The reference sits in the path after the open segment, and audio=true asks for playback
        // to begin.
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://reader.example.org/open/MRK.1?audio=true"))).get();
        assertEquals("BookViewer", shown(activity).getTag());
        assertEquals("MRK 1", reading());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_audio_off).isVisible());
        assertTrue(shown(activity).requireView().findViewById(R.id.controlsContainer).isShown());
        // Checks the player itself, not only the toolbar, so this proves playback really started.
        assertTrue(app().getPlayerController().getPlayer().isPlaying());
        ((AudioPlayerFragment) shown(activity)).pauseAudio();
    }

    @Test
    public void aTapOnTheReminderOpensItsReference() {
        BibleReader reader = app().getBibleReader();
        // The reminder is built from the current book, so setting Jude here makes the reminder's
        // intent open Jude.
        reader.setCurrentBook(reader.getPrimaryBook().findBook("JUD"));
        new NotificationHelper(app(), reader).display();
        // Only one reminder has been displayed in this test, so it is the first in the shadow's
        // list.
        Notification reminder = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The shadow gives back the intent stored in the reminder's PendingIntent, which is what a
        // tap would deliver.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        MainActivity activity = Launch.start(tap).get();
        assertEquals("BookViewer", shown(activity).getTag());
        assertEquals("JUD 1", reading());
    }

    /**
     * The reminder's "Create image" button starts the app on the text-on-image screen with the
     * reminder's verse (the screen measures its text: native graphics).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRemindersImageButtonOpensTextOnImage() {
        BibleReader reader = app().getBibleReader();
        reader.setCurrentBook(reader.getPrimaryBook().findBook("JUD"));
        // the reminder's buttons (read, listen, create image) come with the reading features
        reader.getAppSettings().getSettingsMap().putString("has-read-features", "true");
        new NotificationHelper(app(), reader).display();
        Notification reminder = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The last action is the "Create image" button, so this depends on the buttons keeping
        // their order.
        Intent image = shadowOf(reminder.actions[reminder.actions.length - 1].actionIntent).getSavedIntent();

        MainActivity activity = Launch.start(image).get();
        assertTrue(shown(activity) instanceof TextOnImageFragment);
        assertEquals("Jude 1", shown(activity).requireArguments().getString("ref-text"));
        assertTrue(shown(activity).requireArguments().getString("text").startsWith("Greetings to all the friends"));
    }

    @Test
    public void theEndOfAQueuedDownloadClearsItsMark() {
        MainActivity activity = Launch.start().get();
        // The download the audio of a page queues (BaseAudioFragment.downloadFile): marked, handed to
        // the system and its id kept.
        String url = "https://audio.example.org/sample/JUD-001.wav";
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL is marked first; the assertion below checks that the completion broadcast clears
        // this mark.
        app().markDownloading(url);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse(url)));
        // The download id is saved so the completion handling can match the finished download to
        // this queued one.
        app().getBibleReader().getAppSettings().saveDownloadId(id);

        // Sent by the test as the system would send it, since the shadow DownloadManager never
        // finishes a download by itself.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertFalse(app().isDownloading(url));
    }

    @Test
    public void theAccessGateRunsAtStartBeforeTheContents() {
        ProjectConfig project = app().getSettings().getProjectConfig();
        // The default mode lets any device in, so the test must switch to the calculator lock
        // itself.
        assertEquals(LockMode.ANY_DEVICE, project.getAccessMode());
        project.setAccessMode(LockMode.CALCULATOR);
        // The code is the sum the user types, so pressing 1, 2, +, 3, 0, = enters "12+30".
        project.getPreferences().put("calc-code", "12+30");

        MainActivity activity = Launch.start().get();
        Fragment calculator = shown(activity);
        assertEquals("Fragment-Calculator", calculator.getTag());
        // While the lock is shown, the contents fragment has not been created at all, not just
        // hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Contents"));

        for (int key : new int[] {R.id.calc_button_1, R.id.calc_button_2, R.id.calc_button_plus,
                R.id.calc_button_3, R.id.calc_button_0, R.id.calc_button_equals}) {
            calculator.requireView().findViewById(key).performClick();
        }
        // Idling the looper for half a second runs the delayed steps the accepted code posts,
        // ending with the contents replacing the calculator.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("Contents", shown(activity).getTag());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator"));
        // the progress dialog of the reset is gone once the contents show
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Progress"));
    }
}

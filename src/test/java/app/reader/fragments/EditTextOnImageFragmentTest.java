/*
 * Opens the text-on-image screen on Mark 1:1 with a text and reference, and double-taps the
 * picture to open the text editor. It checks the editor holds the reference, edits the text, and
 * presses Done, which must bring the text-on-image screen back. The toolbar's share command then
 * shows that the edited text and the reference travel together.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.bible.LinkTarget;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;

/**
 * The text-on-image screen's text edited on its own screen (a double tap on the picture opens
 * it): Done takes the edited text and reference back to the picture (native graphics: the
 * picture's screen measures its text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextOnImageFragmentTest {

    @Test
    public void doneTakesTheEditedTextBackToThePicture() {
        MainActivity app = Launch.start().get();
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "1"), "In the beginning", "Mark 1:1");
        ShadowLooper.idleMainLooper();
        // a double tap on the picture
        View picture = app.findViewById(R.id.preview_image);
        long time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each a down and an up 10 ms later, make the
        // double tap the picture listens for.
        for (long at : new long[] {time, time + 100}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        ShadowLooper.idleMainLooper();
        Fragment editor = app.getSupportFragmentManager().findFragmentById(R.id.content);
        // The editor opens filled with the reference given to the screen.
        assertEquals("Mark 1:1", ((EditText) editor.requireView().findViewById(R.id.edit_reference_text)).getText().toString());
        ((EditText) editor.requireView().findViewById(R.id.edit_text)).setText("The beginning of the good news");

        shadowOf(app).clickMenuItem(R.id.menu_done);
        ShadowLooper.idleMainLooper();
        // Done replaces the editor with the picture's screen again.
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TextOnImageFragment);
        // the toolbar's "share text" command
        app.onToolbarCommand(206);
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the edited text, a newline, and then the reference unchanged.
        assertEquals("The beginning of the good news\nMark 1:1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}

package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
 * The text-on-image screen's text edited on its own screen: Done takes the edited text and
 * reference back to the picture (native graphics: the picture's screen measures its text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextOnImageFragmentTest {

    @Test
    public void doneTakesTheEditedTextBackToThePicture() {
        MainActivity app = Launch.start().get();
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "1"), "In the beginning", "Mark 1:1");
        app.onEditTextOnImage(null, null, "In the beginning", "Mark 1:1");
        ShadowLooper.idleMainLooper();
        Fragment editor = app.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals("Mark 1:1", ((EditText) editor.requireView().findViewById(R.id.edit_reference_text)).getText().toString());
        ((EditText) editor.requireView().findViewById(R.id.edit_text)).setText("The beginning of the good news");

        shadowOf(app).clickMenuItem(R.id.menu_done);
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TextOnImageFragment);
        // the toolbar's "share text" command
        app.onToolbarCommand(206);
        Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The beginning of the good news\nMark 1:1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}

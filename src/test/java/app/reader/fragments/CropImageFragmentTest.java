/*
 * Builds a wide two-colour picture, hands it to the app as the picker's result, and drags the crop
 * screen's square to the picture's right end. It then checks the cropped file is the blue square
 * and that Done makes it the text style's background. The flow needs this order: the text-on-image
 * screen opens first, then the pick command, then the result, then a pause and resume so the crop
 * screen opens. Its view is laid out by hand before touches are sent.
 */
package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.bible.LinkTarget;
import app.caption.TextStyle;
import app.reader.Launch;
import app.reader.MainActivity;
import app.reader.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A picture of one's own for text on image: picked, cropped to the square dragged to, and Done
 * puts the square behind the text. Legacy graphics: with native graphics the JVM keeps reading a
 * picture file (BitmapFactory.decodeFile) closed to Robolectric; so the text-on-image screen opens
 * without a text, which legacy graphics could never fit to the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageFragmentTest {

    /**
     * The screen in the content frame is read again after every step, since each step replaces it.
     */
    private static Fragment shown(MainActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** A wide picture, red on the left and blue on the right, dragged to its right end: the blue square. */
    @Test
    public void thePickedPictureIsCroppedToTheSquareDraggedTo() throws Exception {
        int[] colors = new int[300 * 100];
        // The array is read row by row, 300 to a row, so `i % 300` is the column. Columns 0 to 199
        // are red and 200 to 299 blue, which makes only the right-hand 100 by 100 square all blue.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (i % 300 < 200) ? Color.RED : Color.BLUE;
        }
        Bitmap picture = Bitmap.createBitmap(colors, 300, 100, Bitmap.Config.ARGB_8888);
        // The picture is saved as a PNG in the cache so that the picker's answer can point at it
        // with a file address.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Launch.start();
        MainActivity app = controller.get();
        // The text and reference are empty, as the class comment explains.
        app.onOpenTextOnImage(new LinkTarget("C01", "MRK", 1, "2"), "", "");
        ShadowLooper.idleMainLooper();

        // the picture tab's "pick" command; the picker answers, and the crop screen opens on resume
        app.onToolbarCommand(209);
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        // The picker's result is returned against the intent the app started, and the crop screen
        // waits for the next resume, hence the pause and resume.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        View view = shown(app).requireView();
        assertTrue(shown(app) instanceof CropImageFragment);
        // Robolectric gives views no size, so the crop view is laid out by hand to a 600 by 600
        // square before the touches are measured against it.
        view.layout(0, 0, 600, 600);
        long now = SystemClock.uptimeMillis();
        // A drag of 400 pixels to the right at mid-height, from x 100 to x 500, moves the square
        // as far right as it goes.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, 300, 0));

        String cropped = ((CropImageFragment) shown(app)).getCroppedImagePath();
        Bitmap square = BitmapFactory.decodeFile(cropped);
        // The square is as tall as the picture, 100 pixels, and as wide. Its middle pixel is
        // checked for clear blue and little red.
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        int middle = square.getPixel(50, 50);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50);

        shadowOf(app).clickMenuItem(R.id.menu_done);
        ShadowLooper.idleMainLooper();
        // the style the screen draws with has no getter: its field is the only way to it
        TextStyle style = ReflectionHelpers.getField(shown(app), "textModel");
        assertEquals(cropped, style.getBackgroundPath());
    }
}

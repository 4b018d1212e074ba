package app.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.TestHost;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageFragmentTest {

    /** A wide picture, red on the left and blue on the right, dragged to its right end: the blue square. */
    @Test
    public void cropsTheSquareDraggedTo() throws Exception {
        int[] colors = new int[300 * 100];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (i % 300 < 200) ? Color.RED : Color.BLUE;
        }
        Bitmap picture = Bitmap.createBitmap(colors, 300, 100, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        CropImageFragment fragment = TestHost.show(CropImageFragment.newInstance(file.getPath()));
        View view = fragment.requireView();
        view.layout(0, 0, 600, 600);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, 300, 0));

        Bitmap cropped = BitmapFactory.decodeFile(fragment.getCroppedImagePath());
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        int middle = cropped.getPixel(50, 50);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50);
    }
}

/*
 * Shows one picture from the app's assets across the whole screen, scaled to fit and centred,
 * taking the asset path from the intent extra "image-filename".
 */
package app.reader;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The picture a page's figure shows, across the screen: the file the intent names under
 * "image-filename", a path in the app's assets (BaseDrawerActivity.getImageViewerClass finds this
 * activity by its name).
 */
public class ImageViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        // FIT_CENTER keeps the picture's proportions and shows all of it inside the view.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // try-with-resources closes the asset stream once it is decoded, also when decoding
        // throws.
        try (InputStream input = getAssets().open(getIntent().getStringExtra("image-filename"))) {
            image.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException e) {
            // a file that is not there leaves the screen empty
        }
        setContentView(image);
    }
}

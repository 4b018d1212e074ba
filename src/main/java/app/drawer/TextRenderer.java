package app.drawer;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws the app's texts into pictures (text on images, notifications).
 */
public class TextRenderer {
    private AssetManager assets;

    /**
     * Where the pictures are read from.
     */
    public void setAssets(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * The picture at the path of the assets.
     */
    public Drawable loadDrawable(String path) throws IOException {
        try (InputStream input = assets.open(path)) {
            Drawable picture = Drawable.createFromStream(input, path);
            if (picture == null) {
                throw new IOException("Not a picture: " + path);
            }
            return picture;
        }
    }
}

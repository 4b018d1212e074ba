/*
 * Glide transformation that blurs a bitmap in two sliding-window passes over an int array of its
 * pixels, then writes the result into a bitmap from Glide's pool. equals, hashCode and the disk
 * cache key depend only on the radius, so Glide treats two instances with the same radius as the
 * same transformation.
 */
package app.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Blurs a picture for Glide: each pixel becomes the mean of the square of pixels around it
 * (a box blur across, then down), whose half side is the radius in pixels.
 */
public class BlurTransformation extends BitmapTransformation {
    private final int radius;

    public BlurTransformation(int radius) {
        // A radius below 1 becomes 1, so every blur averages at least three pixels along a line
        // when the line is long enough.
        this.radius = Math.max(1, radius);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] across = new int[pixels.length];
        blur(pixels, across, width, height, 1, width);
        // The second pass swaps the roles: lines are columns and the step is the width. In a 4×3
        // picture, pixel i of column j is at j + 4i.
        blur(across, pixels, height, width, width, 1);
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Means along lines of the given length: the pixel i of line j is at j * lineStep + i * step.
     */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int j = 0; j < lines; j++) {
            int base = j * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // Primes the running sums with pixels 0 to radius-1. The first turn of the next loop
            // adds pixel radius, so pixel 0 averages pixels 0 to radius.
            for (int i = 0; i < Math.min(radius, length); i++) {
                int p = in[base + i * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                if (i + radius < length) {
                    int p = in[base + (i + radius) * step];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
                // The window for pixel i runs from i-radius to i+radius, clipped to the line, and
                // always holds pixel i, so count never drops to 0. With radius 1, pixel 0 averages
                // two pixels and a middle pixel averages three.
                if (i - radius - 1 >= 0) {
                    int p = in[base + (i - radius - 1) * step];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                out[base + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof BlurTransformation) && ((BlurTransformation) other).radius == radius;
    }

    @Override
    public int hashCode() {
        return BlurTransformation.class.hashCode() + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        digest.update(("blur-" + radius).getBytes(StandardCharsets.UTF_8));
    }
}

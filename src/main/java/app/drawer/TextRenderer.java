package app.drawer;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import app.caption.TextStyle;
import app.common.TextFont;
import app.util.StringUtils;
import app.util.UnitUtils;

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

    /**
     * Lays out the text, with the reference text on a line below it, in the style's box: its
     * width, left margin and alignment within the picture width, a vertical margin from the top,
     * and at most its line count (0 for all lines). Draws it when a canvas is given; a null canvas
     * only measures. Returns the height of the block in pixels.
     */
    public int renderBlock(Canvas canvas, TextStyle style, TextFont font, String text, String reference) {
        String content = StringUtils.orEmpty(text);
        if (StringUtils.hasText(reference)) {
            content = content + "\n" + reference;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(font.getTypeface(), typefaceStyle));
        paint.setTextSize(style.getFontSizePx());
        paint.setColor(UnitUtils.parseColor(style.getColor(), Color.WHITE));
        paint.setAlpha(style.getOpacity() * 255 / 100);

        int left = style.getLeftMarginPixels(style.getVideoWidth()) + style.getPaddingLeft();
        int width = Math.max(1, style.percentToWidth(style.getWidth()) - left - style.getPaddingRight());
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(content, 0, content.length(), paint, width)
                .setAlignment(toLayoutAlignment(style));
        if (style.getLineCount() > 0) {
            builder.setMaxLines(style.getLineCount()).setEllipsize(TextUtils.TruncateAt.END);
        }
        StaticLayout layout = builder.build();

        if (canvas != null) {
            canvas.save();
            canvas.translate(left, style.getVerticalMarginPx() + style.getPaddingTop());
            layout.draw(canvas);
            canvas.restore();
        }
        return layout.getHeight() + style.getPaddingTop() + style.getPaddingBottom();
    }

    private Layout.Alignment toLayoutAlignment(TextStyle style) {
        switch (style.getAlignment()) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_CENTER;
        }
    }
}

/*
 * Lays out captions with StaticLayout and loads pictures from the app's assets. setAssets must be
 * called before loadDrawable, because assets starts out null. renderBlock builds the spanned
 * content first, then a TextPaint from the style, then a layout whose width and position come from
 * the style's margins, paddings and video size, and last draws it onto the canvas. A null canvas
 * skips only the drawing, so a caller can call once to get the height and again to draw with the
 * same numbers.
 */
package app.drawer;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.caption.EffectType;
import app.caption.TextStyle;
import app.caption.VerticalAlignment;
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
        // try-with-resources closes the stream whether decoding succeeds or throws. The path
        // doubles as the drawable's source name.
        try (InputStream input = assets.open(path)) {
            Drawable picture = Drawable.createFromStream(input, path);
            // createFromStream returns null for data it cannot decode, and turning that into an
            // IOException gives callers a single failure path.
            if (picture == null) {
                throw new IOException("Not a picture: " + path);
            }
            return picture;
        }
    }

    /**
     * Lays out the text, with the reference text on a line below it (in its own size, weight and
     * slant), in the style's box: its width (within the picture right of the left margin), left
     * margin and alignment, a vertical margin from the top or centred in the picture's height,
     * its letter and line spacing, its shadow or glow, and at most its line count (0 for all
     * lines). Draws it when a canvas is given; a null canvas only measures. Returns the height of
     * the block in pixels.
     */
    public int renderBlock(Canvas canvas, TextStyle style, TextFont font, String text, String reference) {
        SpannableStringBuilder content = new SpannableStringBuilder(StringUtils.orEmpty(text));
        if (StringUtils.hasText(reference)) {
            // The +1 skips the line break, so the spans cover only the reference; with the text
            // "Amen" (length 4) they start at index 5.
            int start = content.length() + 1;
            content.append("\n").append(reference);
            int referenceStyle = (style.isReferenceBold() ? Typeface.BOLD : 0) | (style.isReferenceItalic() ? Typeface.ITALIC : 0);
            content.setSpan(new StyleSpan(referenceStyle), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // getReferenceSize is a percentage of the main size, so 80 draws the reference at 0.8
            // times the paint's text size.
            content.setSpan(new RelativeSizeSpan(style.getReferenceSize() / 100f), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(font.getTypeface(), typefaceStyle));
        paint.setTextSize(style.getFontSizePx());
        paint.setLetterSpacing(style.getLetterSpacing());
        paint.setColor(UnitUtils.parseColor(style.getColor(), Color.WHITE));
        // This must come after setColor, which also sets alpha from the colour. Opacity 0–100 maps
        // to 0–255 in integer math, so 50 gives 127.
        paint.setAlpha(style.getOpacity() * 255 / 100);
        // The effect strength is a fraction of the font size, never below 1px; 0.05 at 40px gives
        // a 2px radius. Shadow is offset half the radius right and down, while glow has no offset
        // and spreads evenly around the letters.
        float effectRadius = Math.max(1f, style.getEffectStrength() * style.getFontSizePx());
        if (style.getEffect() == EffectType.SHADOW) {
            paint.setShadowLayer(effectRadius, effectRadius / 2, effectRadius / 2, Color.BLACK);
        } else if (style.getEffect() == EffectType.GLOW) {
            paint.setShadowLayer(effectRadius, 0, 0, Color.BLACK);
        }

        int left = style.getLeftMarginPixels(style.getVideoWidth()) + style.getPaddingLeft();
        // The box is the style's percentage width, capped at the room right of left; 100% on a
        // 1080px video with left at 100 gives 980.
        int boxWidth = Math.min(style.percentToWidth(style.getWidth()), style.getVideoWidth() - left);
        // Right padding is taken only from the wrap width. The floor of 1 keeps the layout width
        // positive when the paddings use up the whole box.
        int width = Math.max(1, boxWidth - style.getPaddingRight());
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(content, 0, content.length(), paint, width)
                .setAlignment(toLayoutAlignment(style))
                .setLineSpacing(style.getLineSpacing() * style.getFontSizePx() / 100f, 1f);
        if (style.getLineCount() > 0) {
            // With a limit, the last shown line ends in an ellipsis; a count of 0 or less keeps
            // every line.
            builder.setMaxLines(style.getLineCount()).setEllipsize(TextUtils.TruncateAt.END);
        }
        StaticLayout layout = builder.build();
        // This padded height is both the return value and the height that centring uses.
        int height = layout.getHeight() + style.getPaddingTop() + style.getPaddingBottom();

        if (canvas != null) {
            // A centred 400px block on a 1920px video starts at 760; otherwise the block starts at
            // the style's vertical margin from the top. Top padding is added in the translate
            // below.
            int top = (style.getVerticalAlignment() == VerticalAlignment.CENTER) ? (style.getVideoHeight() - height) / 2 : style.getVerticalMarginPx();
            // save and restore stop the translation from carrying over into whatever the caller
            // draws next.
            canvas.save();
            canvas.translate(left, top + style.getPaddingTop());
            layout.draw(canvas);
            canvas.restore();
        }
        return height;
    }

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction, so in right-to-left text
     * LEFT puts lines at the right edge. Every value other than LEFT and RIGHT centres.
     */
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

/*
 * Changes the paint of the text a span covers, applying the same typeface and size both when the
 * text is measured and when it is drawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * Draws text in a typeface and, when a size in sp above 0 is given, at that size. A null typeface
 * keeps the paint's own.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    /**
     * Size in pixels after conversion from sp; 0 means the paint's own size is kept.
     */
    private final float textSize;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
        this.textSize = 0;
    }

    public CustomTypefaceSpan(Typeface typeface, Context context, float fontSize) {
        this.typeface = typeface;
        // Converts sp to pixels with the display metrics, so 16 sp at a scaled density of 2 gives
        // 32 px; a size of 0 or less becomes 0.
        this.textSize = fontSize > 0 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                fontSize, context.getResources().getDisplayMetrics()) : 0;
    }

    private void apply(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Applying the paint here too keeps measured widths in step with the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }
}

/*
 * A text view made clickable from the start, so it takes clicks like a button.
 */
package app.widgets;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that acts as a button.
 */
public class TextButton extends AppCompatTextView {

    public TextButton(Context context) {
        super(context);
        setClickable(true);
    }
}

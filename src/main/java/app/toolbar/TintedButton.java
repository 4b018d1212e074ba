/*
 * An image button whose icon colour is set with a single value.
 */
package app.toolbar;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A toolbar button whose icon is drawn in one colour.
 */
public class TintedButton extends AppCompatImageButton {

    public TintedButton(Context context) {
        super(context);
    }

    public void setTintColor(int color) {
        // One colour for every state, so pressed or disabled states show no change of tint.
        setImageTintList(ColorStateList.valueOf(color));
    }
}

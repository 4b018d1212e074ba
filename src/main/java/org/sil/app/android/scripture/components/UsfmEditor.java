/*
 * An EditText that marks standard-format markers in bold each time refreshFormatting is called.
 * The marking covers the whole text in one pass.
 */
package org.sil.app.android.scripture.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editor of a page's standard format text: the markers (a backslash and a name, such as \v or
 * \f*) are shown in bold.
 */
public class UsfmEditor extends AppCompatEditText {
    /**
     * A backslash, then lower-case letters or digits, then an optional "*". So "\v" and "\f*"
     * match, but "\V" does not.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\[a-z0-9]+\\*?");

    public UsfmEditor(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Marks the markers of the whole text again, after it changed.
     */
    public void refreshFormatting() {
        Editable text = getText();
        if (text != null) {
            // All StyleSpans are removed first, so bold left on text that is no longer a marker
            // goes away. Any other StyleSpan, such as italics, is removed too.
            for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
                text.removeSpan(span);
            }
            Matcher matcher = MARKER.matcher(text);
            while (matcher.find()) {
                // With EXCLUSIVE_EXCLUSIVE, text typed at either edge of a marker is not bold
                // until the next refresh.
                text.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}

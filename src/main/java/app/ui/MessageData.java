/*
 * Holds the settings of one message for MessageDialog: a fixed title and message, plus buttons,
 * listener, progress style, checkbox text and log flag, which can be set before the dialog is
 * made.
 */
package app.ui;

import java.util.EnumSet;

import app.caption.DialogButton;
import app.caption.ProgressType;
import app.util.StringUtils;

/**
 * What a message dialog shows: title, text and buttons, who hears of it, and whether it is logged.
 */
public class MessageData {
    private final String title;
    private final String message;
    /**
     * OK alone by default. MessageDialog treats exactly this set as OK when the message is
     * cancelled with back.
     */
    private EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.OK);
    /**
     * May stay null, in which case MessageDialog uses a listener whose methods do nothing.
     */
    private DialogListener listener;
    private boolean logEnabled;
    private ProgressType progressType;
    private String checkboxText;

    public MessageData(String title, String message) {
        this.title = title;
        this.message = StringUtils.orEmpty(message);
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        // MessageDialog sets a title only when this is true, so a title without text leaves the
        // dialog untitled.
        return StringUtils.hasText(title);
    }

    public String getMessage() {
        return message;
    }

    public EnumSet<DialogButton> getButtons() {
        // Returns the stored set itself, so changes made to it show in the data.
        return buttons;
    }

    public void setButtons(EnumSet<DialogButton> buttons) {
        this.buttons = buttons;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * How the message shows the progress of its work; null when it shows none.
     */
    public ProgressType getProgressType() {
        return progressType;
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * The text of a box the user may check under the message; none when empty.
     */
    public String getCheckboxText() {
        return checkboxText;
    }

    public boolean hasCheckbox() {
        return StringUtils.hasText(checkboxText);
    }

    public void setCheckboxText(String checkboxText) {
        this.checkboxText = checkboxText;
    }
}

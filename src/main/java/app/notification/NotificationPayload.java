/*
 * Holds the content and options of one notification, which NotificationFactory.build reads.
 * Channel id, title and text are fixed at construction. Picture, file path, text style, extras and
 * display style are set afterwards, and actions are appended through addAction. The style starts
 * as DEFAULT, which build treats as big text, and the extras go onto the intent launched by
 * tapping the notification.
 */
package app.notification;

import android.net.Uri;

import app.style.FontSettings;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.caption.BackgroundType;

public class NotificationPayload {
    private String channelId;
    private String title;
    private String text;
    private String filePath;
    /**
     * When set, its font-family entry chooses the font for custom-rendered text; when null, the
     * app default font is used.
     */
    private FontSettings textStyle;
    private Uri pictureUri;
    private Uri contentUri;
    /**
     * When non-empty, takes precedence over filePath when building the FileProvider view URI.
     */
    private String localPath;
    private BackgroundType style = BackgroundType.DEFAULT;
    private Map<String, String> extras;
    private List<NotificationAction> actions;

    public NotificationPayload(String channelId, String title, String text) {
        this.channelId = channelId;
        this.title = title;
        this.text = text;
        this.extras = null;
        this.textStyle = null;
    }

    /**
     * Creates the list on first use so that addAction can append to it; unlike hasActions, calling
     * this leaves an empty list behind.
     */
    public List<NotificationAction> getActions() {
        if (this.actions == null) {
            actions = new ArrayList<>();
        }

        return this.actions;
    }

    /**
     * Actions keep insertion order, which sets both their button order and their request codes in
     * NotificationFactory.addActions.
     */
    public void addAction(String name, Map<String, String> extras) {
        NotificationAction action = new NotificationAction(name, extras);
        this.getActions().add(action);
    }

    public String getChannelId() {
        return this.channelId;
    }

    public FontSettings getTextStyle() {
        return this.textStyle;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public Uri getPictureUri() {
        return this.pictureUri;
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public Uri getContentUri() {
        return this.contentUri;
    }

    public BackgroundType getStyle() {
        return this.style;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Does not create the list, so it is false both when no action was ever added and when the
     * list is empty.
     */
    public boolean hasActions() {
        return this.actions != null && !actions.isEmpty();
    }

    public boolean hasTextStyle() {
        return this.textStyle != null;
    }

    public boolean hasPicture() {
        return this.pictureUri != null;
    }

    /**
     * Uses StringUtils.isNotEmpty, while the URI checks below only test for null.
     */
    public boolean hasLocalPath() {
        return StringUtils.isNotEmpty(this.localPath);
    }

    public boolean hasContentUri() {
        return this.contentUri != null;
    }

    public void setTextStyle(FontSettings style) {
        this.textStyle = style;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public void setPictureUri(Uri picture) {
        this.pictureUri = picture;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setStyle(BackgroundType style) {
        this.style = style;
    }
}

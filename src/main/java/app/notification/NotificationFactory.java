/*
 * Builds Android notifications from a NotificationPayload and posts them, while subclasses supply
 * display() to decide what to show. build() creates a NotificationCompat builder on the payload's
 * channel and picks a big-picture, custom-bitmap or big-text style from the payload's style. It
 * then adds the icon, sound, tap intent and action buttons, in that order. The constructor calls
 * initialize(), which registers the message channel on Android O and later before any notification
 * is built. The large icon bitmap is cached per instance, and the text renderer, settings store
 * and localization helper are reached through the application context and singletons.
 */
package app.notification;

import app.config.BuildSettings;
import app.drawer.AppContext;
import app.drawer.SettingsStore;
import app.drawer.TextRenderer;
import app.reader.R;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import app.util.LocalizationHelper;
import app.util.StringUtils;

import app.common.TextFont;
import app.util.UnitUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import app.caption.EffectType;
import app.caption.Alignment;
import app.caption.TextStyle;
import app.caption.SizeUnit;
import app.caption.BackgroundType;

public abstract class NotificationFactory {
    private final Context context;
    private final BuildSettings config;
    /**
     * Filled on the first getLargeIcon call and reused for every later notification built by this
     * instance.
     */
    private Bitmap largeIconCache;

    public NotificationFactory(Context context, BuildSettings config) {
        this.context = context;
        this.config = config;
        // An overridable method runs from the constructor, so a subclass override executes before
        // that subclass's own field initializers have run.
        initialize();
    }

    public abstract void display();
    protected void initialize() {
        createNotificationChannel();
    }

    /**
     * Posts the notification under the given id, and a later call with the same id replaces the
     * one already shown.
     */
    public void show(int id, Notification notification) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        nm.notify(id, notification);
    }

    public Notification build(NotificationPayload payload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getContext(), payload.getChannelId());

        // Priority only decides how intrusive the notification is before Android O; on O and later
        // the channel's importance is used instead.
        int importance = getPriority(payload.getChannelId());
        builder.setPriority(importance);

        // CUSTOM renders title and text into bitmaps and PICTURE shows an image; any other style,
        // including the payload's default DEFAULT, falls back to big text.
        switch ((payload.getStyle())) {
            case PICTURE:
                applyPictureStyle(builder, payload);
                break;
            case CUSTOM:
                applyCustomLayout(builder, payload);
                break;
            default:
                applyBigTextStyle(builder, payload);
                break;
        }

        builder.setAutoCancel(true);
        builder.setColor(getButtonColor());
        // Runs after the style step, so non-picture payloads get the app's default icon as large
        // icon, while picture payloads keep the image that applyPictureStyle set.
        applySmallIcon(builder, payload);
        applySound(builder);
        applyContentIntent(builder, payload);
        addActions(builder, payload);

        return builder.build();
    }

    private int getSmallIconId() {
        int iconId = this.getAppContext().getSmallIconId();
        // A small icon id of 0 means none was configured, so the default icon resource is used.
        if (iconId == 0) iconId = this.getAppContext().getDefaultIconId();

        return iconId;
    }

    private void applyContentIntent(NotificationCompat.Builder builder, NotificationPayload payload) {
        PendingIntent mainIntent;
        // Picture notifications open the image itself in a viewer; all others launch the activity
        // class with the payload's extras, using request code 0.
        if (payload.getStyle() == BackgroundType.PICTURE) {
            mainIntent = buildViewIntent(payload);
        } else {
            mainIntent = buildExtrasIntent(payload.getExtras(), 0);
        }

        builder.setContentIntent(mainIntent);
    }

    private void applySmallIcon(NotificationCompat.Builder builder, NotificationPayload payload) {
        builder.setSmallIcon(getSmallIconId());

        // Skipped for pictures because this call would replace the picture that the style step set
        // as large icon.
        if (payload.getStyle() != BackgroundType.PICTURE) {
            builder.setLargeIcon(getLargeIcon());
        }
    }

    private void applySound(NotificationCompat.Builder builder) {
        // On O and later sound belongs to the notification channel and a builder sound is ignored,
        // so it is only set on older devices.
        if (!supportsChannels()) {
            builder.setSound(getDefaultSoundUri());
        }
    }

    private Bitmap renderTextBitmap(NotificationPayload payload, boolean summary) {
        String fontName = null;
        // The font comes from the payload text style's font-family; when that is absent or empty,
        // the app's default font name is used instead.
        if (payload.hasTextStyle()) fontName = payload.getTextStyle().getString("font-family");
        if (StringUtils.isNullOrEmpty(fontName)) {
            fontName = getSettings().getAppState().getFontSettings().getDefaults().getName();
        }

        TextFont font = getSettingsStore().loadFont(getContext(), getSettings(), fontName);

        // 15 dp goes into the style's outline size and 2 dp into its left margin, both converted
        // to pixels for the current screen density.
        int padding = UnitUtils.dpToPx(getContext(), 15);
        int paddingBottom = UnitUtils.dpToPx(getContext(), 2);
        TextStyle style = new TextStyle();
        style.setOutlineSize(SizeUnit.PIXELS, padding);
        style.setLeftMargin(SizeUnit.PIXELS, paddingBottom);
        style.setColor(Color.BLACK);
        style.setAlignment(Alignment.LEFT);
        style.setEffect(EffectType.NONE);

        style.setHorizontalMargin(0);
        style.setVerticalMargin(SizeUnit.PIXELS, 0);

        style.setWidth(100);
        // Bitmap width is 70% of the screen width, e.g. 1080 px gives 756 px; 265 dp is only a
        // provisional height used during measurement.
        int width = (int)(UnitUtils.getScreenWidth(getContext()) * 0.7);
        int height = UnitUtils.dpToPx(getContext(), 265);

        style.setVideoWidth(width);
        style.setVideoHeight(height);
        // With a null canvas, drawTextBlocks draws nothing and its return value serves as the text
        // height. 3 dp are added below before the real bitmap is allocated and drawn in a second
        // pass with the same style.
        height = drawTextBlocks(null, style, font, payload.getTitle(), payload.getText(), summary);

        height += UnitUtils.dpToPx(getContext(), 3);
        style.setVideoHeight(height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawTextBlocks(canvas, style, font, payload.getTitle(), payload.getText(), summary);

        return bitmap;
    }

    private void applyPictureStyle(NotificationCompat.Builder builder, NotificationPayload payload) {
        Bitmap bitmap = null;
        if (payload.hasPicture()) {
            ContentResolver resolver = getContext().getContentResolver();
            try {
                // Android P and later decode through ImageDecoder; older versions use
                // MediaStore.Images.Media.getBitmap on the same URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(resolver, payload.getPictureUri());
                    bitmap = ImageDecoder.decodeBitmap(source);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(resolver, payload.getPictureUri());
                }
            } catch (IOException e) {
                // On failure the stack trace is printed and bitmap stays null, which is then
                // passed on to the style and the large icon.
                e.printStackTrace();
            }
        } else {
            // Without a picture URI the image is read from the file path; BitmapFactory.decodeFile
            // returns null if it cannot decode the file.
            bitmap = BitmapFactory.decodeFile(payload.getFilePath());
        }

        // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
        // picture is not shown twice.
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
                .setContentTitle(payload.getTitle())
                .setContentText(payload.getText())
                .setLargeIcon(bitmap);
    }

    private void applyCustomLayout(NotificationCompat.Builder builder, NotificationPayload payload) {

        // Both views inflate the same layout and differ only in their bitmap: the collapsed one
        // limits the body to one line (summary true), the expanded one does not.
        RemoteViews collapsedView = new RemoteViews(getContext().getPackageName(), R.layout.notification_custom);
        RemoteViews expandedView = new RemoteViews(getContext().getPackageName(), R.layout.notification_custom);

        Bitmap collapsedBitmap = renderTextBitmap(payload, true);
        collapsedView.setImageViewBitmap(R.id.notification_image, collapsedBitmap);

        Bitmap expandedBitmap = renderTextBitmap(payload, false);
        expandedView.setImageViewBitmap(R.id.notification_image, expandedBitmap);

        builder.setCustomContentView(collapsedView);
        builder.setCustomBigContentView(expandedView);
        // DecoratedCustomViewStyle keeps the system header and action buttons around the custom
        // views.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
    }

    private void applyBigTextStyle(NotificationCompat.Builder builder, NotificationPayload payload) {
        builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(payload.getText())
                        .setBigContentTitle(payload.getTitle()))
                .setContentTitle(payload.getTitle())
                .setContentText(payload.getText());
    }

    protected void addActions(NotificationCompat.Builder builder, NotificationPayload payload) {
        if (payload.hasActions()) {
            // Request codes start at 100 and rise by one per action, e.g. three actions get 100,
            // 101 and 102, so none shares the content intent's code 0 or another action's code.
            // Extras alone do not make PendingIntents distinct, and with FLAG_UPDATE_CURRENT a
            // shared code would overwrite one set of extras with another.
            int id = 100;
            for (NotificationAction action : payload.getActions()) {
                PendingIntent ip = buildExtrasIntent(action.getExtras(), id);

                builder.addAction(this.getDefaultIconId(), action.getName(), ip);
                id++;
            }
        }
    }

    private PendingIntent buildExtrasIntent(Map<String, String> extras, int reqId) {
        // Null extras are allowed and give a plain launch intent for the activity class.
        Intent mainIntent = new Intent(this.getContext(), this.getActivityClass());

        if (extras != null) {
            for (Map.Entry<String, String> val : extras.entrySet()) {
                mainIntent.putExtra(val.getKey(), val.getValue());
            }
        }

        // addNextIntentWithParentStack places the activity's declared parent activities beneath
        // it, so Back from the launched screen returns through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addNextIntentWithParentStack(mainIntent);

        return stackBuilder.getPendingIntent(reqId, this.getPendingIntentFlags());
    }

    // Opens the payload's content URI, picture URI or (via the FileProvider) its local file in a viewer
    private PendingIntent buildViewIntent(NotificationPayload payload) {
        Uri uri;
        // The URI is chosen in this order: content URI, then picture URI, then a FileProvider URI
        // for the local path, or for the file path when the local path is empty.
        if (payload.hasContentUri()) {
            uri = payload.getContentUri();
        } else if (payload.hasPicture()) {
            uri = payload.getPictureUri();
        } else {
            // This authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws.
            String authority = getContext().getApplicationContext().getPackageName() + ".file.provider";
            String root = payload.hasLocalPath() ? payload.getLocalPath() : payload.getFilePath();
            File file = new File(root);
            uri = FileProvider.getUriForFile(getContext(), authority, file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Grants the receiving viewer read access to the URI, which content and FileProvider URIs
        // need.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_ONE_SHOT lets the intent be sent only once; FLAG_IMMUTABLE is added from Android M,
        // where it exists.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(getContext(), 0, intent, flags);
    }

    /**
     * Mutates the shared style: the title is drawn bold on one line at vertical margin 0, and the
     * body is drawn at a vertical margin equal to the title's returned height. Returns the summed
     * heights, e.g. 40 px for the title plus 120 px for the body gives 160.
     */
    private int drawTextBlocks(Canvas canvas, TextStyle style, TextFont font, String title, String body, boolean truncate) {
        style.setBold(true);
        style.setLineCount(1);
        style.setVerticalMargin(SizeUnit.PIXELS, 0);
        int pos = getTextRenderer().renderBlock(canvas, style, font, title, "");

        style.setBold(false);
        style.setLineCount(truncate ? 1 : 0);
        style.setVerticalMargin(SizeUnit.PIXELS, pos);
        pos += getTextRenderer().renderBlock(canvas, style, font, body, "");

        return pos;
    }

    /**
     * Renders any drawable into an ARGB_8888 bitmap of its intrinsic size, and null gives null.
     * The drawable must report a positive intrinsic width and height, or createBitmap throws.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) return null;

        // Before Lollipop the drawable is wrapped and mutated through DrawableCompat, so drawing
        // it here does not change a shared drawable state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable)
                    .mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole bitmap, or the drawable draws into its previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    protected boolean supportsChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return true;
    }

    /**
     * True when the application context reports a main class.
     */
    protected boolean hasActivityClass() {
        return getMainClass() != null;
    }

    /**
     * Creates the single channel-message channel with high importance, using a localized name that
     * also serves as its description. Creating a channel id that already exists does not change
     * that channel's importance.
     */
    protected void createNotificationChannel() {
        if (supportsChannels()) {
            NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                String channelId = "channel-message";
                String name = getLocalizedString("Notification_Channel_Name_Messages", "Messages");
                int priority = getChannelImportance(channelId);
                NotificationChannel channel = new NotificationChannel(channelId, name, priority);
                channel.setDescription(name);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    protected AlarmManager getAlarmManager() {
        return ((AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE));
    }

    private int getButtonColor() {
        // Reads the dialog button colour string from the app settings, and Color.DKGRAY is passed
        // to parseColor as the default.
        String cv = getSettings().getAppState().getStringValue("ui.dialog.button", "color");
        return UnitUtils.parseColor(cv, Color.DKGRAY);
    }

    private TextRenderer getTextRenderer() {
        return getAppContext().getTextRenderer();
    }

    private Bitmap getLargeIcon() {
        if (largeIconCache == null) {
            Drawable drawable = ContextCompat.getDrawable(this.context, this.getDefaultIconId());

            // A BitmapDrawable's own bitmap is used directly; any other drawable, such as a
            // vector, is drawn into a new bitmap.
            if (drawable instanceof BitmapDrawable) {
                largeIconCache = ((BitmapDrawable) drawable).getBitmap();
            } else {
                largeIconCache = NotificationFactory.toBitmap(drawable);
            }
        }

        return largeIconCache;
    }

    protected Uri getDefaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    protected Class<?> getMainClass() {
        return getAppContext().getMainClass();
    }

    private Class<?> getActivityClass() {
        return getAppContext().getActivityClass();
    }

    protected SettingsStore getSettingsStore() {
        return SettingsStore.INSTANCE;
    }

    protected BuildSettings getSettings() {
        return config;
    }

    /**
     * The Application object must be an AppContext, otherwise this cast throws ClassCastException.
     */
    protected AppContext getAppContext() {
        return (AppContext)getContext().getApplicationContext();
    }

    /**
     * Lookup order: the translation for the default locale's language, then lookupFallback, then
     * the given fallback when the result is null, empty or just the key. For example, with no
     * translation and lookupFallback returning the key itself, "Messages" is returned.
     */
    protected String getLocalizedString(String key, String fallback) {
        String langCode = Locale.getDefault().getLanguage();
        LocalizationHelper localizer = LocalizationHelper.INSTANCE;
        String value = localizer.hasTranslation(key, langCode) ? localizer.translate(key, langCode) : "";

        if (StringUtils.isNullOrEmpty(value)) {
            value = lookupFallback(key);
        }

        if (StringUtils.isNullOrEmpty(value) || value.equals(key)) {
            value = fallback;
        }

        return value;
    }

    protected String lookupFallback(String key) {
        return LocalizationHelper.INSTANCE.fallbackFor(key);
    }

    private int getDefaultIconId() {
        return this.getAppContext().getDefaultIconId();
    }

    protected Context getContext() {
        return context;
    }

    protected int getChannelImportance(String channelId) {
        // 0 is returned when there are no channels; createNotificationChannel only calls this when
        // channels are supported.
        if (!supportsChannels()) {
            return 0;
        }

        return NotificationManager.IMPORTANCE_HIGH;
    }

    protected int getPriority(String channelId) {
        // The priority controls importance on pre-O devices, where there are no channels.
        return NotificationCompat.PRIORITY_HIGH;
    }

    protected int getPendingIntentFlags() {
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with the new ones.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flag;
    }
}

/*
 * Builds ACTION_SEND intents and opens the system chooser for plain text, for a file at a content
 * URI, or for text first written to a cache file. Each intent gets the optional mail address and
 * subject added the same way. Because the file paths grant read permission, the chosen app can
 * open the URI.
 */
package app.share;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.config.BuildSettings;
import app.util.StringUtils;

/**
 * Shares text or a file through the apps the user picks.
 */
public class ShareHelper {
    private final FragmentActivity activity;
    private final BuildSettings settings;
    /**
     * Both start as "", which addMailExtras skips, so no mail extras are sent until the setters
     * are given text.
     */
    private String email = "";
    private String subject = "";

    public ShareHelper(FragmentActivity activity, BuildSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    /**
     * The address and subject offered to mail apps.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Adds each extra only when it has text, so mail apps never get an empty recipient or subject.
     */
    private void addMailExtras(Intent intent) {
        if (StringUtils.hasText(email)) {
            // The mail extra is a String array, so the single address is wrapped in one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        }
        if (StringUtils.hasText(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
    }

    public void shareText(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        addMailExtras(intent);
        // A chooser is created each time, so the user picks an app every time, and the title heads
        // that list.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shares the picture at the address with the message.
     */
    public void shareFile(String title, Uri uri, String message) {
        // Used for pictures, so it fixes the type to "image/jpeg".
        shareFile(title, uri, message, "image/jpeg");
    }

    /**
     * Shares the file of the type (such as "audio/*") at the address with the message.
     */
    public void shareFile(String title, Uri uri, String message, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Without this flag the receiving app could not open the content URI in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        addMailExtras(intent);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Writes the content to a file of that name in the cache folder and shares the file.
     */
    public void shareFile(String title, String content, String fileName) {
        // The name is used as given inside the cache folder, and FileOutputStream truncates any
        // file already there. Sharing the same name twice replaces the earlier content.
        File file = new File(activity.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // When writing fails, the error is raised as unchecked and nothing is shared.
            throw new IllegalStateException("Cannot write " + file, e);
        }
        // FileProvider.getUriForFile needs an authority that matches a provider declared by the
        // app and a file under one of its paths; otherwise it throws. The authority is derived
        // from the package name.
        Uri uri = FileProvider.getUriForFile(activity, settings.getFileProviderName(activity.getPackageName()), file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the file is attached. Unlike the other overloads, no EXTRA_TEXT is set.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        addMailExtras(intent);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}

/*
 * Works out the folders for the app's files and reads the network state. The instance methods
 * build paths under one storage root, mark folders as hidden from media scans, make content URIs
 * through a FileProvider and copy picked pictures in. The static methods check the active network
 * and the internet permission for any context.
 */
package app.drawer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.caption.MediaSource;
import app.caption.SourceType;
import app.util.FileUtils;

/**
 * Where the app keeps its files on the device: its own storage, shared storage when there is
 * any, else the internal one. Also the state of the network.
 */
public class Permissions {
    private final Context context;

    public Permissions(Context context) {
        this.context = context;
    }

    private String getRoot() {
        // getExternalFilesDir gives null when shared storage is not available, so the internal
        // files folder is used instead. Each call checks again.
        File root = context.getExternalFilesDir(null);
        return ((root != null) ? root : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * The folder of that name in the app's storage.
     */
    public String getFileFor(String folder) {
        return FileUtils.joinPath(getRoot(), folder);
    }

    /**
     * The folder the files of a media source are in: a folder source names its own, downloaded
     * files go to a folder named after the source.
     */
    public String getPathFor(MediaSource source) {
        // Example: a source that is not a folder, with id s1, maps to the root followed by
        // media/s1. A folder source returns its own path unchanged.
        return (source.getType() == SourceType.FOLDER) ? source.getPath() : getFileFor(FileUtils.joinPath("media", source.getId()));
    }

    /**
     * The folder in the app's storage that audio files, as the one of that name, are kept in.
     */
    public String getAudioFolder(String fileName) {
        return getFileFor("audio");
    }

    /**
     * Marks the folder so that the device's media apps do not list its files.
     */
    public void prepareDirectory(String folder) {
        // The folder is made first so the marker file has a place to go. createNewFile leaves an
        // existing .nomedia file as it is.
        try {
            FileUtils.ensureFolder(folder);
            new File(folder, ".nomedia").createNewFile();
        } catch (IOException e) {
            // A failure is only logged; the caller gets no sign that the folder was not marked.
            Log.e("AB-Files", "Cannot mark folder " + folder + ": " + e.getMessage());
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system has no connectivity service or no active network; both checks below
        // then give false.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        // Needs an active network that is connected and of Wi-Fi type, so a connected mobile
        // network gives false.
        return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when the device has a network connection.
     */
    public static boolean hasInternet(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return (network != null) && network.isConnected();
    }

    /**
     * True when the app may fetch files from the network (the internet permission is granted).
     */
    public static boolean isGranted(Context context) {
        // INTERNET is a normal permission, granted at install when the manifest lists it, so this
        // follows the manifest.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 10 on, pictures are saved to the media store rather than to files.
     */
    public boolean usesMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The address other apps open the file by.
     */
    public Uri getUriForFile(File file) {
        // The authority comes from the library for this package name and must match the provider
        // the app declares. FileProvider rejects files outside its configured paths with an
        // exception.
        String authority = ((AppContext) context.getApplicationContext()).getBibleReader().getFileProviderName(context.getPackageName());
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * The name of the file, without its folders.
     */
    public String getDisplayName(String path) {
        return new File(path).getName();
    }

    /**
     * Copies the picture the reader picked into the app's "images" folder; its path there, null
     * when it cannot be read.
     */
    public String copyImage(Uri uri) {
        String folder = getFileFor("images");
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // IMG 01(2).jpg is stored as IMG_01_2_.jpg. Pictures whose cleaned names match overwrite
        // each other.
        File file = new File(folder, uri.getLastPathSegment().replaceAll("[^\\w.-]", "_"));
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // The folder is made only after the source stream has opened, so a URI that cannot be
            // read leaves no new folder behind.
            FileUtils.ensureFolder(folder);
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e("AB-Files", "Cannot copy image " + uri + ": " + e.getMessage());
            return null;
        }
    }
}

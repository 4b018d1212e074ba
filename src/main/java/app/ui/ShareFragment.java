/*
 * Shows one button that builds a share text from the app name plus optional link lines, chosen by
 * feature flags in the app state. It then shares that text alone or, with share-apk-file, together
 * with a copy of the installed package file. The copy is written to a folder provided by
 * Permissions and shared through a URI from it.
 */
package app.ui;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.caption.BookOptions;
import app.drawer.PermissionChecker;
import app.drawer.Permissions;
import app.share.ShareHelper;
import app.util.FileUtils;

/**
 * The share-app screen: shares the app's name and the links the app definition offers through the
 * apps that send text, with share-apk-file the app's package file too.
 */
public class ShareFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button share = new Button(inflater.getContext());
        share.setText(localize("Menu_Share_App"));
        share.setOnClickListener(v -> updateShare());
        return share;
    }

    /**
     * Offers the share again, as after the permission it needed was granted: the app's name, its
     * store page (share-app-link, the address the app's rating link opens) and its download address
     * (share-download-app-link). With share-apk-file the installed package file goes with them,
     * named as BuildSettings names the app's package; where writing the copy needs the storage
     * permission (before Android 10) it is asked for first, and its grant (request 203) comes back
     * here.
     */
    public void updateShare() {
        // The feature flags and the download link text both come from the app state's settings
        // map.
        BookOptions features = getBuildSettings().getAppState().getSettingsMap();
        StringBuilder text = new StringBuilder(getBuildSettings().getAppName());
        if (features.isEnabled("share-app-link")) {
            text.append("\nhttp://play.google.com/store/apps/details?id=").append(getBuildSettings().getBaseName());
        }
        if (features.isEnabled("share-download-app-link")) {
            text.append('\n').append(features.getString("share-download-app-link-url"));
        }
        ShareHelper helper = new ShareHelper(requireActivity(), getBuildSettings());
        // Without share-apk-file, only the text is shared and nothing is copied.
        if (!features.isEnabled("share-apk-file")) {
            helper.shareText(localize("Share_Via"), text.toString());
            return;
        }
        PermissionChecker permissions = new PermissionChecker(requireActivity());
        // Returns right after the request, so no copy is made and nothing is shared until this
        // method is called again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !permissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 203);
            return;
        }
        Permissions files = new Permissions(requireContext());
        File apk = new File(files.getFileFor("apk"), getBuildSettings().getFileName());
        // Creates the target folder first so the output stream can open the file.
        FileUtils.ensureFolder(apk.getParent());
        // The installed package is read from sourceDir and copied as a whole; both streams are
        // closed when the try block ends.
        try (InputStream input = new FileInputStream(requireContext().getApplicationInfo().sourceDir);
             OutputStream output = new FileOutputStream(apk)) {
            FileUtils.copy(input, output);
        } catch (IOException e) {
            // A failed copy shows the exception message and shares nothing.
            showError(e.getMessage());
            return;
        }
        // Sent with the Android package MIME type, with the built text going along with the file.
        helper.shareFile(localize("Share_Via"), files.getUriForFile(apk), text.toString(), "application/vnd.android.package-archive");
    }
}

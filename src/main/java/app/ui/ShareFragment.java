package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.caption.BookOptions;
import app.share.ShareHelper;

/**
 * The share-app screen: shares the app's name and the links the app definition offers through the
 * apps that send text.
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
     * (share-download-app-link).
     */
    public void updateShare() {
        BookOptions features = getBuildSettings().getAppState().getSettingsMap();
        StringBuilder text = new StringBuilder(getBuildSettings().getAppName());
        if (features.isEnabled("share-app-link")) {
            text.append("\nhttp://play.google.com/store/apps/details?id=").append(getBuildSettings().getBaseName());
        }
        if (features.isEnabled("share-download-app-link")) {
            text.append('\n').append(features.getString("share-download-app-link-url"));
        }
        new ShareHelper(requireActivity(), getBuildSettings()).shareText(localize("Share_Via"), text.toString());
    }
}

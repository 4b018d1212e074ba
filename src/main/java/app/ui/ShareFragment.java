package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.share.ShareHelper;

/**
 * The share-app screen: shares the app's name and its store link through the apps that send text.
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
     * Offers the share again, as after the permission it needed was granted.
     */
    public void updateShare() {
        new ShareHelper(requireActivity(), getBuildSettings()).shareText(localize("Share_Via"), getBuildSettings().getAppName()
                + "\nhttps://play.google.com/store/apps/details?id=" + requireActivity().getPackageName());
    }
}

/*
 * Base for screens that show a ReaderView: the view is built with a link callback, padded, and
 * then filled by the subclass's loadContent once it is attached to the fragment. Subclasses
 * override the padding, content and link hooks, and get helpers for preferences, network checks,
 * form decoding and starting other apps.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.device.NetworkChecker;
import app.views.ReaderView;

/**
 * A screen showing a web page built by the app; links pressed in the page come to handleLink.
 */
public abstract class UserBaseFragment extends BaseFragment {
    private ReaderView readerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readerView = ReaderView.create(getActivity(), this::handleLink);
        Rect padding = getContentPadding();
        float dp = getResources().getDisplayMetrics().density;
        // The padding is given in dp, scaled by the screen density and truncated to whole pixels:
        // 16 dp at density 2.0 gives 32.
        readerView.setPadding((int) (padding.left * dp), (int) (padding.top * dp), (int) (padding.right * dp), (int) (padding.bottom * dp));
        return readerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists, so loadContent can reach it through getReaderView.
        loadContent();
    }

    /**
     * The space around the page, in dp.
     */
    protected Rect getContentPadding() {
        return new Rect();
    }

    /**
     * Builds the page and loads it into the view.
     */
    protected void loadContent() {
    }

    protected void handleLink(String url) {
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    protected NetworkChecker getNetworkChecker() {
        return new NetworkChecker();
    }

    /**
     * A value of a submitted form: '+' and %-escapes give the characters typed.
     */
    protected String decodeUrl(String text) {
        try {
            // For example "a+b%21" gives "a b!". If UTF-8 were not supported, the text would come
            // back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    protected void openExternalLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void openPhoneLink(String url) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }
}

/*
 * Dialog that shows one access code as an HTML page in the reader view, and shares the code as
 * text when the page follows a link whose normalized form starts with SHARE. The code travels
 * through the fragment arguments: newInstance stores it, onCreate copies it into a field, and both
 * loadContent and the share action read that field.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;

import app.access.AccessPageBuilder;
import app.share.ShareHelper;
import app.util.StringUtils;
import app.util.UnitUtils;

public class AccessCodeFragment extends DialogBaseFragment {

    private String accessCode;

    //----- Private Methods -----

    private void shareAccessCode() {
        ShareHelper helper = new ShareHelper(getActivity(), getBuildSettings());
        // Callers such as the user form pass the code with its spaces stripped, so formatting for
        // the shared text happens here, at share time.
        String code = "Code: " + StringUtils.formatCode(this.accessCode, 2);
        helper.shareText(localize("Share_Via"), code);
    }

    //----- Construction -----

    public static AccessCodeFragment newInstance(String accessCode) {
        AccessCodeFragment fragment = new AccessCodeFragment();

        Bundle args = new Bundle();
        // Android keeps fragment arguments when it recreates the fragment, so the code survives a
        // configuration change such as rotation.
        args.putString("access-code", accessCode);
        fragment.setArguments(args);

        return fragment;
    }

    //----- Overridden Methods -----

    @Override
    protected void loadContent() {
        AccessPageBuilder builder = new AccessPageBuilder(getBuildSettings());
        String html = builder.buildShowCodePage(this.accessCode);

        getReaderView().clear();
        getReaderView().loadHtml(html);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        // loadContent and shareAccessCode both rely on this field, so it must be read here before
        // either runs.
        this.accessCode = args.getString("access-code");
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(true);
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getDialogHeight() {
        Activity activity = getActivity();
        // Multiplying before dividing keeps integer precision: a 1920-pixel-high screen gives 1920
        // * 50 / 100 = 960.
        return UnitUtils.getScreenHeight(activity) * 50 / 100;
    }

    @Override
    protected int getDialogWidth() {
        Activity activity = getActivity();
        // The width is 90% of the screen, truncated toward zero, so a 1080-pixel-wide screen gives
        // 972.
        return (int) ((double) UnitUtils.getScreenWidth(activity) * 0.9);
    }

    @Override
    protected void handleLink(String originalUrl) {
        String command = StringUtils.normalize(originalUrl);
        if (command.startsWith("SHARE")) {
            shareAccessCode();
        }
    }
}

/*
 * Shows an access-code entry page in the dialog's reader view and turns that page's links into
 * calls on a ShareCallback. The page is built from the callback's share id, so setCallback must
 * run before loadContent. A code= link is validated by the callback; a SHARE link sends the share
 * id through the share helper, and any other link goes to the base class.
 */
package app.ui;

import app.share.ShareHelper;
import app.access.AccessPageBuilder;
import app.caption.ProjectConfig;
import app.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessCodeDialog extends DialogBaseFragment {
    /**
     * Supplied by the host: validates codes, receives the accepted code or the dismissal, and
     * provides the id shown and shared.
     */
    public interface ShareCallback {
        void onDismissed();
        boolean isValidCode(String accessCode);
        void onCodeAccepted(String accessCode);
        String getShareId();
    }

    public static AccessCodeDialog newInstance(int topOffset) {
        AccessCodeDialog fragment = new AccessCodeDialog();
        DialogBaseFragment.initDialog(fragment, topOffset);
        return fragment;
    }

    private ProjectConfig getAccessCodeStrings()
    {
        return getLibrary().getAppState().getProjectConfig();
    }

    private ShareCallback callback;
    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean allowsShare()
    {
        return false;
    }

    @Override
    protected boolean allowsCodeEntry()
    {
        return false;
    }

    @Override
    protected void loadContent() {

        AccessPageBuilder pageBuilder = new AccessPageBuilder(getLibrary());
        // Dereferences callback here, so a dialog shown without setCallback fails on load.
        String html = pageBuilder.buildInputAccessPage(callback.getShareId());
        getReaderView().setScrollbarFadingEnabled(false);
        getReaderView().configure();
        getReaderView().loadHtml(html);
    }

    @Override
    protected void handleLink(String url) {
        String normalizedUrl = StringUtils.normalize(url);
        if (normalizedUrl.contains("code=")) {
            // \w+ takes the run of letters, digits and underscores after "code=", so
            // "code=AB12&x=1" yields "AB12".
            Pattern pattern = Pattern.compile("code=(\\w+)");
            Matcher matcher = pattern.matcher(normalizedUrl);
            if (matcher.find()) {
                String code = matcher.group(1);
                if (callback.isValidCode(code)) {
                    // Dismisses before notifying, so the host acts on the code with the dialog
                    // already closed.
                    dismiss();
                    callback.onCodeAccepted(code);
                }
                else
                {
                    // A wrong code keeps the dialog open behind a message; only closing that
                    // message dismisses the dialog and reports a dismissal.
                    showMessage("", getAccessCodeStrings().getFeatures().getDefaultText("Access_Code_Incorrect"), new DialogListener() {
                        @Override
                        public void onClosed() {

                            dismiss();
                            AccessCodeDialog.this.callback.onDismissed();
                        }
                    });
                }
            }
        }
        else
        if (normalizedUrl.equals("SHARE"))
        {
            shareCode();
        }
        else
        {
            super.handleLink(url);
        }
    }

    private void shareCode()
    {
        String shareId = callback.getShareId();
        String shareHeading = "ID: " + shareId;
        ShareHelper shareHelper = new ShareHelper(getActivity(), getLibrary());
        shareHelper.shareText(localize("Share_Via"), shareHeading);
    }

    /**
     * Cancelling counts as a dismissal, the same as closing the incorrect-code message.
     */
    @Override
    protected void onCancel()
    {
        dismiss();
        callback.onDismissed();
    }
}

/*
 * Makes the app's title bar views and holds one notification helper, made on first request on the
 * app's library. It also removes a URL from the app's download set when that download ends.
 */
package app.reader;

import android.content.Context;

import app.auth.AuthClient;
import app.common.TitleBarView;

/**
 * Makes the reader's views and helpers that belong to the app: the HTML title bar and the
 * notification helper; it is told when a download has finished.
 */
public class ViewFactory {
    private final ReaderApp app;
    private NotificationHelper notificationHelper;

    public ViewFactory(ReaderApp app) {
        this.app = app;
    }

    public TitleBarView createTitleBarView(Context context, int backgroundColor) {
        TitleBarView view = new TitleBarView(context);
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    public NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            // Made once and reused, so every later call returns the same helper.
            notificationHelper = new NotificationHelper(app, app.getBibleReader());
        }
        return notificationHelper;
    }

    /**
     * The download of the URL is no longer under way, so it can be asked for again.
     */
    public void onDownloadComplete(String url) {
        app.clearDownloading(url);
    }

    /**
     * Whether the app has the account service of the sign-in service.
     */
    public boolean hasAccounts() {
        // A new client is made on each call.
        return new AuthClient().isAvailable();
    }
}

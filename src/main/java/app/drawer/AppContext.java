package app.drawer;

import android.app.Application;
import android.provider.Settings;

import app.ads.InterstitialAd;
import app.bible.BibleReader;

/**
 * The application object: what the screens share while the app runs.
 */
public abstract class AppContext extends Application {
    private AdminSession adminSession;
    private final Analytics analytics = new Analytics();
    private final DatabaseClient database = new DatabaseClient();
    private final InterstitialAd interstitialAd = new InterstitialAd();

    /**
     * The library: the app definition with its collections and books.
     */
    public abstract BibleReader getBibleReader();

    /**
     * The admin of this device, named by the device's id, with the users added here.
     */
    public AdminSession getAdminSession() {
        if (adminSession == null) {
            adminSession = new AdminSession(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return adminSession;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public DatabaseClient getDatabase() {
        return database;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}

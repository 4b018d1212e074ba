/*
 * The application subclass that owns the objects the screens share. Analytics, the database client
 * and the interstitial ad are made with the application; the admin session and device state are
 * made on first request. Subclasses supply the library, its initialized flag and the text
 * renderer. getSettings reads through the library, so it needs getBibleReader to work. The class
 * also tracks whether a screen is in front and holds one permission request code that waits for
 * the next resume.
 */
package app.drawer;

import android.app.Application;
import android.provider.Settings;

import app.ads.InterstitialAd;
import app.bible.BibleReader;
import app.config.AppConfig;

/**
 * The application object: what the screens share while the app runs.
 */
public abstract class AppContext extends Application {
    private AdminSession adminSession;
    private final Analytics analytics = new Analytics();
    private final DatabaseClient database = new DatabaseClient();
    private final InterstitialAd interstitialAd = new InterstitialAd();
    private DeviceState deviceState;
    /**
     * Whether a screen of the app is in front.
     */
    private boolean active;
    /**
     * -1 means no request is waiting; any code of 0 or more counts as pending.
     */
    private int pendingRequest = -1;

    /**
     * The library: the app definition with its collections and books.
     */
    public abstract BibleReader getBibleReader();

    /**
     * The admin of this device, named by the device's id, with the users added here.
     */
    public AdminSession getAdminSession() {
        if (adminSession == null) {
            // Made on the first call, with the device's Android id as the admin id and the app's
            // internal files folder. The session's constructor reads the stored user files from
            // that folder right away.
            adminSession = new AdminSession(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), getFilesDir());
        }
        return adminSession;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public DatabaseClient getDatabase() {
        return database;
    }

    /**
     * Whether the library has been read.
     */
    public abstract boolean isInitialized();

    /**
     * The app definition's settings.
     */
    public AppConfig getSettings() {
        return getBibleReader().getAppState();
    }

    public DeviceState getDeviceState() {
        if (deviceState == null) {
            // Made on the first call and then kept, so every caller shares one DeviceState bound
            // to this application.
            deviceState = new DeviceState(this);
        }
        return deviceState;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    /**
     * A screen of the app leaves the front; resume brings one back.
     */
    public void pause() {
        active = false;
    }

    public void resume() {
        active = true;
    }

    /**
     * A permission request answered before the app was initialized, handled on the next resume.
     */
    public boolean hasPendingRequest() {
        return pendingRequest >= 0;
    }

    public int getPendingRequest() {
        return pendingRequest;
    }

    public void setPendingRequest(int requestCode) {
        // Only one code is kept, so a later request overwrites an earlier one that has not been
        // handled yet.
        pendingRequest = requestCode;
    }

    public void clearPendingRequest() {
        pendingRequest = -1;
    }

    /**
     * The class of the app's activity of this name, or null when the app has none.
     */
    public Class<?> findClassByName(String name) {
        try {
            // The name is looked up inside the app's package. For package P, the name MainActivity
            // resolves to P.MainActivity.
            return Class.forName(getPackageName() + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Class<?> getMainClass() {
        // Null when the package has no class named MainActivity.
        return findClassByName("MainActivity");
    }

    /**
     * The activity that notifications open.
     */
    public Class<?> getActivityClass() {
        // Returns the same class as getMainClass, so it can be null too.
        return getMainClass();
    }

    /**
     * The app's notification icon, the drawable "ic_notification"; 0 when the app has none.
     */
    public int getSmallIconId() {
        // Resources.getIdentifier looks the drawable up by name at run time and gives 0 when there
        // is none.
        return getResources().getIdentifier("ic_notification", "drawable", getPackageName());
    }

    /**
     * The app's icon, named in the manifest.
     */
    public int getDefaultIconId() {
        return getApplicationInfo().icon;
    }

    /**
     * Draws the app's texts into pictures.
     */
    public abstract TextRenderer getTextRenderer();
}

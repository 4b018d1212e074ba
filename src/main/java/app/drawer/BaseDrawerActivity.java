/*
 * A base activity for the reader's screens. It hosts the navigation drawer and action bar, a
 * fragment container whose view id subclasses supply, and the access gate that runs at startup.
 * The session (BuildSettings) supplies the AppConfig, and most helpers return null or do nothing
 * until it is set. checkAccessAndProceed picks a path by the project's lock mode: it grants access
 * at once, or it shows the calculator, register or access-code screen, and leaving those screens
 * runs resetFragments and then onTransactionReset. Screens opened through showFragment go on the
 * back stack under names "tr-N" counted by backStackCounter, and PIN entry records its name so
 * onPinAccepted can pop back to it.
 */
package app.drawer;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

import app.account.AccountFragment;
import app.account.ChangePasswordFragment;
import app.account.ChangeProfileFragment;
import app.account.LoginFragment;
import app.account.PasswordFragment;
import app.account.SignInFragment;
import app.account.SignUpFragment;
import app.ads.InterstitialAd;
import app.caption.Cue;
import app.caption.DialogButton;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.caption.TextDirection;
import app.caption.ThemeItem;
import app.caption.Translation;
import app.caption.TrialPolicy;
import app.ui.AccessCodeDialog;
import app.ui.CalculatorFragment;
import app.ui.FragmentIdHolder;
import app.ui.MessageData;
import app.ui.MessageDialog;
import app.ui.DialogListener;
import app.ui.PinEntryFragment;
import app.reader.fragments.PlaybackSpeedFragment;
import app.ui.SettingsListDialog;
import app.ui.ShareFragment;
import app.ui.TimeSettingsDialog;
import app.ui.UserFormFragment;
import app.ui.UsersShareFragment;
import app.lang.LanguageConfig;
import app.menu.MenuItemConfig;
import app.menu.MenuActions;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.common.SettingChangeListener;
import app.deeplink.DeepLinkStore;
import app.reader.ReaderApp;
import app.reader.ViewFactory;
import app.settings.AppSettings;
import app.reader.R;
import app.settings.SettingItem;
import app.util.LocalizationHelper;
import app.util.StringUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.MessageCallback;
import app.ui.NavigationListener;
import app.ui.ProgressDialog;
import app.ui.ResultCallback;
import app.util.TextEncoder;
import app.util.UnitUtils;

/**
 * Implements the listener interfaces of the navigation, menu, PIN, calculator and account
 * fragments, so those fragments call back into this activity without knowing the subclass.
 */
public abstract class BaseDrawerActivity extends AppCompatActivity implements NavigationListener,
        MenuActions.MenuActionCallback, PinEntryFragment.PinListener, CalculatorFragment.SettingsListener,
        AccountFragment.AccountListener {

    /**
     * Set only by setupDrawer and null before it, so every drawer helper below checks for null
     * before touching it.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Created in setupDrawer. It draws the home icon, and updateHomeIcon and hideDrawerIndicator
     * change it later.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Starts true and is written by showActionBar and hideActionBar. hideActionBar writes false
     * even when there is no action bar.
     */
    private boolean actionBarShown = true;
    /**
     * Counts the transactions showFragment put on the back stack; the latest one is named "tr-"
     * plus this value. unregisterForBackStack lowers it, but never below 0.
     */
    private int backStackCounter = 0;
    /**
     * Id of the screen in the container: 4 share, 5 calculator, 22 add user, 24 register. It is 0
     * when the screen is unknown, and isStandardScreen reads it.
     */
    private int fragmentId = 0;
    /**
     * Null until onCreate finds the app already initialized or StepTask finishes loading.
     * getAppConfig returns null while it is null.
     */
    private BuildSettings session = null;
    /**
     * Written by verifyLicense and cleared by resetStartupState.
     */
    private boolean accessGranted = false;
    /**
     * Lets ensureContentView call setContentView only once, however many gate screens are shown.
     */
    private boolean contentViewSet = false;
    /**
     * Keeps checkTrialPeriod to one run for each instance of the activity; refreshStateOnCreate
     * reads it.
     */
    private boolean trialChecked = false;
    /**
     * The last callback passed to checkAccessAndProceed. Request code 200 runs the check again
     * with it, so the caller still gets its result after a permission round trip.
     */
    private ResultCallback pendingCallback;

    /**
     * Created by resetFragments through createProgressDialog, and dismissed when a gate screen
     * shows, when StepTask finishes or when onStartupComplete runs.
     */
    private ProgressDialog progressDialog;
    private final DeepLinkStore deepLinkStore = new DeepLinkStore();
    /**
     * Built on first use by viewFactory().
     */
    private ViewFactory viewFactory;

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Also true when no drawer is set up, because isDrawerOpen returns false then.
     */
    protected boolean isDrawerClosed() {
        return !isDrawerOpen();
    }

    protected boolean hasDrawer() {
        return drawerLayout != null;
    }

    /**
     * False without a drawer. Otherwise true only while the start drawer is in LOCK_MODE_UNLOCKED,
     * so locked-closed, locked-open and undefined modes all give false.
     */
    protected boolean isDrawerUnlocked() {
        return drawerLayout != null
                && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    protected void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Subclasses return the view id that holds their screens. Every fragment add, replace and
     * lookup in this class uses this id, and the base value is 0.
     */
    protected int getFragmentContainerId() {
        return 0;
    }

    /**
     * True only when a config exists, its lock mode is CODE_REQUIRED, and one of this device's ids
     * is listed in the project settings. hasAllowedDevice does that lookup and also exports the
     * matching theme value. Add user, the users list and the PIN gate all depend on this.
     */
    protected boolean isCodeRequired() {
        ProjectConfig project;
        LockMode lockMode;
        boolean result;
        AppConfig config = getAppConfig();
        result = false;
        if (config != null) {
            project = config.getProjectConfig();
            lockMode = project.getAccessMode();
            if (lockMode == LockMode.CODE_REQUIRED) {
                result = hasAllowedDevice(project);
            }
        }
        return result;
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected boolean isActionBarShowing() {
        boolean result;
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        result = actionBar != null
                && actionBar.isShowing();
        return result;
    }

    /**
     * Returns false only when the WebView workaround check runs and fails. With no session, no
     * config, Grandroid already loaded, or no workaround needed, the result stays true, although
     * accessGranted may be false in the last case.
     */
    protected boolean verifyLicense() {
        boolean result;
        AppConfig appConfig;
        SettingsStore fontProvider;
        result = true;
        if (session != null) {
            appConfig = getAppConfig();
            if (appConfig != null
                    && !(accessGranted = appConfig.isGrandroidLoaded())) {
                if (needsWebViewWorkaround()) {
                    fontProvider = getFontProvider();
                    // The font provider's check decides both the result and accessGranted. When it
                    // fails, checkWebViewLoadFailure may show a message.
                    result = accessGranted = fontProvider.check(this, session);

                    if (!accessGranted) {
                        checkWebViewLoadFailure();
                    }
                }
            }
        }
        return result;
    }

    /**
     * On API 21 and above the result is always false. Below that, the device capabilities of the
     * page links decide, unless the brand and the manufacturer are both "chromium", which also
     * forces false.
     */
    private boolean needsWebViewWorkaround() {
        boolean result;
        AppConfig appConfig;
        String manufacturer;
        String brand;
        result = false;
        appConfig = getAppConfig();
        if (appConfig != null) {
            result = appConfig.getPageLinks().getDeviceCapabilities()
                    .supportsApi(Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= 21) {
                result = false;
            }

            brand = Build.BRAND;
            // A null or empty brand becomes "" so the equals calls below cannot throw.
            if (!StringUtils.isNotEmpty(brand)) {
                brand = "";
            }
            manufacturer = Build.MANUFACTURER;
            if (!StringUtils.isNotEmpty(manufacturer)) {
                manufacturer = "";
            }

            if (brand.equals("chromium")
                    && manufacturer.equals("chromium")) {
                result = false;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private void checkWebViewLoadFailure() {
        int sdk = Build.VERSION.SDK_INT;
        // The ABI comes from the newer SUPPORTED_ABIS array on API 21+ and from CPU_ABI before it.
        // Only the first, preferred ABI is examined.
        String abi = sdk >= 21 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        // The load failure message is only shown on API 17 and 18, chosen by CPU type
        if (sdk == 17 || sdk == 18) {
            showMessage("", localizeString(abi.contains("x86")
                    ? "Grandroid_Load_Fail_42_43_Intel"
                    : "Grandroid_Load_Fail_42_43_Other"));
        }
    }

    public boolean hasMessageDialog() {
        return getMessageFragment() != null;
    }

    protected void setCurrentFragmentId(int id) {
        fragmentId = id;
    }

    /**
     * Looks the dialog up by the tag "Fragment-Message", the same tag showMessageFragment shows it
     * under. The cast expects that only a MessageDialog ever carries that tag.
     */
    protected MessageDialog getMessageFragment() {
        MessageDialog result;
        Fragment fragment;
        FragmentManager manager;
        result = null;
        manager = getSupportFragmentManager();
        fragment = manager.findFragmentByTag("Fragment-Message");
        if (fragment != null) {
            result = (MessageDialog) fragment;
        }
        return result;
    }

    /**
     * False while one of the two gate screens is shown: the calculator (5) or the register form
     * (24).
     */
    protected boolean isStandardScreen() {
        return getCurrentFragmentId() != 5
                && getCurrentFragmentId() != 24;
    }

    /**
     * Called from onResume for a request stored before initialization, and from
     * onRequestPermissionsResult when a permission is granted. Any code other than 200 or 203 is
     * ignored.
     */
    protected void handleRequestResult(final int requestCode) {
        Fragment fragment;
        switch (requestCode) {
            case 200:
                // Runs the access gate again with the callback stored by the earlier call. If that
                // call never happened, the callback is null and no result is reported.
                checkAccessAndProceed(pendingCallback);
                break;
            case 203:
                fragment = getSupportFragmentManager()
                        .findFragmentByTag("Fragment-Share");
                if (fragment != null) {
                    ShareFragment sf = (ShareFragment) fragment;
                    // Only the share screen that is already shown is refreshed; nothing is created
                    // when it is absent.
                    sf.updateShare();
                }
                break;
        }
    }

    /**
     * Only a FragmentIdHolder with a nonzero id changes the current id, so other fragments leave
     * the previous id in place.
     */
    protected void syncFragmentState(final Fragment fragment) {
        int fragmentId;
        if (fragment instanceof FragmentIdHolder) {
            fragmentId = ((FragmentIdHolder) fragment).getFragmentId();

            if (fragmentId != 0) {
                // This is standard or known fragment,
                // set the current fragment id.
                setCurrentFragmentId(fragmentId);
            }
        }
    }

    protected void setSession(final BuildSettings session) {
        this.session = session;
    }

    protected BuildSettings getSession() {
        return session;
    }

    /**
     * The app's ad service: checkTrialPeriod shows its interstitial when the trial is over.
     */
    protected InterstitialAd getAdController() {
        return getAppContext().getInterstitialAd();
    }

    /**
     * The SettingsStore singleton. Both verifyLicense's check and loadTypeface go through it.
     */
    protected SettingsStore getFontProvider() {
        return SettingsStore.INSTANCE;
    }

    /**
     * A fixed 60 dp, converted to pixels for this screen's density by UnitUtils.dpToPx.
     */
    public int getBottomBarHeight() {
        return dpToPixels(60);
    }

    /**
     * 56 dp converted to pixels. getActionBarHeight reads the real bar and the theme, not this
     * value.
     */
    protected int getDefaultActionBarHeight() {
        return dpToPixels(56);
    }

    protected NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Adds one item per image set in the config, in config order. Item ids and sort orders both
     * start at 1000, so the third set gets id and order 1002, and menu handlers can map the id
     * back to its index. Titles use the current language tag.
     */
    protected void populateMenu(final Menu menu, final int groupId) {
        AppConfig config;
        Bitmap bitmap;
        Cue cue;
        MenuItem item;
        int index, size;

        config = getAppConfig();
        if (config != null) {
            index = 0;

            for (MenuItemConfig setting : config.getImageSets()) {
                item = menu.add(groupId, index + 1000, index + 1000,
                        setting.getTitle(getLanguage().getTag()));

                if (setting.hasIcon()) {
                    // Icons are asked for at 24 dp square. When no scaled image of that size
                    // exists, the default image of the set is loaded from the assets instead.
                    size = dpToPixels(24);

                    cue = setting.getImages().getScaled(size, size);
                    if (cue == null) {
                        cue = setting.getImages().getDefault();
                    }

                    bitmap = UnitUtils.loadBitmap(getAssets(),
                            cue.getValue());
                    item.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
                index++;
            }
        }
    }

    /**
     * Records the shown state only when the bar exists and was hidden, so calling it on a visible
     * bar changes nothing.
     */
    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null
                && !actionBar.isShowing()) {
            actionBar.show();
            setActionBarShown(true);
        }
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setActionBarShown(false);
    }

    public boolean isActionBarShown() {
        return actionBarShown;
    }

    protected void setActionBarShown(final boolean actionBarShown) {
        this.actionBarShown = actionBarShown;
    }

    /**
     * Needs getContentView to return the inflated layout that holds both ids; the base version
     * returns null. Registering the toggle as a drawer listener makes its icon follow the drawer
     * as it slides.
     */
    protected void setupDrawer(final int drawerLayoutId,
                               final int navigationViewId) {
        drawerLayout = getContentView().findViewById(drawerLayoutId);
        navigationView = getContentView().findViewById(navigationViewId);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            // The overrides only call the toggle's own handling and add nothing to it.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // The white menu icon is set here. updateHomeIcon later swaps it for a forward arrow when
        // the layout is right to left.
        Drawable drawable = getDrawable(R.drawable.ic_menu_white_24dp,
                Color.WHITE);
        drawerToggle.setHomeAsUpIndicator(drawable);
        drawerLayout.addDrawerListener(drawerToggle);

    }

    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Locks the drawer closed. The gate screens use this so neither a swipe nor the toggle can
     * open the drawer while they are shown.
     */
    protected void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected boolean isAccessGranted() {
        return accessGranted;
    }

    protected void onStartupComplete() {
        // The start's work is done: the progress dialog a gate's reset showed (resetFragments) goes.
        dismissProgressDialog();
    }

    /**
     * Casts the application object, so the app's Application class must be an AppContext or this
     * throws ClassCastException.
     */
    protected AppContext getAppContext() {
        return (AppContext) getApplicationContext();
    }

    /**
     * The access gate. It stores the callback, then either asks for device access first or decides
     * by lock mode. When a decision is made, the callback receives it once. Paths that show a
     * screen report false, and that screen then drives what happens next.
     */
    protected void checkAccessAndProceed(final ResultCallback callback) {
        AppConfig config;
        DeviceState deviceState;
        PermissionChecker accessGuard;
        boolean result;
        LockMode lockMode;
        String message;
        ProjectConfig project;
        MessageCallback done;

        config = getAppConfig();

        // Stored before the config test, so even a call made while the config is null replaces the
        // earlier callback.
        pendingCallback = callback;

        if (config != null) {
            project = config.getProjectConfig();
            lockMode = project.getAccessMode();
            deviceState = getDeviceState();
            accessGuard = newAccessGuard();

            // When the project needs an access code and the device state can be checked but the
            // guard does not allow it yet, only the explanation is shown. The callback is not
            // called on this path; request code 200 later runs the gate again with the stored
            // callback.
            if (project.requiresAccessCode()
                    && deviceState.isCheckable()
                    && !deviceState.isAllowed(accessGuard)) {

                // Explain why access is needed, then register the guard
                done = new MessageCallback() {
                    @Override
                    public void onDone() {
                        // Pressing OK registers a fresh guard on the device state. The static
                        // accessors let this anonymous class reach the activity's private methods.
                        getDeviceStateOf(BaseDrawerActivity.this)
                                .registerGuard(newAccessGuardOf(BaseDrawerActivity.this));
                    }
                };

                message = project.getFeatures().getDefaultText("Access_Explain_Permission");

                showMessageWithCallback(getSession().getAppName(), message, done, false);
            } else {
                // Starts false, so the calculator path and any unhandled mode report false to the
                // callback.
                result = false;
                switch (lockMode) {
                    case ANY_DEVICE:
                        result = true;
                        break;

                    case RESTRICTED_DEVICES:
                        // Access is granted only if one of the device's ids is listed in the
                        // project settings. Otherwise the denial dialog closes the activity when
                        // dismissed.
                        result = hasAllowedDevice(project);
                        if (!result) {
                            showAccessDenied();
                        }
                        break;

                    case CODE_REQUIRED:
                        // isCodeRequired here means a listed device. Such a device is granted
                        // without a code; only other devices go on to the saved code or the input
                        // dialog.
                        result = isCodeRequired();
                        if (!result) {
                            // Access requires code
                            if (!deviceState.hasDeviceId()) {
                                // Without any device id no code can be computed, so the error
                                // dialog ends the activity.
                                showErrorDialog("Device ID not found");
                            } else {
                                // A saved code is checked against every device id. For example, a
                                // saved "12 34" passes when any id computes to "1234".
                                if (isAccessCodeValid(getSavedAccessCode())) {
                                    // Access code is already saved and valid
                                    result = true;
                                } else {
                                    // Show the input dialog
                                    showAccessCodeInput();
                                }
                            }
                        }
                        break;

                    case REGISTER:
                        // Granted when the default preferences hold a non-empty
                        // "registered-user-id". Otherwise the register form is shown and false is
                        // reported.
                        if (isAlreadyRegistered()) {
                            // User is already registered
                            result = true;
                        } else {
                            // User needs to first register (supply info)
                            showRegisterFragment();
                        }
                        break;

                    case CALCULATOR:
                        // Always reports false. The calculator leads on only when its display text
                        // equals the project's calculator code (see onDisplayText).
                        showCalculatorFragment();
                        break;

                    default:
                        break;
                }
                // A null callback is allowed; the gate still shows its screens.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }
    }

    /**
     * Static so that anonymous listeners and posted runnables can reach the private
     * resetFragments.
     */
    static void refreshMainScreen(final BaseDrawerActivity activity) {
        activity.resetFragments();
    }

    /**
     * Shows the calculator gate. The content view is ensured first, because the gate can run
     * before the subclass has set its layout, and an older calculator is removed in the same
     * transaction so two never stack up.
     */
    private void showCalculatorFragment() {
        CalculatorFragment fragment;
        FragmentManager manager;
        FragmentTransaction trans;
        Fragment sibling;

        ensureContentView();
        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();

        sibling = manager.findFragmentByTag("Fragment-Calculator");
        if (sibling != null) {
            trans.remove(sibling);
        }
        dismissProgressDialog();
        fragment = CalculatorFragment.newInstance();
        fragment.setListener(BaseDrawerActivity.this);
        trans.add(getFragmentContainerId(), fragment, "Fragment-Calculator");

        // Commits allowing state loss because the gate can run after the activity state was saved,
        // where a plain commit would throw IllegalStateException.
        trans.commitAllowingStateLoss();
        // The calculator's id 5 makes isStandardScreen false until the screen is reset.
        setCurrentFragmentId(5);
        onPostAccessCheck();

        lockDrawer();
    }

    /**
     * Shows the access-code dialog, replacing any older copy in the same transaction. The dialog
     * is given the status bar height, and showing it commits the transaction.
     */
    private void showAccessCodeInput() {
        FragmentManager manager;
        FragmentTransaction trans;
        Fragment sibling;
        AccessCodeDialog dialog;

        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();
        sibling = manager.findFragmentByTag("Fragment-Users-Input-Access-Code");
        if (sibling != null) {
            trans.remove(sibling);
        }
        dialog = AccessCodeDialog.newInstance(getStatusBarHeight());
        dialog.setCallback(new AccessCodeDialog.ShareCallback() {
            @Override
            public String getShareId() {
                // The code to share is tied to the first device id, or "" when the device has
                // none.
                List<String> deviceIds = getDeviceStateOf(BaseDrawerActivity.this).getDeviceIds();
                return deviceIds != null && !deviceIds.isEmpty() ? deviceIds.get(0) : "";
            }

            @Override
            public void onCodeAccepted(final String code) {
                // An accepted code is saved first, so the next gate run finds it valid, and then
                // onTransactionReset lets the subclass carry on.
                saveAccessCodeOf(BaseDrawerActivity.this, code);
                onTransactionReset();
            }

            @Override
            public boolean isValidCode(final String code) {
                return isAccessCodeValidOf(BaseDrawerActivity.this, code);
            }

            @Override
            public void onDismissed() {
                // Dismissing the dialog without a code ends the activity.
                finish();
            }
        });
        dialog.show(trans, "Fragment-Users-Input-Access-Code");
    }

    /**
     * Valid when the code, with all spaces removed, equals the code computed for any of the
     * device's ids. The loop stops at the first match. An empty code, or a device without ids, is
     * never valid.
     */
    private boolean isAccessCodeValid(final String code) {
        boolean valid;
        DeviceState deviceState;
        String validCode;
        valid = false;
        deviceState = getDeviceState();
        if (StringUtils.isNotEmpty(code)
                && deviceState.hasDeviceId()) {

            for (String id : deviceState.getDeviceIds()) {
                validCode = computeAccessCode(id);
                valid = code.replace(" ", "")
                        .equals(validCode);

                if (valid) {
                    // A valid code found
                    break;
                }
            }
        }
        return valid;
    }

    private DeviceState getDeviceState() {
        return getAppContext().getDeviceState();
    }

    /**
     * Static accessors such as this one and the three below give anonymous classes access to
     * private instance methods.
     */
    static DeviceState getDeviceStateOf(final BaseDrawerActivity activity) {
        return activity.getDeviceState();
    }

    private PermissionChecker newAccessGuard() {
        return new PermissionChecker(this);
    }

    static PermissionChecker newAccessGuardOf(final BaseDrawerActivity activity) {
        return activity.newAccessGuard();
    }

    static boolean isAccessCodeValidOf(final BaseDrawerActivity activity,
                                       final String code) {
        return activity.isAccessCodeValid(code);
    }

    static void saveAccessCodeOf(final BaseDrawerActivity activity,
                                 final String code) {
        activity.saveAccessCode(code);
    }

    /**
     * Text comes from the project's "Access_Permission_Denied" translation in the current
     * language, with a built-in fallback message. The dialog closes the activity when dismissed.
     */
    private void showAccessDenied() {
        Translation translation;
        translation = getProjectConfig().getFeatures().getTexts("Access_Permission_Denied");
        String message = translation != null ?
                translation.getTextOrDefault(getLanguage().getTag()) : "Error: message missing for access denied";

        // replaceAll treats the first argument as a regular expression; the placeholder holds no
        // special characters, so it matches literally.
        message = message.replaceAll("%device-id%",
                getDisplayedDeviceId());

        showErrorDialog(message);
    }

    /**
     * Uses only the first device id, shortened with StringUtils.lastChars to 2 characters. Without
     * ids the result is "", so the placeholder disappears.
     */
    private String getDisplayedDeviceId() {
        List<String> deviceIds;
        String deviceId = "";

        DeviceState appState = getDeviceState();
        deviceIds = appState.getDeviceIds();
        if (deviceIds != null
                && !deviceIds.isEmpty()) {
            deviceId = deviceIds.get(0);
            deviceId = StringUtils.lastChars(deviceId, 2);
        }
        return deviceId;
    }

    /**
     * The message has an OK button, and pressing it finishes the activity. The app name from the
     * session is the title, so the session must be set.
     */
    private void showErrorDialog(final String message) {
        MessageCallback callback = new MessageCallback() {
            @Override
            public void onDone() {
                finish();
            }
        };

        showMessageWithCallback(getSession().getAppName(), message, callback, false);
    }

    /**
     * Shows the register form (id 24) in place of any older copy. Both skipping and dismissing the
     * form reset the gate screens, and while it is shown the action bar is hidden and the drawer
     * is locked.
     */
    private void showRegisterFragment() {
        ensureContentView();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment sibling = manager.findFragmentByTag("Fragment-Users-Register");

        if (sibling != null) {
            trans.remove(sibling);
        }

        dismissProgressDialog();
        UserFormFragment userFragment = UserFormFragment.newInstance(24);
        userFragment.setListener(new UserFormFragment.UserFormListener() {
            @Override
            public void onSkip() {
                refreshMainScreen(BaseDrawerActivity.this);
            }

            @Override
            public String translate(final String deviceId) {
                // The register form gets no code from a device id here, unlike the add-user form,
                // whose translate computes the access code.
                return null;
            }

            @Override
            public void onDismiss() {
                refreshMainScreen(BaseDrawerActivity.this);
            }
        });
        trans.add(getFragmentContainerId(), userFragment, "Fragment-Users-Register");

        trans.commitAllowingStateLoss();
        setCurrentFragmentId(24);
        onPostAccessCheck();

        hideActionBar();
        lockDrawer();
    }

    /**
     * Reads "registered-user-id" from the default preferences; this class reads the key but never
     * writes it.
     */
    private boolean isAlreadyRegistered() {
        boolean result;
        String userId;
        SharedPreferences prefs;
        prefs = getPreferences();
        userId = prefs.getString("registered-user-id", "");
        result = StringUtils.isNotEmpty(userId);
        if (result) {
            Log.i("Register", "User already registered");
        }
        return result;
    }

    /**
     * The device id is trimmed first, so ids that differ only by surrounding spaces give the same
     * code. The "access-code-algorithm" preference picks "A" or "BB" by exact match; any other
     * value uses the default algorithm, which builds on BB.
     */
    protected String computeAccessCode(final String deviceId) {
        String id, code;
        ProjectConfig project;

        id = deviceId.trim();

        project = getProjectConfig();
        // A project without a security key gets a built-in one before encoding. This changes the
        // project config itself, so later calls use the same key.
        if (!project.hasSecurity()) {
            project.setSecurity("A2Cx4FG6");
        }
        final String algorithm = project.getPreferences().getString("access-code-algorithm");
        if (algorithm.equals("A")) {
            code = encodeAlgorithmA(id, project);
        } else if (algorithm.equals("BB")) {
            code = encodeAlgorithmBB(id, project);
        } else {
            // Default method
            code = encodeAlgorithmDefault(id, project);
        }
        return code;
    }

    /**
     * The id is encoded with the project key. The last digit of each code point is taken from the
     * last character back to the first, then hashed and cut to the access code length.
     */
    private String encodeAlgorithmA(final String deviceId,
                                    final ProjectConfig project) {
        int i;
        int digit, codePoint;
        String lockCode, code, encoded;
        StringBuilder builder = new StringBuilder();

        codePoint = 0;
        lockCode = project.getSecurity();
        TextEncoder encoder = new TextEncoder(lockCode);
        encoded = encoder.encode(deviceId);

        // When the loop ends, codePoint holds the first character's code point. For example, an
        // encoded "AB" gives digits 6 then 5, so "65", and codePoint ends at 65. An empty encoding
        // leaves it at 0.
        for (i = encoded.length() - 1; i >= 0; i--) {
            codePoint = encoded.codePointAt(i);
            builder.append(codePoint % 10);
        }
        code = builder.toString();
        code = StringUtils.computeHash(code, project.getAccessCodeLength());
        // The hash must be at least as long as the access code length, or substring throws; every
        // character kept must be a decimal digit, or parseInt below throws NumberFormatException.
        code = code.substring(0, project.getAccessCodeLength());

        builder.setLength(0);
        for (i = 0; i < code.length(); i++) {
            digit = Integer.parseInt(code.substring(i, i + 1));
            // Each digit is shifted by the first character's code point. With codePoint 65, digit
            // 7 becomes (7 + 65) % 10 = 2.
            digit = (digit + codePoint) % 10;

            builder.append(Integer.toString(digit));
        }
        return builder.toString();
    }

    /**
     * Starts from the BB code's checksum and adds 12347 times the sum of the id's hex digit
     * values, then writes the number in the form StringUtils.toBase gives, cut to the access code
     * length. For id "1f" the sum is 1 + 15 = 16, giving checksum + 197552.
     */
    private String encodeAlgorithmDefault(final String deviceId,
                                          final ProjectConfig project) {
        String code;
        int java, dev, hash;

        code = encodeAlgorithmBB(deviceId, project);
        java = StringUtils.checksum(code);

        hash = 0;
        for (int i = 0; i < deviceId.length(); i++) {
            // Each character is parsed as one hex digit, so an id holding any character outside
            // 0-9, a-f or A-F throws NumberFormatException.
            hash += Integer.parseInt(deviceId.substring(i, i + 1), 16);
        }

        dev = 12347;

        hash = java + dev * hash;
        code = StringUtils.toBase(hash, project.getAccessCodeLength());
        if (code.length() > project.getAccessCodeLength()) {
            code = code.substring(0, project.getAccessCodeLength());
        }
        return code;
    }

    /**
     * For codes longer than 4 digits, the A code is reordered and each digit is shifted by the
     * product of the first two reordered digits plus its position. Codes of 4 digits or fewer are
     * returned as A made them.
     */
    private String encodeAlgorithmBB(final String deviceId,
                                     final ProjectConfig project) {
        StringBuilder builder;
        String encoded, mixed;
        int factor, digit;

        encoded = encodeAlgorithmA(deviceId, project);
        builder = new StringBuilder();

        if (project.getAccessCodeLength() > 4) {
            // The order is: last, third from last, the slice from index 2 to length-3, index 1,
            // second from last, index 0. The length is kept, so "123456" becomes "643251".
            builder.append(encoded.charAt(encoded.length() - 1));
            builder.append(encoded.charAt(encoded.length() - 3));
            builder.append(encoded.substring(2, encoded.length() - 3));
            builder.append(encoded.charAt(1));
            builder.append(encoded.charAt(encoded.length() - 2));
            builder.append(encoded.charAt(0));

            mixed = builder.toString();
            // For "643251" the factor is 6 × 4 = 24. Digit i becomes (digit + 24 + i) % 10, so 6 →
            // 0 and 4 → 9, and the whole code becomes "099993".
            factor = Integer.parseInt(mixed.substring(0, 1));
            factor *= Integer.parseInt(mixed.substring(1, 2));

            builder.setLength(0);
            for (int i = 0; i < mixed.length(); i++) {
                digit = Integer.parseInt(mixed.substring(i, i + 1));
                digit = (digit + factor + i) % 10;

                builder.append(Integer.toString(digit));
            }
        } else {
            builder.append(encoded);
        }
        return builder.toString();
    }

    /**
     * Hook run right after a gate screen (calculator or register form) is committed and its id is
     * set.
     */
    protected void onPostAccessCheck() {
    }

    /**
     * Called on the main thread once StepTask has loaded the app's data into the session.
     */
    protected void onInitialized() {
    }

    /**
     * Hooks for the text appearance and display settings; subclasses show the change.
     */
    protected void onColorThemeChanged() {
    }

    protected void onFontSizeChanged(final int size) {
    }

    protected void onLineHeightChanged(final int lineHeight) {
    }

    protected void onDisplaySettingsChanged() {
    }

    /**
     * The text appearance popup's sliders: the hooks show the new size or height.
     */
    public void changeFontSize(final int size) {
        onFontSizeChanged(size);
    }

    public void changeLineHeight(final int lineHeight) {
        onLineHeightChanged(lineHeight);
    }

    /**
     * The text appearance popup's theme buttons: the theme chosen becomes the app's theme.
     */
    public void changeColorTheme(final String theme) {
        // The theme is stored on the config before the hook runs, so subclasses read the new theme
        // when they redraw. The session must be set, because getAppConfig is used without a null
        // check.
        getAppConfig().setColorTheme(theme);
        onColorThemeChanged();
    }

    /**
     * Subclasses lay their toolbar title out again.
     */
    protected void resetTitleLayout() {
    }

    /**
     * A toolbar or popup button was pressed; subclasses handle the commands of their screens.
     */
    public void onToolbarCommand(final int command) {
    }

    /**
     * Loads the app's data away from the main thread; back on it, the library becomes the session
     * and onInitialized is called.
     */
    protected class StepTask extends AsyncTask<Void, Void, Void> {
        public StepTask() {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Called only to make the app context load its data here, off the main thread. The
            // returned value is fetched again on the main thread below.
            getAppContext().getBibleReader();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The session is set before onInitialized runs, so the hook and everything it calls
            // see a non-null config.
            setSession(getAppContext().getBibleReader());
            dismissProgressDialog();
            onInitialized();
        }
    }

    /**
     * Hook run after an accepted access code and after resetFragments, so subclasses build their
     * main screen once the gate is passed.
     */
    protected void onTransactionReset() {
    }

    /**
     * Unlike syncFragmentState, this always overwrites the current id, and sets 0 when the
     * container is empty or its fragment carries no id.
     */
    protected int syncFragmentId() {
        int id;
        FragmentManager manager;
        Fragment fragment;
        id = 0;
        manager = getSupportFragmentManager();
        fragment = manager.findFragmentById(getFragmentContainerId());
        if (fragment != null
                && fragment instanceof FragmentIdHolder) {
            id = ((FragmentIdHolder) fragment).getFragmentId();
        }
        setCurrentFragmentId(id);
        return id;
    }

    protected int getCurrentFragmentId() {
        return this.fragmentId;
    }

    /**
     * Null when the session or config is missing, so callers that read getTag need the session
     * set.
     */
    protected LanguageConfig getLanguage() {
        AppConfig config;
        config = getAppConfig();
        return config != null ? config.getCurrentLanguage()
                : null;
    }

    /**
     * FROM_TEXT layouts use this value; subclasses may return the text's own direction.
     */
    protected int getDefaultLayoutDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }

    protected boolean isRightToLeft() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Starts at left to right, and below API 17 it stays there. The chosen direction is written to
     * the state preferences under "layout-direction" on every call while a config exists, older
     * APIs included. An interface language marked right to left gives RTL.
     */
    protected int getLayoutDirection() {
        int direction;
        TextDirection layoutDirection;
        LanguageConfig language;
        AppConfig config;
        direction = View.LAYOUT_DIRECTION_LTR;
        config = getAppConfig();
        if (config != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = config.getLayoutDirection();
                if (layoutDirection != null) {
                    switch (layoutDirection) {
                        case RIGHT_TO_LEFT:
                            direction = View.LAYOUT_DIRECTION_RTL;
                            break;

                        case FROM_TEXT:
                            direction = getDefaultLayoutDirection();
                            break;

                        case FROM_INTERFACE_LANGUAGE:
                            language = config.getCurrentLanguage();
                            if (language != null
                                    && language.getDirection()
                                    .isRightToLeft()) {
                                direction = View.LAYOUT_DIRECTION_RTL;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            config.getStatePrefs().putInt("layout-direction", direction);
        }
        return direction;
    }

    /**
     * Null while no session is set. Callers that need the config must either check for null or run
     * only after onCreate or StepTask set the session.
     */
    protected AppConfig getAppConfig() {
        AppConfig result;
        result = null;
        if (session != null) {
            result = session.getAppState();
        }
        return result;
    }

    /**
     * No null check: call it only while a session is set.
     */
    protected ProjectConfig getProjectConfig() {
        return getAppConfig().getProjectConfig();
    }

    protected String localizeString(final String text) {
        return LocalizationHelper.INSTANCE.translate(text);
    }

    /**
     * The name is a style source key such as "ui.drawer.item.text". The font provider resolves it
     * against the session and may return null when no font is set.
     */
    protected Typeface loadTypeface(final String name) {
        Typeface typeface;
        SettingsStore fontProvider;
        BuildSettings appSession;
        fontProvider = getFontProvider();
        appSession = getSession();
        typeface = fontProvider.loadFont(appSession,
                name,
                this);
        return typeface;
    }

    /**
     * With no typeface and no positive size, the title is set again unchanged. Otherwise one span
     * over the whole title carries the typeface, which may be null, and the size.
     */
    private void applyFontToMenuItem(final MenuItem item,
                                     final Typeface typeface,
                                     final float fontSize) {
        SpannableString s;
        if (typeface == null
                && !(fontSize > 0)) {
            item.setTitle(item.getTitle());
        } else {
            s = new SpannableString(item.getTitle());
            s.setSpan(new CustomTypefaceSpan(typeface, this,
                    fontSize), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
        }
    }

    /**
     * The key goes through the localizer first. With a typeface, a null title becomes "", and the
     * condensed title keeps the plain text without the span. Without a typeface, the plain title
     * is set as is.
     */
    protected void setMenuItemTitle(final MenuItem item,
                                    final String key,
                                    final Typeface typeface) {
        String title;
        SpannableString spanString;
        if (item != null) {
            title = localizeString(key);
            if (typeface != null) {
                if (title != null) {
                    spanString = new SpannableString(title);
                    spanString.setSpan(new CustomTypefaceSpan(typeface),
                            0, spanString.length(), 0);
                    item.setTitle(spanString);
                    item.setTitleCondensed(title);
                    return;
                }
                title = "";
            }
            item.setTitle(title);
        }
    }

    protected int dpToPixels(final int units) {
        return UnitUtils.dpToPx(this, units);
    }

    /**
     * Opens the Facebook page, or its URL when that fails.
     */
    private void openFacebookPage(final MenuItemConfig config) {
        String url, id;
        url = config.getUrl(getLanguage().getTag());
        id = config.getFacebookId(getLanguage().getTag());
        // Try to open the page in Facebook
        if (!StringUtils.isNotEmpty(id)
                || !openUrl("fb://page/" + id)) {
            openUrl(url);
        }
    }

    /**
     * The share screen does not carry its own id, so id 4 is set after showFragment has run.
     */
    protected void showShareFragment() {
        showFragment(new ShareFragment(), "Fragment-Share");
        setCurrentFragmentId(4);
        onFragmentChanged();
    }

    /**
     * The store's own scheme is tried first with the app's base name as the package id. If no
     * activity handles it, the web listing is opened instead.
     */
    private void openStoreListing() {
        Uri location;
        Intent intent;
        // Check whether Google Play store is installed or not:
        location = Uri.parse("market://details?id="
                + getSession().getBaseName());
        intent = new Intent(Intent.ACTION_VIEW, location);
        // These flags open the listing as a separate document and keep it out of this task's
        // history.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id="
                            + getSession().getBaseName()
            ));
            startActivity(intent);
        }
    }

    private boolean openUrl(final String ref) {
        return openUriWithAction(ref, Intent.ACTION_VIEW);
    }

    /**
     * True only when startActivity found a handler. A missing handler returns false, which callers
     * use to fall back to another link.
     */
    private boolean openUriWithAction(final String ref, final String action) {
        Uri url;
        Intent intent;
        boolean result;
        result = false;
        try {
            intent = new Intent(action);
            url = Uri.parse(ref);
            intent.setData(url);
            startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            // No activity available
        }
        return result;
    }

    protected void showSignInFragment() {
        showFragment(SignInFragment.newInstance(), "Fragment-Account-Sign-In");
        onFragmentChanged();
    }

    protected void showSignUpFragment() {
        showFragment(SignUpFragment.newInstance(), "Fragment-Account-Sign-Up");
        onFragmentChanged();
    }

    @Override
    public void onSignUp() {
        showSignUpFragment();
    }

    @Override
    public void onSignIn() {
        showSignInFragment();
    }

    @Override
    public void onChangePassword() {
        showChangePasswordFragment();
    }

    protected void showChangePasswordFragment() {
        showFragment(ChangePasswordFragment.newInstance(), "Fragment-Account-Change-Password");
        onFragmentChanged();
    }

    @Override
    public void onChangeProfile() {
        showFragment(ChangeProfileFragment.newInstance(), "Fragment-Account-Change-Profile");
        onFragmentChanged();
    }

    protected void onFragmentChanged() {

    }

    @Override
    public void onEnterPasswordFor(String phone, String emailId) {
        // PasswordFragment mode 1 carries the phone and email id; mode 2 below has neither.
        showFragment(PasswordFragment.newInstance(1,
                phone, emailId), "Fragment-Account-Enter-Password");
        onFragmentChanged();
    }

    @Override
    public void onEnterPassword() {
        showFragment(PasswordFragment.newInstance(2, null, null),
                "Fragment-Account-Enter-Password");
        onFragmentChanged();
    }

    /**
     * Id 1 opens the add-user form and 2 the user list; any other id is ignored. onPinAccepted
     * also calls this with 1.
     */
    @Override
    public void onNavigationItem(int id) {
        switch (id) {
            case 1:
                // Add user
                showAddUserFragment();
                break;

            case 2:
                // List existing users
                showUsersList();
                break;
        }
    }

    /**
     * Only listed devices under CODE_REQUIRED can add users. The form (id 22) computes an access
     * code for the device id typed into it; skip and dismiss do nothing here.
     */
    private void showAddUserFragment() {
        UserFormFragment userForm;
        if (isCodeRequired()) {
            userForm = UserFormFragment.newInstance(22);
            userForm.setListener(new UserFormFragment.UserFormListener() {
                @Override
                public void onSkip() {

                }

                @Override
                public String translate(final String deviceId) {
                    return computeAccessCode(deviceId);
                }

                @Override
                public void onDismiss() {

                }
            });
            showFragment(userForm, "Fragment-Users-Add");
            setCurrentFragmentId(22);
            onFragmentChanged();
        }
    }

    /**
     * Shares the user list shown on the users screen.
     */
    protected void shareUserList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Users-List");
        if (fragment instanceof UsersShareFragment) {
            ((UsersShareFragment) fragment).shareUsersCsv();
        }
    }

    /**
     * Shown only under the same condition as adding a user; the list's content is loaded by
     * notifyFragmentVisible when the screen is resumed.
     */
    protected void showUsersList() {
        if (isCodeRequired()) {
            showFragment(UsersShareFragment.newInstance(), "Fragment-Users-List");
            onFragmentChanged();
        }
    }

    /**
     * The width of one button of the action bar.
     */
    protected int actionButtonWidth() {
        return getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_button_min_width_material);
    }

    /**
     * The screen's size class: Configuration.SCREENLAYOUT_SIZE_SMALL to _XLARGE.
     */
    protected int screenLayoutSize() {
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    protected DownloadManager downloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The bar reports 0 before its first layout; the theme's actionBarSize then gives the height.
     * The support action bar must exist, or this throws NullPointerException.
     */
    public int getActionBarHeight() {
        int height;
        TypedValue typedValue;
        DisplayMetrics metrics;
        height = getSupportActionBar().getHeight();
        if (height == 0) {
            typedValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                metrics = getResources().getDisplayMetrics();
                height = TypedValue.complexToDimensionPixelSize(
                        typedValue.data,
                        metrics
                );
            }
        }
        return height;

    }

    /**
     * Checks the trial only while the config's trial policy is enabled. The first check stores
     * today's date, and later checks compare that stored date with today through the policy.
     */
    @SuppressLint("SimpleDateFormat")
    protected void checkTrialPeriod() {
        TrialPolicy colorSettings;
        AppConfig config;
        boolean showMessage;

        config = getAppConfig();
        colorSettings = config != null ? config.getColorSettings()
                : null;
        if (colorSettings != null
                && colorSettings.isEnabled()) {
            // The trial is enabled, check its validity...
            Calendar launchDate, checkDate;
            String startDate;
            SharedPreferences preferences;
            SharedPreferences.Editor editor;
            preferences = getPreferences();

            String pattern = "yyyy-MM-dd";
            boolean exhausted;
            SimpleDateFormat format = new SimpleDateFormat(pattern);

            launchDate = Calendar.getInstance();
            // Calendar.HOUR is the hour within the half day; the minutes, seconds and AM/PM field
            // are left as they are.
            launchDate.set(Calendar.HOUR, 0);

            startDate = preferences.getString("start-date", "");

            if (StringUtils.isNotEmpty(startDate)) {
                try {
                    // A stored date that does not parse is logged, and the launch date stays
                    // today, so the trial counts as just started.
                    launchDate.setTime(format.parse(startDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                editor = preferences.edit();
                // Stored as "yyyy-MM-dd" in the default preferences. Later runs parse it back with
                // the same pattern.
                editor.putString("start-date", format.format(launchDate.getTime()));
                editor.apply();
            }

            // Check if trial period has exhausted or not.
            checkDate = Calendar.getInstance();
            checkDate.set(Calendar.HOUR, 0);
            exhausted = colorSettings.isExpired(launchDate, checkDate);

            if (exhausted) {
                // Trial is expired
                getAdController().showInterstitial();

                // The exit callback reads the policy again when OK is pressed and finishes the
                // activity only if the trial is blocking.
                final MessageCallback exitCallback = new MessageCallback() {
                    @Override
                    public void onDone() {
                        TrialPolicy trialPolicy;
                        AppConfig config;

                        config = getConfigOf(BaseDrawerActivity.this);
                        trialPolicy = config.getColorSettings();
                        if (trialPolicy.isBlocking()) {
                            // Exit from the application
                            finish();
                        }
                    }
                };

                // The expiry message is shown once per config, marked by setExpiryShown. After
                // that, an expired blocking trial finishes the activity at once, with no message.
                showMessage = !config.isExpiryShown();
                if (showMessage) {
                    config.setExpiryShown(true);
                    showMessageWithCallback("", colorSettings.getMessage(),
                            exitCallback, false);
                } else {
                    // Message is already shown,
                    // just verify if the policy is to exit from the application.
                    if (colorSettings.isBlocking()) {
                        // Exit from the application
                        finish();
                    }
                }
            }
        }
    }

    static AppConfig getConfigOf(final BaseDrawerActivity activity) {
        return activity.getAppConfig();
    }

    /**
     * Switches the window to full screen.
     */
    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    public void enableFullscreen() {
        // Below API 16 the window is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Window window;
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Brings the activity back to normal UI mode.
     */
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public void exitFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Window window;
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Below API 16 this always reports not fullscreen; otherwise it tests the window's fullscreen
     * flag.
     */
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public boolean isNotFullscreen() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    /**
     * Enable immersive mode, keep on full screen.
     *
     * @see #disableImmersiveMode()
     */
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public void enableImmersiveMode() {
        View decorView;
        int uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView = getWindow().getDecorView();

            // The flags are added to the current visibility, so other system UI flags already set
            // are kept.
            uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            // Below KitKat there is no immersive mode, so the system bars are only dimmed with low
            // profile.
            setLowProfileUi();
        }
    }

    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public void disableImmersiveMode() {
        View decorView;
        int uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView = getWindow().getDecorView();

            uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            clearLowProfileUi();
        }
    }

    private void setLowProfileUi() {
        int uiOptions;

        View v = getWindow().getDecorView();
        uiOptions = v.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        v.setSystemUiVisibility(uiOptions);
    }

    private void clearLowProfileUi() {
        View v;
        int uiOptions;
        v = getWindow().getDecorView();
        uiOptions = v.getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        v.setSystemUiVisibility(uiOptions);
    }

    /**
     * On API 17+ this is the full display width including system decorations. Below that it falls
     * back to the window width from the display metrics.
     */
    @SuppressLint("NewApi")
    public int getRealWidth() {
        Point size;
        Display display;
        int result;
        display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            size = new Point();
            display.getRealSize(size);
            result = size.x;
        } else {
            result = getWindowWidth();
        }
        return result;
    }

    @SuppressLint("NewApi")
    public int getWindowWidth() {
        DisplayMetrics displayMetrics;
        Display display;
        int width;
        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        return width;
    }

    /**
     * Subclasses return their inflated root view. ensureContentView and setupDrawer both depend on
     * it, and the base value is null.
     */
    public View getContentView() {
        return null;
    }

    /**
     * A square window counts as portrait, never as landscape.
     */
    public boolean isLandscape() {
        return getWindowHeight() < getWindowWidth();
    }

    public boolean isPortrait() {
        return getWindowHeight() >= getWindowWidth();
    }

    @SuppressLint("NewApi")
    public int getWindowHeight() {
        DisplayMetrics displayMetrics;
        Display display;
        int height;
        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        return height;
    }

    protected void hideDrawerIndicator() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * On API 17+ only a destroyed activity counts; below that, one that is finishing counts.
     */
    public boolean isActivityFinished() {
        boolean finished;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            finished = isDestroyed();
        } else {
            finished = isFinishing();
        }
        return finished;
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * The library becomes the session at once when it has been read already.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getAppContext().isInitialized()) {
            setSession(getAppContext().getBibleReader());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The app context is paused and resumed along with this activity.
        getAppContext().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext appState;
        int requestCode;

        appState = getAppContext();
        appState.resume();

        if (appState.hasPendingRequest()) {
            // The stored request is cleared before it is handled, so a handler that leads to a
            // second resume does not handle it twice.
            requestCode = appState.getPendingRequest();
            appState.clearPendingRequest();

            handleRequestResult(requestCode);
        }
    }

    public void onResumeHook() {
    }

    /**
     * Looks each device id up in the project settings and stops at the first match.
     */
    private boolean hasAllowedDevice(final ProjectConfig project) {
        List<String> ids;
        ThemeItem themeItem;
        boolean result;
        result = false;
        themeItem = null;
        ids = getDeviceState().getDeviceIds();
        if (ids != null && !ids.isEmpty()) {
            for (final String id : ids) {
                themeItem = project.getSettings().findItem(id);
                if (themeItem != null) {
                    result = true;
                    break;
                }
            }
        }
        // After the loop, themeItem is non-null only when a match was found, so only a match
        // writes its value to the settings as "theme-value".
        if (themeItem != null) {
            // Export the theme value to settings
            getAppContext().getSettings().putSetting("theme-value", themeItem.getValue());
        }
        return result;
    }

    protected Class<?> getMainClass() {
        return getAppContext().getMainClass();
    }

    protected Class<?> getIntroClass() {
        return findActivityClass("Intro");
    }

    protected Class<?> getImageViewerClass() {
        return findActivityClass("ImageViewer");
    }

    /**
     * The app context resolves the short name, such as "Intro", to a class; the result may be
     * whatever that lookup returns for an unknown name.
     */
    private Class<?> findActivityClass(final String name) {
        Class<?> result;
        AppContext appContext;
        appContext = getAppContext();
        result = appContext.findClassByName(name);
        return result;
    }

    public void showMessage(final String title, final String msg) {
        showMessageWithCallback(title, msg, null, false);
    }

    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Replaces the reference to any earlier dialog; dismissProgressDialog acts only on the newest
     * one.
     */
    protected void createProgressDialog() {
        progressDialog = ProgressDialog.create(this);
    }

    public void setMessageProgress(final int progress) {
        MessageDialog fragment = getMessageFragment();
        if (fragment != null) {
            fragment.setProgress(progress);
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The name of the latest back stack transaction. After three showFragment calls it is "tr-3".
     */
    @NonNull
    private String getTransactionTag() {
        return "tr-" + backStackCounter;
    }

    private String nextBackStackId() {
        backStackCounter++;
        return getTransactionTag();
    }

    protected void hideKeyboard() {
        Fragment fragment;
        View fragmentView;
        FragmentManager manager;
        InputMethodManager inputMethodManager;
        manager = getSupportFragmentManager();
        // The keyboard is hidden through the token of the container fragment's view. Nothing
        // happens when the container is empty or the fragment has no view yet.
        fragment = manager.findFragmentById(getFragmentContainerId());
        if (fragment != null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            fragmentView = fragment.getView();
            if (fragmentView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        fragmentView.getWindowToken(),
                        0
                );
            }
        }
    }

    /**
     * Holds the back stack name of the PIN entry transaction, not a PIN, and "" when none is
     * stored. The session must be set.
     */
    protected String getTransactionPin() {
        return getAppConfig().getStatePrefs().getString("transaction-pin", "");
    }

    protected boolean hasTransactionPin() {
        return StringUtils.isNotEmpty(getTransactionPin());
    }

    protected void clearTransactionPin() {
        AppConfig appSettings;

        appSettings = getAppConfig();
        if (appSettings != null) {
            appSettings.getStatePrefs().remove("transaction-pin");
        }
    }

    /**
     * Replaces the container's fragment and puts the step on the back stack under the next "tr-N"
     * name. The plain commit throws IllegalStateException if the activity state is already saved.
     * The screen id is then taken from the fragment when it carries one.
     */
    protected void showFragment(Fragment fragment, final String tag) {
        FragmentManager manager;
        FragmentTransaction trans;

        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();
        trans.replace(getFragmentContainerId(), fragment, tag);
        trans.addToBackStack(nextBackStackId());
        trans.commit();
        syncFragmentState(fragment);
    }

    protected void showLoginFragment() {
        showFragment(LoginFragment.newInstance(), "Fragment-Account-Login");
        onFragmentChanged();
    }

    protected void handleMenuClick(final MenuItemConfig setting) {
        String url, lowerUrl;
        LanguageConfig language;

        switch (setting.getType()) {
            case FACEBOOK:
                openFacebookPage(setting);
                break;
            case APP_RATING:
                openStoreListing();
                break;
            default:
                language = getLanguage();
                url = setting.getUrl(language.getTag());

                Log.i("MenuItem", "Link: " + url);

                lowerUrl = url.toLowerCase();
                if (lowerUrl.startsWith("tel:")) {
                    openUriWithAction(url, Intent.ACTION_DIAL);
                }
                else {
                    if (!lowerUrl.contains(":")) {
                        url = "http://" + url;
                    }
                    openUrl(url);
                }

                break;
        }
    }

    public void showMessageWithCallback(final String title,
                                        final String msg,
                                        final MessageCallback callback,
                                        final boolean log) {
        // Builds an OK-only message. The callback, when given, runs after the button is pressed,
        // and the log flag decides whether showMessageFragment also logs the text.
        MessageData messageData = new MessageData(title, msg);
        messageData.setLogEnabled(log);
        messageData.setButtons(EnumSet.of(DialogButton.OK));
        messageData.setListener(new DialogListener() {
            @Override
            public void onShown(final MessageDialog dialog, final int width, final boolean landscape) {
            }

            @Override
            public void onButtonClicked(final MessageDialog dialog,
                                        final DialogButton pressedButton) {
                if (callback != null) {
                    callback.onDone();
                }
            }
        });

        showMessageFragment(messageData);
    }

    public void showMessageFragment(final MessageData messageData) {
        MessageDialog fragment;
        FragmentManager manager;
        FragmentTransaction trans;
        // Before the app is initialized the message is dropped without a trace.
        if (!getAppContext().isInitialized()) {
            // The configuration is not initialized yet
            return;
        }

        if (messageData.isLogEnabled()) {
            // Line breaks become spaces so the logged message stays on one log line, and the
            // title, when present, is put in front.
            String text = messageData.getMessage()
                    .replace('\n', ' ');
            if (messageData.hasTitle()) {
                text = messageData.getTitle() + ": " + text;
            }

            Log.i("Message", text);
        }

        fragment = getMessageFragment();

        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();

        // Any message already shown is removed in the same transaction that shows the new one, so
        // only one message dialog exists under "Fragment-Message".
        if (fragment != null) {
            trans.remove(fragment);
        }
        fragment = MessageDialog.newInstance(messageData);
        fragment.show(trans, "Fragment-Message");
    }

    public void showMessageSimple(final String msg) {
        showMessageWithCallback("", msg, null, false);
    }

    public void dismissMessage() {
        if (!isActivityFinished()) {
            // Pending transactions run first, so a message shown just before is found by its tag
            // and dismissed too.
            getSupportFragmentManager()
                    .executePendingTransactions();

            // Discard the current message fragment.
            final DialogFragment messageFragment = getMessageFragment();
            if (messageFragment != null) {
                messageFragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onStartup() {
        onStartupComplete();
    }

    @Override
    public void onFinish() {
        finish();
    }

    protected void setHeaderImage(final int imageViewId, final int imageId) {
        NavigationView navigationView = getNavigationView();

        if (navigationView != null) {
            // Only the first header view is searched for the image view; without headers nothing
            // changes.
            if (navigationView.getHeaderCount() > 0) {
                ImageView imageView = navigationView.getHeaderView(0).findViewById(imageViewId);
                if (imageView != null) {
                    imageView.setImageResource(imageId);
                }
            }
        }
    }

    public void showMessageDirect(final MessageData messageData) {
        showMessageFragment(messageData);
    }

    public void showMessageWithLog(final String title, final String msg) {
        showMessageWithCallback(title, msg, null, true);
    }

    /**
     * Colors come from the config's style sources, defaulting to a white background and black text
     * and icons. The three states, unchecked, checked and any, get the same color, so checked
     * items look the same as the others.
     */
    protected void applyDrawerStyle() {
        String text;
        int backColor, textColor, iconColor;
        ColorStateList colors, icons;
        AppConfig config;
        config = getAppConfig();
        if (config != null) {
            text = config.getTextFromSource("ui.drawer", "background-color");
            backColor = UnitUtils.parseColor(text, Color.WHITE);
            getNavigationView().setBackgroundColor(backColor);

            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            text = config.getTextFromSource("ui.drawer.item.text", "color");
            textColor = UnitUtils.parseColor(text, Color.BLACK);

            int[] textColors = new int[] {textColor, textColor, textColor};

            text = config.getTextFromSource("ui.drawer.item.icon", "color");
            iconColor = UnitUtils.parseColor(text, Color.BLACK);

            int[] iconColors = new int[] {iconColor, iconColor, iconColor};

            colors = new ColorStateList(states, textColors);
            getNavigationView().setItemTextColor(colors);

            icons = new ColorStateList(states, iconColors);
            getNavigationView().setItemIconTintList(icons);

            applyDrawerFontSize();
        }
    }

    /**
     * Styles every top-level drawer item and the items of its submenus with the typeface of
     * "ui.drawer.item.text". A language font size of 100, or no language at all, leaves the size
     * at 0, which sets no size.
     */
    protected void applyDrawerFontSize() {
        Typeface typeface;
        AppConfig config;
        SubMenu subMenu;
        MenuItem menuItem;
        Menu menu;
        LanguageConfig language;
        int items, subItems;
        float fontSize;

        config = getAppConfig();
        if (config != null) {
            typeface = loadTypeface("ui.drawer.item.text");
            fontSize = 0;
            language = config.getCurrentLanguage();
            if (language != null
                    && language.getFontSize() != 100) {
                // Scale the base size of 14 by the language's font scale percentage
                fontSize = (float) (14 * language.getFontSize() / 100.0);
            }
            menu = getNavigationView().getMenu();
            items = menu.size();
            for (int i = 0; i < items; i++) {
                menuItem = menu.getItem(i);
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    subItems = subMenu.size();
                    if (subItems > 0) {
                        for (int j = 0; j < subItems; j++) {
                            applyFontToMenuItem(subMenu.getItem(j), typeface,
                                    fontSize);
                        }
                    }
                }
                applyFontToMenuItem(menuItem, typeface, fontSize);
            }
        }
    }

    @Override
    public void onScrollChanged(final int scrollY) {
        onScrollEvent(scrollY);
    }

    /**
     * Hook that receives scroll positions forwarded by onScrollChanged; the base does nothing.
     */
    protected void onScrollEvent(final int scrollY) {
    }

    @Override
    public void onSettingsUpdated(final int settingsId) {
        onSettingsChanged(settingsId);
    }

    /**
     * Hook that receives the settings ids the calculator reports through onSettingsUpdated.
     */
    protected void onSettingsChanged(final int settingsId) {
    }

    @Override
    public void onDisplayText(final String text) {
        ProjectConfig project;

        project = getProjectConfig();
        // The project's calculator code must be non-null, since equals is called on it.
        if (project != null
                && project.getCalcCode().equals(text)) {
            // The refresh is posted to the main looper with a 400 ms delay, and only when the
            // calculator's text is the project's calculator code.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            refreshMainScreen(BaseDrawerActivity.this);
                        }
                    }, 400L);
        }
    }

    protected Drawable getDrawable(final int resource, final int color) {
        return UnitUtils.loadDrawable(this, resource, color);
    }

    /**
     * Any open settings list is removed first, in its own commit. The new dialog opens at the
     * position of the current item in the session settings, and the listener hears the choice.
     */
    public void showSettingsList(final SettingItem currentItem,
                                 final NavigationListener listener) {
        FragmentManager manager;
        FragmentTransaction trans;
        SettingsListDialog dialog;

        removeSettingsList();

        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();

        getStatusBarHeight();
        dialog = SettingsListDialog.newInstance(getSession().getSettings()
                .indexOf(currentItem));
        dialog.setListener(listener);
        dialog.show(trans, "Fragment-Settings-List");
    }

    public void showTimeSettings(final SettingItem currentItem,
                                 final NavigationListener listener) {
        FragmentManager manager;
        FragmentTransaction trans;
        TimeSettingsDialog dialog;

        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();

        getStatusBarHeight();
        // Unlike the settings list, an older time dialog is not removed first.
        dialog = TimeSettingsDialog.newInstance(getSession().getSettings()
                .indexOf(currentItem));
        dialog.setListener(listener);
        dialog.show(trans, "Fragment-Settings-Time");
    }

    /**
     * The settings screen opened after PIN entry uses the tag "Fragment-Settings". The cast
     * expects only a PlaybackSpeedFragment under that tag.
     */
    private PlaybackSpeedFragment findPlaybackSpeedFragment() {
        FragmentManager manager;
        Fragment fragment;
        manager = getSupportFragmentManager();
        fragment = manager.findFragmentByTag("Fragment-Settings");
        return fragment != null ? (PlaybackSpeedFragment) fragment
                : null;
    }

    /**
     * The top of the visible frame is the status bar height once the window is laid out. While it
     * is 0, for example before layout, the platform's "status_bar_height" dimension is used; if
     * that is missing too, the result stays 0.
     */
    public int getStatusBarHeight() {
        final Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        int statusBarHeight = Math.max(rect.top, 0);
        if (statusBarHeight == 0) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(id);
            }
        }
        return statusBarHeight;
    }

    protected void removeSettingsList() {
        FragmentManager manager;
        FragmentTransaction trans;
        Fragment settingsList;
        manager = getSupportFragmentManager();
        trans = manager.beginTransaction();

        settingsList = manager.findFragmentByTag("Fragment-Settings-List");
        if (settingsList != null) {
            trans.remove(settingsList);
        }
        // Commits even when no list was found, which is then an empty transaction.
        trans.commit();
    }

    /**
     * The settings list is closed before the settings screen applies the choice. A change of
     * interface language also lets the subclass refresh its screen.
     */
    @Override
    public void onSettingSelected(final SettingItem selectedItem) {
        PlaybackSpeedFragment settingsFragment;
        removeSettingsList();
        settingsFragment = findPlaybackSpeedFragment();
        if (settingsFragment != null) {
            settingsFragment.onSettingItemUpdated(selectedItem);
            if (selectedItem.getKey() != null
                    && selectedItem.getKey().equals("interface-language")) {
                onFragmentChanged();
            }
        }
    }

    /**
     * setContentView runs with whatever getContentView returns, so subclasses must have built
     * their view by the time a gate screen or their own setup calls this.
     */
    protected void ensureContentView() {
        if (!contentViewSet) {
            setContentView(getContentView());
            contentViewSet = true;
        }
    }

    private String getSavedAccessCode() {
        SharedPreferences prefs;
        String result;
        prefs = getPreferences();
        // "" when no code has been saved, which isAccessCodeValid always rejects.
        result = prefs.getString("access-code", "");
        return result;
    }

    /**
     * Written by the access-code dialog once a code is accepted and read back by the next gate
     * run; apply writes it to disk asynchronously.
     */
    private void saveAccessCode(final String code) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPreferences();
        editor = prefs.edit();
        editor.putString("access-code", code);
        editor.apply();
    }

    protected void notifyFragmentVisible() {
        FragmentManager manager;
        Fragment fragment;
        UsersShareFragment usersList;
        manager = getSupportFragmentManager();
        fragment = manager.findFragmentById(getFragmentContainerId());
        // Only the user list reacts: its content loads again each time the screen is resumed.
        if (fragment instanceof UsersShareFragment) {
            usersList = (UsersShareFragment) fragment;
            usersList.loadContent();
        }
    }

    protected void showPinEntry(int purpose) {
        PinEntryFragment pinEntry;
        pinEntry = PinEntryFragment.newInstance(purpose);
        showFragment(pinEntry, "Fragment-PIN-Entry");
        // Read after showFragment has raised the counter, so the stored name is that of the PIN
        // entry's own transaction, which onPinAccepted pops back to.
        getAppConfig().getStatePrefs().putString("transaction-pin", getTransactionTag());
    }

    @Override
    public void onPinAccepted(final int purpose) {
        // The PIN entry goes with its transaction; the add-user form or the settings open next.
        getSupportFragmentManager().popBackStackImmediate(getTransactionPin(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        clearTransactionPin();
        // Purpose 1 opens the add-user form and purpose 2 the settings screen; any other purpose
        // only closes the PIN entry.
        if (purpose == 1) {
            onNavigationItem(1);
        } else if (purpose == 2) {
            showFragment(new PlaybackSpeedFragment(), "Fragment-Settings");
            onFragmentChanged();
        }
    }

    /**
     * The project sets a PIN: Add user and the settings ask for it first.
     */
    protected boolean hasPin() {
        // The project's PIN must hold text; the session must be set.
        return StringUtils.hasText(getProjectConfig().getPin());
    }

    /**
     * Gated on the same listed-device condition as adding a user, not on hasPin.
     */
    protected void showPinEntryIfNeeded() {
        if (isCodeRequired()) {
            showPinEntry(1);
            onFragmentChanged();
        }
    }

    protected void showPinEntryForSettings() {
        showPinEntry(2);
        onFragmentChanged();
    }

    protected void showInterstitialAd() {
        AppConfig config;
        InterstitialAd ad;
        config = getAppConfig();
        // The ad is set up and shown only when a config exists and it has screens.
        if (config != null && config.hasScreens()) {
            ad = getAppContext().getInterstitialAd();
            ad.setup(this, getSession());
            ad.show();
        }
    }

    /**
     * Leaves the gate: it shows a progress dialog that onStartupComplete later dismisses, removes
     * both gate screens in one commit, unlocks the drawer and lets the subclass build its main
     * screen.
     */
    private void resetFragments() {
        FragmentManager fragmentManager;
        FragmentTransaction transaction;
        Fragment sibling;

        createProgressDialog();

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        sibling = fragmentManager.findFragmentByTag("Fragment-Calculator");
        if (sibling != null) {
            transaction.remove(sibling);
        }

        sibling = fragmentManager.findFragmentByTag("Fragment-Users-Register");
        if (sibling != null) {
            transaction.remove(sibling);
        }
        // Allows state loss because this also runs from a delayed runnable and from form
        // listeners, after the state may have been saved.
        transaction.commitAllowingStateLoss();
        unlockDrawer();
        onTransactionReset();
    }

    protected void applyStatusBarStyle() {
        AppConfig config;
        String text;
        ColorDrawable drawable;
        config = getAppConfig();
        if (config != null) {
            text = config.getTextFromSource("ui.bar.status", "background-color");
            // Styles the status bar only when the config names a color. The drawer must already be
            // set up, because drawerLayout is used without a check.
            if (StringUtils.isNotEmpty(text)) {
                drawable = UnitUtils.parseColorDrawable(text, Color.BLACK);
                drawerLayout.setStatusBarBackground(drawable);
            }
        }
    }

    protected void applyLayoutDirection() {
        int direction;
        View mainView;
        // Below API 17 the window keeps its direction and the home icon is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            direction = getLayoutDirection();
            mainView = getWindow().getDecorView();
            mainView.setLayoutDirection(direction);
            updateHomeIcon();
        }
    }

    protected void updateHomeIcon() {
        if (drawerToggle != null) {
            int resourceId;
            Drawable drawable;
            // A right-to-left layout gets a forward arrow in place of the menu icon, both tinted
            // white.
            resourceId = isRightToLeft() ? R.drawable.ic_arrow_forward_white_24dp
                    : R.drawable.ic_menu_white_24dp;
            drawable = getDrawable(resourceId, Color.WHITE);
            drawerToggle.setHomeAsUpIndicator(drawable);
        }
    }

    protected void applyKeepScreenOn() {
        boolean keepScreenOn;
        // Reads "keep-screen-on" from the state preferences each time and either sets or clears
        // the window flag to match. The session must be set.
        keepScreenOn = getSession().getAppState().getStatePrefs()
                .getBoolean("keep-screen-on", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        boolean authorized;
        AppContext appState;
        // Only the first permission's result is checked; a refusal, or an empty result after a
        // cancelled request, does nothing.
        authorized = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (authorized) {
            appState = getAppContext();
            if (appState.isInitialized()) {
                handleRequestResult(requestCode);
            } else {
                // The app is not initialized yet,
                // the request is handled when the activity resumes.
                appState.setPendingRequest(requestCode);
            }
        }
    }

    /**
     * The parameters of the deep link that opened the app, and its deferred link.
     */
    protected DeepLinkStore deepLinkStore() {
        return deepLinkStore;
    }

    protected ViewFactory viewFactory() {
        if (viewFactory == null) {
            // Created once, on first use, from the application object, which must be a ReaderApp
            // for the cast to hold.
            viewFactory = new ViewFactory((ReaderApp) getAppContext());
        }
        return viewFactory;
    }

    /**
     * The app has audio, so its books can have audio support.
     */
    protected boolean canUseAudio() {
        // The config must be an AppSettings for the cast to hold; the "has-audio" feature decides
        // the answer.
        return ((AppSettings) getAppConfig()).hasFeature("has-audio");
    }

    /**
     * Access is checked anew: it counts as not granted and no callback waits for it.
     */
    protected void resetStartupState() {
        accessGranted = false;
        pendingCallback = null;
    }

    /**
     * The layout direction, the keep-screen-on setting (once the data is ready) and the trial
     * period are brought up to date when the screen is made. The trial is checked once a screen
     * (this runs again when the reader starts): a second check would close a blocking trial
     * under its expiry message.
     */
    protected void refreshStateOnCreate() {
        applyLayoutDirection();
        // Keep-screen-on and the trial check need the config, so both wait until the session is
        // set.
        if (getSession() != null) {
            applyKeepScreenOn();
            if (!trialChecked) {
                trialChecked = true;
                checkTrialPeriod();
            }
        }
    }

    /**
     * Back on the screen: the keep-screen-on setting may have been changed, and the shown list
     * of users is loaded again.
     */
    protected void refreshStateOnResume() {
        if (getSession() != null) {
            applyKeepScreenOn();
        }
        notifyFragmentVisible();
    }

    /**
     * The options of the audio speed setting in the settings list; the listener hears the choice.
     */
    protected void showAudioSpeedDialog(final SettingItem setting, final SettingChangeListener listener) {
        // Only the setting choice reaches the caller's listener; the other navigation events from
        // the list are ignored.
        showSettingsList(setting, new NavigationListener() {
            @Override
            public void onSettingSelected(final SettingItem item) {
                listener.onSettingChanged(item);
            }

            @Override
            public void onBack() {
            }

            @Override
            public void onNavigationItem(final int id) {
            }

            @Override
            public void onStartup() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onScrollChanged(final int scrollY) {
            }
        });
    }

    protected void dismissSettingsDialog() {
        removeSettingsList();
    }

    /**
     * The account screens start at the login.
     */
    protected void openAccountPage() {
        showFragment(LoginFragment.newInstance(), "Fragment-Account-Login");
        onFragmentChanged();
    }

    /**
     * A screen shown over the reader has a parent: the toolbar shows the up arrow in place of the
     * drawer icon.
     */
    protected void updateTitleLayout() {
        hideDrawerIndicator();
    }

    /**
     * The latest transaction leaves the back stack: the tag of the one before it is the latest.
     */
    protected void unregisterForBackStack() {
        // Never goes below 0, so the next showFragment reuses the name of the transaction that
        // left.
        if (backStackCounter > 0) {
            backStackCounter--;
        }
    }

    /**
     * The drawer opens by its toggle or a swipe, the toggle showing the drawer's state.
     */
    protected void initDrawer() {
        unlockDrawer();
        if (drawerToggle != null) {
            // syncState matches the toggle icon to the drawer's current open or closed state.
            drawerToggle.syncState();
        }
    }
}

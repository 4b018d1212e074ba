/*
 * Form screen that adds a user, or registers one, from values the HTML page sends back as a link
 * URL. handleLink routes such URLs to processAccessUrl, which parses the device-id and input-*
 * parameters, checks the fields the project configuration marks as required, and builds a
 * UserRecord. When internet is required, the flow continues through a connectivity check, a
 * database sign-in and a database insert, each started from the previous step's success callback.
 * Otherwise it goes straight to finishRegistration. The submitting flag blocks further links while
 * this chain runs and is cleared on every failure path.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sil.app.lib.common.analytics.AnalyticsEventAddUser;
import org.sil.app.lib.common.analytics.AnalyticsEventRegisterUser;

import app.access.AccessPageBuilder;
import app.access.DetailList;
import app.access.FormField;
import app.access.UserRecord;
import app.auth.AuthClient;
import app.auth.AuthListener;
import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.config.BuildSettings;
import app.device.NetworkChecker;
import app.drawer.AdminSession;
import app.drawer.DatabaseClient;
import app.util.StringUtils;

public class UserFormFragment extends UserBaseFragment {

    /**
     * Callbacks to the host: handleLink fires onSkip and onDismiss, and translate turns the device
     * id into the text that becomes the stored access code.
     */
    public interface UserFormListener {
        void onSkip();
        void onDismiss();
        String translate(String text);
    }

    //----- Private Data -----

    private UserFormListener listener;
    /**
     * Returned by getFragmentId(). It is set through newInstance before the fragment is shown.
     */
    private int mode;
    private UserRecord newUser;
    /**
     * Set while a submission is in progress. handleLink ignores every link while it is true, so a
     * second tap cannot start a duplicate record.
     */
    private boolean submitting = false;

    //----- Private Methods -----

    private String joinWithCommas(List<String> list) {
        StringBuilder buf = new StringBuilder();
        for (String str : list) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(str);
        }
        return buf.toString();
    }

    private ProjectConfig getUserSettings() {
        return getBuildSettings().getAppState().getProjectConfig();
    }

    private AdminSession getCurrentAdmin() {
        return getAppContext().getAdminSession();
    }

    /**
     * Registering mode forces the internet path in requiresInternet and stores the database user
     * id as the record label. It also selects the register branches of trackAddUser and
     * finishRegistration.
     */
    private boolean isRegistering() {
        return getUserSettings().getAccessMode() == LockMode.REGISTER;
    }

    //----- Construction Methods -----

    public static UserFormFragment newInstance(int mode) {
        UserFormFragment fragment = new UserFormFragment();
        fragment.setMode(mode);
        return fragment;
    }

    //----- Other Methods -----

    private void processAccessUrl(String url) {
        // continue only once
        this.submitting = true;

        // parse input paramaters from URL:
        //      device-id = device code or ID
        //      input-* = user defined fields and values
        Pattern pattern = Pattern.compile("[?&]([A-Za-z0-9-_]+)=([^=&]*)");
        // For example, "?device-id=ab12&input-name=Jo" yields (device-id, ab12) and (input-name,
        // Jo). Values cannot contain '=' or '&', and a parameter with an empty value gives an empty
        // value.
        Matcher matcher = pattern.matcher(url);
        String deviceId = "";
        DetailList details = new DetailList();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (name != null) {
                String value = matcher.group(2);
                // Each value is passed through decodeUrl and then trimmed, so the required-field
                // check below sees the trimmed text.
                String text = decodeUrl(value).trim();
                // Parameters that are neither input-* nor device-id are ignored, and a repeated
                // device-id keeps its last value. The input- prefix is six characters, so
                // input-name=Jo becomes detail name with value Jo.
                if (name.startsWith("input-")) {
                    details.addDetail(name.substring(6), text);
                }
                else if (name.equals("device-id")) {
                    deviceId = text;
                }
            }
        }

        // a device id is required when an access code is needed
        boolean ok = true;
        List<String> missing = new ArrayList<>();
        LockMode lockMode = getUserSettings().getAccessMode();
        // When a code is required and the device id is blank, only the device id is reported; the
        // form fields are not checked until it is present.
        if (StringUtils.isBlank(deviceId) && lockMode == LockMode.CODE_REQUIRED) {
            ok = false;
            missing.add(localize("Security_Device_Id"));
        }
        else {
            // check for missing fields
            List<FormField> tracker = getUserSettings().getFormFields();
            for (FormField field : tracker) {
                if (field.isRequired()) {
                    // Required fields are matched by name against the input- parameters parsed
                    // above, so a required field named phone needs input-phone in the URL.
                    if (!details.hasDetailValue(field.getName())) {
                        ok = false;
                        missing.add(field.getTitle().getText());
                    }
                }
            }
        }

        if (!ok) {
            // inform user that required fields are missing
            String text = joinWithCommas(missing);
            showError(localize("User_Missing_Fields") + "\n" + text);
            // Clearing the flag lets the user correct the form and submit again.
            this.submitting = false;
        }
        else {
            // store the access code derived from the device id
            if (lockMode == LockMode.CODE_REQUIRED) {
                // The access code comes from the device id through the listener, so setListener
                // must be called before any code-required submission.
                String code = this.listener.translate(deviceId);
                String accessCode = StringUtils.formatCode(code, 2);
                details.addDetail("accessCode", accessCode);
            }

            // create the new user record
            this.newUser = new UserRecord();
            this.newUser.setDate(new Date());
            this.newUser.setDetails(details);

            AdminSession session = getCurrentAdmin();
            if (session.hasAdminId()) {
                String adminId = session.getAdminId();
                newUser.setNote(adminId);
            }

            // check for internet if required
            if (requiresInternet()) {
                NetworkChecker networkChecker = getNetworkChecker();
                // The callback runs after the check completes, and sign-in starts only when a
                // connection is reported.
                networkChecker.checkInternet(getActivity(), new NetworkChecker.Callback() {
                    @Override
                    public void onResult(boolean isAvailable) {
                        if (isAvailable) {
                            ensureSignedIn();
                        } else {
                            showError(localize("User_Check_Internet"));
                            submitting = false;
                        }
                    }
                });
            } else {
                // Without the internet requirement, the database steps are skipped. Because
                // registering always requires internet, this path never reaches the REGISTER
                // branch of finishRegistration.
                finishRegistration();
            }
        }
    }

    private boolean requiresInternet() {
        BuildSettings settings = getBuildSettings();
        // Registering always needs internet. Other modes need it only when the project preference
        // require-internet is true.
        return isRegistering() || settings.getAppState().getProjectConfig().getPreferences().getBoolean("require-internet");
    }

    private void saveRegisteredUserId() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // The label holds the database user id, which addUserToDatabase sets before the REGISTER
        // branch calls this method.
        String userId = this.newUser.getLabel();
        editor.putString("registered-user-id", userId);
        editor.apply();
    }

    private void showAccessCodeDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            // remove any previous dialog
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Removing an existing dialog with the same tag in the same transaction keeps at most
            // one access-code dialog on screen.
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Show-Access-Code");
            if (prev != null) {
                ft.remove(prev);
            }

            // show new dialog - remove spaces from code
            DetailList details = this.newUser.getDetails();
            // The accessCode detail is stored only in code-required mode, which is the only branch
            // that calls this method. Spaces in the stored code are stripped before it is passed
            // to the dialog.
            String code = details.getDetailValue("accessCode").replace(" ", "");
            AccessCodeFragment dialog = AccessCodeFragment.newInstance(code);
            dialog.show(ft, "Fragment-Users-Show-Access-Code");
        }
    }

    private void notifySkip() {
        this.listener.onSkip();
    }

    private void notifyDismiss() { this.listener.onDismiss(); }

    private void trackAddUser() {
        BuildSettings buildSettings = getBuildSettings();
        // Events are sent only when the app's share-usage setting is on. Registering reports the
        // registered user id; adding a user reports the signed-in admin id.
        if (buildSettings.getAppState().getAppInfo().isShareUsage()) {

            final String appName = buildSettings.getAppName();
            final String appVersion = buildSettings.getVersionName();

            if (isRegistering()) {
                String registeredUserId = this.newUser.getLabel();
                Log.i("AB-Analytics", String.format("UsersAddFragment::trackAddUser name=%s, version=%s, user=%s",
                        appName, appVersion, registeredUserId));

                AnalyticsEventRegisterUser event = new AnalyticsEventRegisterUser();
                event.withAttribute("regUserAppName", appName)
                        .withAttribute("regUserAppVersion", appVersion)
                        .withAttribute("regUserId", registeredUserId);

                getAppContext().getAnalytics().trackRegisterUser(event);
            }
            else {
                AdminSession adminSession = getCurrentAdmin();
                String adminId = adminSession.getAdminId();
                Log.i("AB-Analytics", String.format("UsersAddFragment::trackAddUser name=%s, version=%s, admin=%s",
                        appName, appVersion, adminId));

                AnalyticsEventAddUser event = new AnalyticsEventAddUser();
                event.withAttribute("addUserAppName", appName)
                        .withAttribute("addUserAppVersion", appVersion)
                        .withAttribute("addUserAdminId", adminId);

                getAppContext().getAnalytics().trackAddUser(event);
            }
        }
    }

    private DatabaseClient getDatabase() {
        return getAppContext().getDatabase();
    }

    /**
     * Signs in only when needed. Both the sign-in success callback and the already-signed-in case
     * continue to addUserToDatabase, and a sign-in error clears submitting so the form can be
     * retried.
     */
    private void ensureSignedIn() {
        // make sure user is signed in
        AuthClient client = getDatabase();
        AuthListener listener = new AuthListener() {
            @Override
            public void onError(String code, String message) {
                Log.e("AddUser", "Failed to sign in: " + message);
                showError(localize("User_Database_Sign_In_Error"));
                submitting = false;
            }

            @Override
            public void onSuccess() {
                addUserToDatabase();
            }
        };

        if (!client.isSignedIn()) {
            client.signIn(listener);
        }
        else {
            addUserToDatabase();
        }
    }

    private void addUserToDatabase() {
        // add user to the database
        AuthListener listener = new AuthListener() {
            @Override
            public void onError(String code, String message) {
                Log.e("AddUser", "Failed to add user");
                showError(localize("User_Database_Add_User_Error"));
                submitting = false;
            }

            @Override
            public void onSuccess() {
                finishRegistration();
            }
        };

        // when registering, store the database user id in the label field
        if (isRegistering()) {
            String userId = getDatabase().getUserId();
            this.newUser.setLabel(userId);
        }

        DatabaseClient client = getDatabase();
        client.addUser(this.newUser, listener);
    }

    private void finishRegistration() {
        // track analytics event
        trackAddUser();

        LockMode accessMode = getUserSettings().getAccessMode();
        // Only CODE_REQUIRED and REGISTER have branches here. In code-required mode the form exits
        // after the code is shown and submitting stays set. In register mode the page stays open
        // and input is enabled again.
        switch (accessMode) {
            case CODE_REQUIRED:
                // record user as having accessed the device
                AdminSession session = getAppContext().getAdminSession();
                Date date = new Date();
                // The access is recorded with the current time in the admin session, not in the
                // database.
                session.recordAccess(this.newUser, date);

                // show access code if using lock codes
                showAccessCodeDialog();

                // exit the form
                ComponentActivity activity = getActivity();
                // The form is exited only while the fragment is still attached to an activity.
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;

            case REGISTER:
                // save registered user id in shared preferences
                saveRegisteredUserId();

                // show current user information
                AccessPageBuilder builder = new AccessPageBuilder(getBuildSettings());
                String html = builder.buildRegisteredPage(this.newUser);
                // The form page is replaced with the registered user's details rather than being
                // reset for another entry.
                getReaderView().loadHtml(html);

                // allow user input again
                this.submitting = false;
                break;
        }
    }

    //----- Accessors -----

    @Override
    public int getFragmentId() {
        return this.mode;
    }

    public void setListener(UserFormListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    //----- Overridden Methods -----

    @Override
    protected void loadContent() {
        AccessPageBuilder builder = new AccessPageBuilder(getBuildSettings());
        String html = builder.buildAddUserPage();

        getReaderView().clear();
        getReaderView().loadHtml(html);

        // allow user input again
        this.submitting = false;
    }

    @Override
    protected void handleLink(String requestUrl) {
        if (!this.submitting) {
            // Two forms of the URL are used. The lower-cased one is checked for scheme prefixes,
            // and the normalized one is checked for form data and the SKIP command;
            // processAccessUrl receives the normalized form.
            String url = requestUrl.toLowerCase();
            String cleanUrl = StringUtils.normalize(requestUrl);
            
            if (cleanUrl.contains("device-id=") || cleanUrl.contains("input-")) {
                processAccessUrl(cleanUrl);
            }
            else if (cleanUrl.equals("SKIP")) {
                notifySkip();
            }
            else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
                openExternalLink(requestUrl);
            }
            else if (url.startsWith("tel:")) {
                openPhoneLink(requestUrl);
            }
            else {
                // Links that match none of the cases above dismiss the form.
                notifyDismiss();
            }
        }
    }
}

/*
 * Gathers the device ids that the access check matches against, and handles the phone-state
 * permission they need. getDeviceIds adds the IMEI and the serial only on Android 6 to 9 with the
 * permission granted, then always tries the Android id. isCheckable tells a screen whether asking
 * for the permission is worth it, and registerGuard asks for it through a PermissionChecker.
 */
package app.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;

/**
 * The ids of this device that the access gate knows it by: the IMEI and serial number, which need
 * the phone-state permission and can be read by apps only up to Android 9, and the Android id.
 */
public class DeviceState {
    private static final String PERMISSION = Manifest.permission.READ_PHONE_STATE;

    private final Context context;

    public DeviceState(final Context context) {
        this.context = context;
    }

    /**
     * Whether the ids behind the permission can be read here, so that asking for it makes sense.
     */
    public boolean isCheckable() {
        // True for API levels 23 to 28. Below 23, permissions are granted at install, so there is
        // nothing to ask for.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public boolean isAllowed(final PermissionChecker guard) {
        return guard.isGranted(PERMISSION);
    }

    /**
     * Asks for the permission; the answer comes back with request code 200.
     */
    public void registerGuard(final PermissionChecker guard) {
        guard.requestPermission(PERMISSION, 200);
    }

    /**
     * The Android id is tried on every version. So this is true even without the permission,
     * whenever that id has text.
     */
    public boolean hasDeviceId() {
        return !getDeviceIds().isEmpty();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public List<String> getDeviceIds() {
        List<String> ids = new ArrayList<>();
        // The permission is checked again here, so the telephony calls run only when it is
        // granted.
        if (isCheckable()
                && context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            addId(ids, telephony != null ? telephony.getDeviceId() : null);
            // From Android 8 on, the serial comes from Build.getSerial, which needs the
            // permission; before that, the Build.SERIAL field is read.
            addId(ids, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
        }
        // Added last, so when present it is the final entry. A device that yields all three gives
        // IMEI, serial, Android id, in that order.
        addId(ids, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return ids;
    }

    private static void addId(final List<String> ids, final String id) {
        // Drops null, empty and Build.UNKNOWN values, so that only real ids are compared.
        if (StringUtils.hasText(id) && !id.equals(Build.UNKNOWN)) {
            ids.add(id);
        }
    }
}

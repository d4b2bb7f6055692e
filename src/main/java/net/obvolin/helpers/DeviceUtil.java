/*
 * Describes the device for analytics tags and request headers: its maker and model, the name of
 * the mobile network operator it is on, and its ANDROID_ID. One shared instance is handed out by
 * getInstance; it keeps no state, so every call reads the current values.
 */
package net.obvolin.helpers;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceUtil {

    private static DeviceUtil instance;

    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }

    /**
     * Maker and model separated by a space, e.g. "samsung SM-A515F".
     */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The network operator's name as the telephony service reports it; a device without
     * telephony, or one on no network, gives "".
     */
    public String getOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String operator = telephonyManager.getNetworkOperatorName();
        if (operator == null) {
            return "";
        }
        return operator;
    }

    /**
     * android.provider.Settings is written out in full because this package has its own Settings
     * class.
     */
    public String getAndroidID(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}

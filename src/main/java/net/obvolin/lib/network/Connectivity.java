/*
 * Network helpers used with the home activity. One reports whether the active network runs over
 * Wi-Fi. The other pushes a fixed speed message into the activity's web view on the UI thread.
 */
package net.obvolin.lib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import net.obvolin.activities.ActivityHome;

public class Connectivity {
    long fileSize;
    long startTime;
    long endTime;
    String TAG = "PLUSSCORE_SPEEDTEST";
    private int POOR_BANDWIDTH = 400;
    private int AVERAGE_BANDWIDTH = 900;
    private int GOOD_BANDWIDTH = 2000;

    /**
     * Returns true only when the system service exists, there is an active network, and that
     * network's capabilities include Wi-Fi transport; any missing piece gives false.
     */
    public boolean isWifiConnected(ActivityHome _activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        // Capabilities can be null, so the null check must come before hasTransport.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        }

        return false;
    }

    public void getSpeed(final ActivityHome _activity) {
        // evaluateJavascript has to run on the UI thread, hence runOnUiThread. The script always
        // passes the same fixed arguments to the page's lkn.pending_speed_message; nothing is
        // measured here.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_speed_message('0','0','0','','0') }) ()", null);
            }
        });
    }
}

/*
 * Gives the screens the device's position. The constructor reads the last known location from
 * LocationManager once, from the GPS provider first and the network provider when GPS has none;
 * canGetLocation reports whether a position could be had at all (fine location permission granted
 * and either provider on), and showSettingsAlert offers the system's location settings when not.
 */
package net.obvolin.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class GpsTracker {

    private final Activity activity;
    private boolean canGetLocation = false;
    /**
     * Stay 0 when no provider has a last known location.
     */
    private double latitude = 0;
    private double longitude = 0;

    public GpsTracker(Activity activity) {
        this.activity = activity;
        getLocation();
    }

    private void getLocation() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        canGetLocation = permitted && (isGPSEnabled || isNetworkEnabled);
        if (!canGetLocation) {
            return;
        }

        Location location = null;
        if (isGPSEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && isNetworkEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Same wording as BaseActivity.GPSAlert. "Ayarlar" opens the system location settings;
     * "İptal" only closes the dialog.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Lokasyon Ayarları");
        builder.setMessage("Telefonunuzda lokasyon ayarları kapalı!  Devam etmeden önce lütfen lokasyon ayarlarını aktive edin");
        builder.setPositiveButton("Ayarlar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // android.provider.Settings is written out in full because this package has its
                // own Settings class.
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}

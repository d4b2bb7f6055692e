/*
 * Finds the device's advertising ID, caches it in Settings under ads_id, and copies it to the
 * activity's AdsID field. setAdsID uses the cached value when there is one. Otherwise it queries
 * Play services on a background thread, because getAdvertisingIdInfo throws on the main thread.
 * When tracking is limited or the lookup fails, a fixed placeholder is stored and AdsID is left as
 * it was. getAdsID queries on the calling thread and returns '' on any failure.
 */
package net.obvolin.lib.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import net.obvolin.BaseActivity;
import net.obvolin.helpers.Settings;

public class ads {
    public static ads instance;

    public static ads getInstance() {
        if (instance == null) {
            instance = new ads();
        }
        return instance;
    }

    public void setAdsID(final BaseActivity activity) {
        final Settings settings = Settings.getInstance();
        settings.setContext(activity);

        String adsID = settings.getString("ads_id", "");

        if(adsID == "") {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        if (adInfo.isLimitAdTrackingEnabled() == false) {
                            String advertisingId = adInfo.getId();
                            settings.writeString("ads_id", advertisingId);
                            // AdsID is set from the worker thread, so it can still be unset just
                            // after setAdsID returns.
                            activity.AdsID = advertisingId;
                        }else{
                            Log.d("KUZU", "isLimitAdTrackingEnabled" + adInfo.toString());
                            // The stored placeholder makes later calls take the cached branch, so
                            // the lookup is not tried again.
                            settings.writeString("ads_id", "00000000-0000-0000-0000-000000000000");
                        }
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                        settings.writeString("ads_id", "00000000-0000-0000-0000-000000000000");
                    }
                }
            });
        }else{
            // A cached value, including the placeholder, is copied without asking Play services.
            activity.AdsID = adsID;
        }
    }

    public String getAdsID(Context context) {
        String ads_id = "";
        try {

            // This blocks on Play services, and a call from the main thread throws, which the
            // catch turns into ''.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            ads_id = adInfo.getId();

        } catch (Exception ex) {
            ads_id = "";
        }

        return ads_id;
    }
}

package net.obvolin.helpers;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class plusInstall {

    private static plusInstall instance;

    public static plusInstall getInstance(){
        if(instance == null){
            instance = new plusInstall();
        }

        return instance;
    }

    public void installReferrer(Context context, FirebaseAnalytics mFirebaseAnalytics){

        // A new client is built on each call, and the listener captures it so it can close the
        // connection itself.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        ReferrerDetails response = null;
                        try {
                            // On RemoteException the callback returns after finally has closed the
                            // connection, so nothing is parsed.
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            return;
                        } finally {
                            // Closing in finally covers both outcomes, and the details object is
                            // already fetched by then.
                            referrerClient.endConnection();
                        }
                        String referrerUrl = response.getInstallReferrer();

                        if(!referrerUrl.contains("https://")){
                            referrerUrl = "https://www.appsite.example/?" + referrerUrl;
                        }

                        Map<String, String> referrerData = plusInstall.getQueryParametersFromUrl(referrerUrl);
                        // Both timestamps are in seconds, and the logs below run only when the
                        // click time is above 0.
                        long referrerClickTime = response.getReferrerClickTimestampSeconds();
                        long appInstallTime = response.getInstallBeginTimestampSeconds();
                        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                        if(referrerClickTime > 0){
                                Log.d("KUZU-getGooglePlayInstantParam", "" + response.getGooglePlayInstantParam());
                                Log.d("KUZU-instantExperienceLaunched", "" + instantExperienceLaunched);
                        }

                        break;
                    // Any response code not listed here matches no case and is ignored.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.d("KUZU-referrerClickTime", "FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.d("KUZU-SERVICE_UNAVAILABLE", "SERVICE_UNAVAILABLE");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d("KUZU-onInstallReferrerServiceDisconnected", "onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * Splits the query at '&' and each pair at its first '=', so 'a=1&b=x=y&c' yields {a=1,
     * b=x=y}. Pairs without '=' are dropped, and a later duplicate key replaces the earlier one.
     * getQuery returns the query already percent-decoded.
     */
    public static Map<String, String> getQueryParametersFromUrl(String url)
            throws IllegalArgumentException {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        Log.d("KUZU", "url=" + url);
        // URI.create throws IllegalArgumentException for a malformed string, for example one with
        // a raw space, which matches the declared throws.
        URI uri = URI.create(url);
        String query = uri.getQuery();
        if (query == null) {
            // A URL with no query gives an immutable empty map, while any query gives a mutable
            // HashMap.
            return Collections.emptyMap();
        }

        String[] pairs = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String s : pairs) {
            int idx = s.indexOf('=');
            if (idx != -1) {
                map.put(s.substring(0, idx), s.substring(idx + 1));
            }
        }
        return map;
    }
}

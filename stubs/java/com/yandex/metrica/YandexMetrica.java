/*
 * Stand-in for the AppMetrica analytics SDK (com.yandex.metrica). The served SDK rejects the app's
 * literal key "YOUR_APPMETRICA_API_KEY" and would stop the app at start; this plain stand-in of an
 * analytics service sends nothing and only holds the activated configuration and whether activity
 * tracking was asked for.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private static YandexMetricaConfig config;
    private static boolean activityAutoTracking = false;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig activatedConfig) {
        config = activatedConfig;
    }

    public static synchronized void enableActivityAutoTracking(Application application) {
        activityAutoTracking = true;
    }
}

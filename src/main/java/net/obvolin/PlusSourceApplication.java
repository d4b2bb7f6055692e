/*
 * Sets up third-party services once per process at startup. It initialises OneSignal push with
 * verbose logging, builds the SmartCropper image detector, and activates Yandex AppMetrica with
 * activity auto-tracking. When a notification is tapped and it carries a launch URL, the app
 * reopens through ActivitySplash with that URL as an extra. The device model and operator are sent
 * to OneSignal as user tags.
 */
package net.obvolin;

import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashMap;

import me.pqpo.smartcropperlib.SmartCropper;

import net.obvolin.activities.ActivitySplash;
import net.obvolin.helpers.DeviceUtil;

public class PlusSourceApplication extends MultiDexApplication {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
     private static final String YANDEX_APPMETRICA_KEY = "YOUR_APPMETRICA_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        initializeOneSignal();
        // Any failure to build the detector is swallowed, so startup continues without it.
        try {
            SmartCropper.buildImageDetector(this);
        } catch (Exception ignored){}
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(YANDEX_APPMETRICA_KEY).build();
        YandexMetrica.activate(getApplicationContext(), config);
        // Called after activate, passing the Application itself rather than an activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }

    private void initializeOneSignal() {
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
        OneSignal.getNotifications().addClickListener(event -> {
            String launchUrl = event.getNotification().getLaunchURL();
            // A null or empty launch URL is ignored, so a notification without one opens nothing
            // here.
            if(launchUrl != null && !launchUrl.equals("")) {
                Intent intent = new Intent(PlusSourceApplication.this, ActivitySplash.class);
                intent.putExtra("notification_url", launchUrl );
                intent.setAction(Intent.ACTION_VIEW);
                // NEW_TASK is required because the start comes from the Application context, not
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        DeviceUtil deviceUtil = DeviceUtil.getInstance();
        // Double-brace initialisation builds an anonymous HashMap holding both tags in a single
        // call.
        OneSignal.getUser().addTags(new HashMap<String, String>() {{
            put("model", deviceUtil.getDeviceName());
            put("operator", deviceUtil.getOperator(PlusSourceApplication.this));
        }});
    }
}

/*
 * Acts as the entry screen. Without connectivity it opens ActivityNoConnection and closes itself.
 * Otherwise, if the launching intent carries a "notification_url" extra, that URL is handed to
 * Url2Intent for routing. With no such extra, it waits SPLASH_DISPLAY_LENGTH milliseconds and then
 * opens the login screen or the home screen depending on login state. It also records the carrier
 * and device name as Firebase Analytics user properties.
 */
package net.obvolin.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import net.obvolin.BaseActivity;
import net.obvolin.R;
import net.obvolin.helpers.Base;
import net.obvolin.helpers.DeviceUtil;
import net.obvolin.helpers.Url2Intent;

public class ActivitySplash extends BaseActivity {
    Context context;
    Base base;
    /**
     * Delay in milliseconds before leaving the splash; 2000 means 2 seconds.
     */
    int SPLASH_DISPLAY_LENGTH = 2000;
    String unix_time;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = Base.getInstance();
        // get context
        context = getApplicationContext();
        // check network connectivity
        if (!isOnline(context)) {
            showAlertToast(getString(R.string.error_nc_active_4));
            // start activity
            Intent intent = new Intent(this, ActivityNoConnection.class);
            // CLEAR_TOP together with NO_HISTORY leaves no extra screens behind the no-connection
            // page, and finish() removes the splash itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            unix_time = String.valueOf(getUnixTime());
            // run code for next page
            navigateToNextScreen();
            setContentView(R.layout.activity_splash);
            DeviceUtil deviceUtil = DeviceUtil.getInstance();
            getmFirebaseAnalytics().setUserProperty("carrier_name", deviceUtil.getOperator(this));
            getmFirebaseAnalytics().setUserProperty("device_name", deviceUtil.getDeviceName());
        }
    }

    public void navigateToNextScreen() {
        Url2Intent url2Intent = Url2Intent.getInstance();
        url2Intent.setContext(context);
        Intent inten = this.getIntent();
        if (inten.hasExtra("notification_url")) {
            String notification_url = inten.getStringExtra("notification_url");
            // The notification path skips both the delay and the login check here, passing this
            // activity so Url2Intent can start the target.
            url2Intent.parseUrl(notification_url, this);
        } else {
            startRunnable();
        }
    }

    private void startRunnable() {
        /* After the splash delay, open the login screen or the home screen
         * and close this Splash-Screen.*/
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Login state is read when the delay ends, not when the splash was created.
                if(!isLoggedIn(  )){
                    taskStartLogin();
                }else{
                    Intent intent = new Intent(ActivitySplash.this, ActivityHome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Finishing stops Back from the home screen returning to the splash.
                    ActivitySplash.this.finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // Back or a finish during the delay drops the pending move to login or home.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

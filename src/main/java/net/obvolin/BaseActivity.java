/*
 * Gives all activities a shared setup: onCreate keeps the activity's own inflater, a Firebase
 * Analytics handle and a Swipe detector, registers the activity with the ads singleton and reads
 * the OneSignal id. Subclasses then get helpers for page-view logging, alerts, navigation, a
 * blocking progress dialog and device request headers. The fields filled in onCreate are read
 * later by getLayoutInflater, the tracking methods, dispatchTouchEvent and getDeviceHeaders, so
 * those must only run after super.onCreate. uiBlock and uiRelase share one dialog field and work
 * as a pair around long work. Several helpers swallow exceptions, so a failing dialog, swipe or
 * settings intent does not crash the screen.
 */
package net.obvolin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.pwittchen.swipe.library.rx2.Swipe;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.helpers.DeviceUtil;
import net.obvolin.helpers.Settings;
import net.obvolin.helpers.UserActions;
import net.obvolin.lib.ads.ads;
import net.obvolin.models.ModelUser;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Base activity for all other activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public String AdsID ="";



    private FirebaseAnalytics mFirebaseAnalytics;



    public LayoutInflater layoutInflater;
    public Swipe swipe;

    /**
     * Single progress dialog shared by uiBlock and uiRelase; it is created on the first uiBlock
     * call and reused after that.
     */
    AlertDialog dialog;
    /**
     * Replaced in onCreate by the OneSignal id and sent as the PlayerID header; it stays empty
     * only if getDeviceHeaders runs before onCreate.
     */
    String oneSignalPlayerID = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's own inflater (its theme and AppCompat's view factory), returned by the
        // getLayoutInflater override below; it is null until this line runs.
        layoutInflater = LayoutInflater.from(this);

        loginCheck();
        initFirebase();
        // Swipe detector that dispatchTouchEvent feeds with every touch, built with the two values
        // shown.
        swipe = new Swipe(60, 150);
        ads.getInstance().setAdsID(this);




        oneSignalPlayerID        = OneSignal.getUser().getOnesignalId();
    }

    private void initFirebase()
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    public FirebaseAnalytics getmFirebaseAnalytics()
    {
        return mFirebaseAnalytics;
    }

    /**
     * Tracks visitor on login page
     * @param page_name
     */
    public void trackLoginVisit(String page_name)
    {
        // No user lookup happens here, unlike trackUserVisit, so this works when no user is stored
        // yet.
        Bundle bundle = new Bundle();
        bundle.putString("PageInfo", page_name);
        mFirebaseAnalytics.logEvent("PageView", bundle);
    }

    /**
     * Tracks user on wathing pages.
     * @param page_name
     */
    public void trackUserVisit(String page_name)
    {
        // The stored user is looked up on every call; its name and member id go into the same
        // PageView event, so every page log shares one event name.
        ModelUser modelUser = UserActions.getInstance().getModelUser(this);
        Bundle bundle = new Bundle();
        bundle.putString("MemberName", modelUser.getUsername());
        bundle.putString("PageInfo",page_name);
        bundle.putInt("MemberID", modelUser.getMemberID());
        mFirebaseAnalytics.logEvent("PageView", bundle);
    }

    /**
     * Tracks member on pages with far more details
     * @param page_name
     * @param projeTitle
     * @param taskTitle
     * @param pointName
     * @param pointCity
     * @param pointDistrict
     */
    public void trackUserVisit(String page_name
                ,String projeTitle
                ,String taskTitle
                ,String pointName
                ,String pointCity
                ,String pointDistrict)
    {
        ModelUser modelUser = UserActions.getInstance().getModelUser(this);

        Bundle bundle = new Bundle();
        bundle.putString("MemberName", modelUser.getUsername());
        bundle.putString("PageInfo",page_name);
        bundle.putInt("MemberID", modelUser.getMemberID());
        // Context fields are passed as given; Bundle accepts null strings, so a missing title is
        // simply logged as null.
        bundle.putString("ProjectTitle",projeTitle);
        bundle.putString("TaskTitle",taskTitle);
        bundle.putString("PointName",pointName);
        bundle.putString("PointCity",pointCity);
        bundle.putString("PointDistrict",pointDistrict);
        mFirebaseAnalytics.logEvent("PageView", bundle);
    }
    public void trackUserVisit(
            String page_name
            ,String projeTitle
            ,String taskTitle
            ,String pointName
            ,String pointCity
            ,String pointDistrict
            ,String groupName)
    {
        // Same event as the six-argument overload, with GroupName added.
        ModelUser modelUser = UserActions.getInstance().getModelUser(this);

        Bundle bundle = new Bundle();
        bundle.putString("MemberName", modelUser.getUsername());
        bundle.putString("PageInfo",page_name);
        bundle.putInt("MemberID", modelUser.getMemberID());
        bundle.putString("ProjectTitle",projeTitle);
        bundle.putString("TaskTitle",taskTitle);
        bundle.putString("PointName",pointName);
        bundle.putString("PointCity",pointCity);
        bundle.putString("PointDistrict",pointDistrict);
        bundle.putString("GroupName",groupName);
        mFirebaseAnalytics.logEvent("PageView", bundle);
    }


    /**
     * Turns on full screen for activities.
     */
    private void makeFullScreen()
    {
        // requestWindowFeature only takes effect before content is added, so this must run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Checks if there is an internet connection by checking whether the active network
     * uses a Wi-Fi or cellular transport.
     * @param context The context from which this method was called
     * @return true if the user is online, false if not
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            // not connected to the internet
            return false;
        }
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Counts only Wi-Fi or cellular transports; any other transport, or null capabilities when
        // the network is lost between the two calls, gives false.
        boolean hasInternetAccess = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        if (hasInternetAccess) {
            // connected to the internet
            return true;
        } else {
            // not connected to the internet
            return false;
        }
    }


    public boolean isLoggedIn()
    {
        Settings cSettings = Settings.getInstance();
        // Settings is a singleton, so its context is set again on every call before the read.
        cSettings.setContext(this);

        Boolean is_logged = false;
        // Defaults to false when the key was never written, so a fresh install reads as logged
        // out.
        is_logged = cSettings.getBoolen("user_login",false);
        if(is_logged)
        {
            return true;
        }
        return false;
    }
    public void taskStartLogin()
    {
        Intent intent =new Intent(this, ActivityLogin.class);
        // The finish() call after starting the login screen removes the current screen, so Back
        // does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void showAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Not cancelable, so Back and outside taps do nothing; the OK button closes it, since
        // dialog buttons dismiss by default even with this empty listener.
        builder.setCancelable(false);
        builder.setPositiveButton( getString(R.string.g_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }
    public void showAlertSweat(String message)
    {
        new Sweetalert(this, Sweetalert.WARNING_TYPE)
                .setContentText(message)
                .showConfirmButton(true)
                .setConfirmText(getString(R.string.g_ok))
                .setConfirmClickListener(new Sweetalert.OnSweetClickListener() {
                    @Override
                    public void onClick(Sweetalert sDialog) {
                        try {
                            // Any exception from the dismiss animation is ignored.
                            sDialog.dismissWithAnimation();
                        }catch (Exception ep){}
                    }
                })
                .show();
    }

    /**
     * Only shows a message using toast.
     * @param message
     */
    public void showAlertToast(String message) {
        Toast.makeText(this,message, Toast.LENGTH_LONG).show();
    }
    public void showExitMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.g_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // finishAffinity closes every activity of this task, then System.exit ends the
                // process; with no other button and cancel off, the dialog stays until Yes is
                // tapped.
                finishAffinity();
                System.exit(0);
            }
        });
        builder.show();
    }



    public void taskHome()
    {
        Intent intent =new Intent(this, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    @Override
    public LayoutInflater getLayoutInflater() {
        // Every inflation through getLayoutInflater uses the activity's inflater kept in onCreate.
        return layoutInflater;


    }

    /**
     * Builds a new map on every call with four device headers; the PlayerID value is whatever
     * OneSignal returned in onCreate.
     */
    public Map<String, String> getDeviceHeaders() {
        DeviceUtil deviceUtil = DeviceUtil.getInstance();
        Map<String, String> deviceHeaders = new HashMap<>();
        deviceHeaders.put("Device-Params-AndroidID", deviceUtil.getAndroidID(this));
        deviceHeaders.put("Device-Params-Android-Release", Build.VERSION.RELEASE);
        deviceHeaders.put("Device-Params-Manufacturer", Build.MANUFACTURER);
        deviceHeaders.put("Device-Params-PlayerID", oneSignalPlayerID);
        return deviceHeaders;
    }


    private void loginCheck()
    {

    }


    public void uiBlock(ViewGroup viewGroup)
    {

        // A fresh view is inflated on every call, but it only reaches the dialog when the dialog
        // is first created below; later calls keep showing the first view.
        View dialogView =  layoutInflater.inflate(R.layout.custom_progress_dialog_one, viewGroup, false);
        AlertDialog.Builder alBuilder=new AlertDialog.Builder(this);

        alBuilder.setCancelable(false);
        alBuilder.setView(dialogView);
        if(dialog == null )
        {
            dialog= alBuilder.create();
        }
        // Showing is skipped when the dialog is already visible, so repeated uiBlock calls never
        // stack dialogs.
        if(dialog.isShowing() == false)
        {
            try {
                dialog.show();
                Window window = dialog.getWindow();
                // The window background is swapped for the empty drawable, then the window is
                // resized to wrap the progress view; any failure in show or layout is dropped by
                // the catch.
                window.setBackgroundDrawableResource(R.drawable.empty);
                if(window != null)
                {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width   = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height  = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(layoutParams);
                }

            }catch (Exception ep)
            {
            }
        }

    }
    public void uiRelase()
    {
        try {
            // If uiBlock was never called the dialog is null; the exception this raises is caught,
            // so the call then does nothing.
            if(dialog.isShowing() == true)
            {
                dialog.dismiss();
            }
        }catch (Exception ep){
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        try {
            // The touch goes to the Swipe detector first; its exceptions are dropped so the event
            // still reaches normal view dispatch below.
            swipe.dispatchTouchEvent(event);
        }catch (Exception ep)
        {

        }
        return super.dispatchTouchEvent(event);
    }


    public long getUnixTime()
    {
        // Integer division truncates to whole seconds, e.g. 12,999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }



    public void promptOneSignal()
    {
        try {
            // Posting to the UI thread lets callers on any thread trigger the prompt.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Asks only while OneSignal reports the prompt can still be shown; false turns
                    // off its fallback to settings, and Continue.none() ignores the outcome.
                    if (OneSignal.getNotifications().getCanRequestPermission()) {
                        OneSignal.getNotifications().requestPermission(false, Continue.none());
                    }
                }
            });
        }catch (Exception ep){}
    }



    public void GPSAlert()
    {
        // Two-button dialog: confirm opens location settings, and cancel rebuilds the activity so
        // it checks again.
        new Sweetalert(this, Sweetalert.WARNING_TYPE)
                .setTitleText("Lokasyon Ayarları")
                .setContentText("Telefonunuzda lokasyon ayarları kapalı!  Devam etmeden önce lütfen lokasyon ayarlarını aktive edin")
                .showCancelButton(true)
                .showConfirmButton(true)
                 .setConfirmText("Ayarlar")
                .setConfirmClickListener(new Sweetalert.OnSweetClickListener() {
                    @Override
                    public void onClick(Sweetalert sDialog) {
                        try {
                            sDialog.dismissWithAnimation();
                        }catch (Exception ep){}

                        try{
                            // Opens the system location source settings by action string, then
                            // finishes this activity.
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            finish();
                        }catch (Exception ep){}
                    }
                })
                .setCancelButton("Tekrar Kontrol Et", new Sweetalert.OnSweetClickListener() {
                    @Override
                    public void onClick(Sweetalert sweetAlertDialog) {
                        try {
                            sweetAlertDialog.dismiss();
                        }catch (Exception ep){}

                        try{
                            // recreate() rebuilds the activity and runs onCreate again.
                            recreate();
                        }catch (Exception ep){}

                    }
                })
                .show();
    }

}

/*
 * Routes navigation-drawer selections to actions on the hosting screen. doClicks maps a menu item
 * id to one handler. Most handlers reload the ActivityHome WebView with a server page, passing the
 * user's token hash, token, member id and last latitude/longitude as query parameters along with
 * the device headers. Other handlers open a chat link or log the user out. Every handler except
 * startHome casts the stored activity to ActivityHome, so they assume the menu is hosted by that
 * screen.
 */
package net.obvolin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.Settings;

public class MenuItems {
    /**
     * Hosting screen given at construction; every handler reads its fields or starts intents from
     * it.
     */
    Activity activity;

    public MenuItems(Activity activity) {
        this.activity = activity;
    }

    public void startHome() {
        // Compares the simple class name, so on ActivityHome the WebView reloads in place instead
        // of launching a second home screen.
        if(activity.getClass().getSimpleName().equals("ActivityHome")) {
            ActivityHome myact = (ActivityHome) activity;
            // Blocks the UI on vg before the page load starts; startPendingItems loads without
            // this step.
            myact.uiBlock(myact.vg);
            myact.webView.loadUrl(
                Config.getInstance().UrlHome+"?Tokenhash="+myact.modelUser.getTokenHash()+"&Token="+myact.modelUser.getToken()+"&Tokenuserid="+myact.modelUser.getMemberID()+"&lat="+myact.last_location.getLat()+"&lon="+myact.last_location.getLon(), myact.getDeviceHeaders()
            );
        } else {
            Intent home = new Intent(activity, ActivityHome.class);
            // NEW_TASK lets this start work from whatever activity currently hosts the menu.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(home);
        }
    }

    public void startPendingItems() {
        ActivityHome myact = (ActivityHome) activity;
        myact.webView.loadUrl(
                Config.getInstance().UrlPending+"?Tokenhash="+myact.modelUser.getTokenHash()+"&Token="+myact.modelUser.getToken()+"&Tokenuserid="+myact.modelUser.getMemberID()+"&lat="+myact.last_location.getLat()+"&lon="+myact.last_location.getLon(), myact.getDeviceHeaders()
        );
    }

    public void doLogout() {
        ActivityHome myact = (ActivityHome) activity;
        // Logout is refused while actions holds any row, so even one unsent file keeps the session
        // alive and only shows an alert.
        if(myact.actions.getRows().size()>0) {
            myact.showAlertSweat("Henüz göndermediğiniz dosyalar mevcut. Çıkış yapamdan önce lütfen bekleyen dosyalarınızı yollayın");
        } else {
            // Settings is a shared instance, so it gets the context before the four stored login,
            // user data and token keys are deleted.
            Settings settings = Settings.getInstance();
            settings.setContext(activity);
            settings.deleteKey("user_login");
            settings.deleteKey("user_data");
            settings.deleteKey("user_token");
            settings.deleteKey("user_token_seed");
            Intent login = new Intent(activity, ActivityLogin.class);
            // NO_HISTORY keeps the login screen off the back stack once the user leaves it, and
            // CLEAR_TOP removes activities above an existing login instance.
            login.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(login);
        }
    }

    public void startAbout() {
        ActivityHome myact = (ActivityHome) activity;
        myact.uiBlock(myact.vg);
        // Same query string as the home page, plus an app_version parameter.
        myact.webView.loadUrl(
                Config.getInstance().UrlAbout+"?Tokenhash="+myact.modelUser.getTokenHash()+"&Token="+myact.modelUser.getToken()+"&Tokenuserid="+myact.modelUser.getMemberID()+"&lat="+myact.last_location.getLat()+"&lon="+myact.last_location.getLon()+"&app_version=1.4.24_112", myact.getDeviceHeaders()
        );
    }

    public void startWhatsapp() {
        ActivityHome myact = (ActivityHome) activity;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send/?phone=905550000000&text=Merhaba"));
        myact.startActivity(browserIntent);
    }

    /**
     * An id with no matching branch falls through and does nothing.
     */
    public void doClicks(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_home) {
            startHome();
        } else if (id == R.id.nav_home_about_info) {
            startAbout();
        } else if (id == R.id.nav_home_pending) {
            startPendingItems();
        } else if (id == R.id.nav_home_logut) {
            doLogout();
        } else if (id == R.id.nav_home_whatsapp) {
            startWhatsapp();
        }
    }

}

/*
 * Routes a URL string to an activity. It strips whitespace, and rejects an invalid URL by showing
 * an error toast and opening the login screen. An http or https link on the configured host opens
 * the home screen with an address chosen from the path, and any other URL goes to the system
 * through ACTION_VIEW. setContext must be called before parseUrl, since every toast and
 * startActivity uses the stored context. Each routing branch finishes the given activity after
 * starting the next one.
 */
package net.obvolin.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.models.ModelUser;

public class Url2Intent {
    private static Url2Intent instance;

    public static Url2Intent getInstance() {
        if (instance == null) {
            instance = new Url2Intent();
        }

        return instance;
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    UserActions userActions;
    public ModelUser modelUser;
    private boolean slideUp = false;

    public void setSlideUp(boolean slideUp) {
        this.slideUp = slideUp;
    }

    public void parseUrl(String url, Activity activity) {
        url = url.replaceAll("\\s+", "");
        url = url.replaceAll(" ", "");

        // An invalid URL stops here, and the passed activity is not finished in this branch.
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(context, context.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "valid_url"), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, ActivityLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            Uri deepLinkPath = Uri.parse(url);
            String path = deepLinkPath.getPath();
            // getPath can be null for opaque URIs, and '/' then falls to the generic home branch
            // below.
            if (path == null) {
                path = "/";
            }

            userActions = UserActions.getInstance();
            // UserActions points Settings at this activity and shows a dialog when no login flag
            // is stored, but routing goes on either way.
            modelUser = userActions.getModelUser(activity);

            // The host comparison ignores case but is exact, so 'appsite.example' without 'www',
            // or any other subdomain, takes the ACTION_VIEW branch.
            if ((URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) && baseurl.equalsIgnoreCase(deepLinkPath.getHost())) {

                // Only exact paths match, so '/push/profile/' with a trailing slash takes the
                // generic branch.
                if (path.equals("/push/profile")) {
                    Intent intent = new Intent(context, ActivityHome.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra holds an address from Config, not the incoming link.
                    intent.putExtra("url", Config.getInstance().UrlProfile);
                    context.startActivity(intent);
                    activity.finish();
                } else if (path.equals("/push/active")) {
                    Intent intent = new Intent(context, ActivityHome.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", Config.getInstance().UrlActive);
                    context.startActivity(intent);
                    activity.finish();
                } else if (path.equals("/push/accept")) {
                    // No url extra is passed here, so the home screen chooses what to load.
                    Intent intent = new Intent(context, ActivityHome.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    activity.finish();
                } else {
                    Intent intent = new Intent(context, ActivityHome.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Home adds the user's tokens to this address, so it is loaded over https only.
                    intent.putExtra("url", url.replaceFirst("(?i)^http://", "https://"));
                    context.startActivity(intent);
                    activity.finish();
                }
            } else {
                // Other hosts and non-http schemes go to whatever app handles ACTION_VIEW;
                // startActivity throws ActivityNotFoundException if none does.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                activity.finish();
            }
        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            activity.finish();
        }
    }
    /**
     * This is compared with the parsed host only, so it must hold no scheme or path.
     */
    private String baseurl = "www.appsite.example";
}

/*
 * Shared UI and device helpers reached through one lazily created instance: recursive tag search
 * over a view tree, a connectivity check, full-screen window setup, exit dialogs and pixel/dp
 * conversion based on the screen's horizontal dpi. The three dialog methods send their exit button
 * through exitApp, which ends the activity stack and then the process, so nothing runs after that
 * button is pressed.
 */
package net.obvolin.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class Base {
    private static Base instance = null;
    private Context context;
    public static Base getInstance()
    {
        if(instance==null)
            instance = new Base();
        return  instance;
    }
    /**
     * Walks the tree depth-first and returns every descendant whose tag equals the given string;
     * root itself is never tested. A group's own match is added after its children's matches, so
     * for root > A(tag "x") > B(tag "x") the result is [B, A]. A group with no children gives an
     * empty list.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }
    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network, meaning no connection, gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * Hides the title bar and sets the full-screen flag. requestWindowFeature must run before the
     * activity sets its content view, so call this early in onCreate; if it throws, the flag step
     * is skipped and the exception is ignored.
     */
    public  void makeFullScreen(Activity activity)
    {
        try {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Shows a dialog that back and outside touches cannot dismiss, and its only button calls
     * exitApp, so the message ends the app; message and buttonText are string resource ids.
     */
    public void displayExistMessage(Activity activity, int message, int buttonText)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(activity.getString(message));
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                activity.getString(buttonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp(activity);
                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
    /**
     * Same as displayExistMessage but takes the message as literal text, such as one received at
     * run time; the button label is still a resource id.
     */
    public void displayExistMessageWithText(Activity activity, String message, int buttonText)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(message);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                activity.getString(buttonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp(activity);
                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
    /**
     * finishAffinity closes this activity and those below it in the task with the same affinity;
     * System.exit(0) then ends the process, so code after a call to this method does not run.
     */
    public void exitApp(Activity activity)
    {
        activity.finishAffinity();
        System.exit(0);
    }
    /**
     * Two-button confirmation: the first label exits the app, the second has an empty listener, so
     * pressing it only closes the dialog, which AlertDialog buttons do by default.
     */
    public void showExitBox(Activity activity, int message, int buttonText1, int buttontext2)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(activity.getString(message));
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                activity.getString(buttonText1),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp(activity);
                    }
                });
        builder1.setNegativeButton(
                activity.getString(buttontext2),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
    /**
     * Divides pixels by xdpi/160, using the screen's horizontal physical dots per inch rather than
     * its density value. With xdpi 320 the factor is 2, so 100 gives 50; the float result is
     * rounded to the nearest int.
     */
    public int pxToDp(int pxValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.xdpi;
        return Math.round(((float) pxValue) / (density / DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * Multiplies by the same xdpi/160 factor that pxToDp divides by, so it converts dp to px:
     * with xdpi 320, 100 becomes 200.
     */
    public int dpToPx(int dpValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.xdpi;
        return Math.round(((float) dpValue) * (density / DisplayMetrics.DENSITY_DEFAULT));
    }
}

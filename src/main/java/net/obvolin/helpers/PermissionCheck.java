/*
 * Static permission checks that either report a runtime permission as granted, or request it from
 * the user and report false; the two storage checks grant unconditionally.
 */
package net.obvolin.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import net.obvolin.BaseActivity;

public class PermissionCheck {
    public static boolean readAndWriteExternalStorage=false;
    private static final int STORAGE_PERMISSION_CODE = 23;
    /**
     * Sets the flag and returns true without any check, so callers always proceed.
     */
    public static boolean readAndWriteExternalStorage(Context context)
    {
        readAndWriteExternalStorage = true;
        return true;
    }
    public static boolean externalStoragePermission(Context context) {
        return true;
    }
    /**
     * The context must be an Activity because of the cast. When the permission is not granted, the
     * request is shown and false is returned at once; the answer arrives later in the activity's
     * onRequestPermissionsResult with request code 2, so a caller that wants to go on after
     * approval must handle it there.
     */
    public static boolean internet(Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{Manifest.permission.INTERNET}, 2);

            return false;
        }else{
            return true;
        }
    }
    /**
     * Same pattern as internet with request code 3, so the activity can tell the camera answer
     * apart.
     */
    public static boolean cameraPermission(Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{Manifest.permission.CAMERA}, 3);
            return false;
        }else{
            return true;
        }
    }
    /**
     * Asks for fine location only, under request code 4.
     */
    public static boolean locationPermission(Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Uses request code 5 for the RECORD_AUDIO request.
     */
    public static boolean audioPermission(Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 5);
            return false;
        }else{
            return true;
        }
    }
}

/*
 * Shrinks camera and gallery bitmaps and writes them out as JPEG files. getResizedBitmap scales a
 * bitmap down to fit a width and height box, keeping its proportions; getResizedBitmapSize keeps
 * scaling it down until its JPEG encoding fits a size limit in kilobytes; bitmapToFile writes the
 * bitmap to a file with the same JPEG quality, so a bitmap that fit the limit gives a file that
 * fits it too.
 */
package net.obvolin.lib.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.obvolin.R;

public class ImageEditor {

    /**
     * JPEG quality used both to measure the encoded size and to write the file.
     */
    static final int JPEG_QUALITY = 90;

    /**
     * Never enlarges: a bitmap already inside the box is returned as it is. A side whose limit is
     * 0 or less is not limited, the same meaning the picture fields give such values; e.g. 4000x3000
     * into 1600x1600 gives 1600x1200.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float ratio = 1f;
        if (maxWidth > 0) {
            ratio = Math.min(ratio, (float) maxWidth / width);
        }
        if (maxHeight > 0) {
            ratio = Math.min(ratio, (float) maxHeight / height);
        }
        if (ratio >= 1f) {
            return bitmap;
        }

        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The limit is in kilobytes, the unit the same value has in the picker builder's compress
     * call; 0 or less means no limit. The size is measured by encoding in memory, so the file at
     * path need not exist yet (the camera callers write it afterwards with bitmapToFile). Each
     * step scales both sides by the square root of limit/size, at most 0.9, until the encoding
     * fits or the bitmap is 1x1.
     */
    public Bitmap getResizedBitmapSize(Bitmap bitmap, String path, int limit) {
        if (limit <= 0) {
            return bitmap;
        }
        long limitBytes = limit * 1024L;

        long size = encodedSize(bitmap);
        while (size > limitBytes && (bitmap.getWidth() > 1 || bitmap.getHeight() > 1)) {
            double factor = Math.min(0.9, Math.sqrt((double) limitBytes / size));
            int newWidth = Math.max(1, (int) (bitmap.getWidth() * factor));
            int newHeight = Math.max(1, (int) (bitmap.getHeight() * factor));
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            size = encodedSize(bitmap);
        }
        return bitmap;
    }

    private long encodedSize(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
        return bos.size();
    }

    /**
     * Writes over any file already at that path and returns the same File. If writing fails, the
     * error is shown as a toast on the activity's UI thread and the File is still returned.
     */
    public static File bitmapToFile(Activity activity, Bitmap bitmap, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            fos.flush();
        } catch (IOException ex) {
            final String message = activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
        return file;
    }
}

/*
 * Reads EXIF metadata from a file for callers that have no BaseFragment to ask, such as
 * ActivityHome. It copies the same 25 tags as BaseFragment.getFileExif, keyed by the tag names,
 * adds file_path and file_size, and returns the map as JSON.
 */
package net.obvolin.lib.image;

import android.util.ArrayMap;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

public class ExiftData {

    /**
     * The 25 EXIF tags copied into every result, keyed by these tag names; BaseFragment.getFileExif
     * reads the same list.
     */
    public static final String[] exif_attributes = new String[]{
            ExifInterface.TAG_F_NUMBER
            , ExifInterface.TAG_DATETIME
            , ExifInterface.TAG_DATETIME_DIGITIZED
            , ExifInterface.TAG_EXPOSURE_TIME
            , ExifInterface.TAG_FLASH
            , ExifInterface.TAG_FOCAL_LENGTH
            , ExifInterface.TAG_GPS_ALTITUDE
            , ExifInterface.TAG_GPS_ALTITUDE_REF
            , ExifInterface.TAG_GPS_DATESTAMP
            , ExifInterface.TAG_GPS_LATITUDE
            , ExifInterface.TAG_GPS_LATITUDE_REF
            , ExifInterface.TAG_GPS_LONGITUDE
            , ExifInterface.TAG_GPS_LONGITUDE_REF
            , ExifInterface.TAG_GPS_PROCESSING_METHOD
            , ExifInterface.TAG_GPS_TIMESTAMP
            , ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY
            , ExifInterface.TAG_MAKE
            , ExifInterface.TAG_MODEL
            , ExifInterface.TAG_SUBSEC_TIME
            , ExifInterface.TAG_SUBSEC_TIME_DIGITIZED
            , ExifInterface.TAG_SUBSEC_TIME_ORIGINAL
            , ExifInterface.TAG_WHITE_BALANCE
            , ExifInterface.TAG_BRIGHTNESS_VALUE
            , ExifInterface.TAG_ORIENTATION
            , ExifInterface.TAG_LENS_MODEL
    };

    /**
     * Tags absent from the file map to null, which Gson leaves out of the JSON. With no screen to
     * show a toast on, an IOException (for example a missing file) is only logged, and the empty
     * or partly filled map is returned, e.g. "{}".
     */
    public String getFileExifAsJson(String path) {
        ArrayMap<String, String> map = new ArrayMap<>();

        try {
            File file = new File(path);

            ExifInterface ei = new ExifInterface(path);

            for (int i = 0; i < exif_attributes.length; i++) {
                String v = exif_attributes[i];
                map.put(v, ei.getAttribute(v));
            }

            map.put("file_path", file.getAbsolutePath());
            map.put("file_size", String.valueOf(file.length()));

        } catch (IOException ex) {
            Log.e("ExiftData", "getFileExifAsJson: " + ex.getMessage());
        }

        return new GsonBuilder().create().toJson(map);
    }
}

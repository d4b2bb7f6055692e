/*
 * Stand-in for the SmartCropper library (me.pqpo.smartcropperlib), which no registry serves here.
 * The original finds a document's edges with a native model that is not served either, so
 * buildImageDetector loads nothing, and CropImageView starts with the whole image as its crop.
 */
package me.pqpo.smartcropperlib;

import android.content.Context;

public class SmartCropper {
    private SmartCropper() {
    }

    /**
     * Loads no detector: the native edge model is not available.
     */
    public static void buildImageDetector(Context context) {
    }
}

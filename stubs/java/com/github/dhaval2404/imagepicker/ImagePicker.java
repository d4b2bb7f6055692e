/*
 * Stand-in for the ImagePicker library (com.github.dhaval2404.imagepicker), which no registry
 * serves here. Only what the app calls, in the Kotlin form the app uses from Java
 * (ImagePicker.Companion.with(activity)): a builder that starts a gallery pick through
 * ImagePickerActivity for a request code (2404 when none is given). The pick comes back to the
 * calling activity as a file: Uri of a local copy within the builder's size and kb limits, or
 * with result code 64 and an error that getError reads.
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    static final int REQUEST_CODE = 2404;
    static final int RESULT_ERROR = 64;
    static final String EXTRA_ERROR = "imagepicker.error";
    static final String EXTRA_MAX_KB = "imagepicker.max_kb";
    static final String EXTRA_MAX_WIDTH = "imagepicker.max_width";
    static final String EXTRA_MAX_HEIGHT = "imagepicker.max_height";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }

        /**
         * The error message of a result that came back with result code 64.
         */
        public String getError(Intent data) {
            String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
            return error != null ? error : "Unknown error";
        }
    }

    public static class Builder {
        private final Activity activity;
        private int maxKb = 0;
        private int maxWidth = 0;
        private int maxHeight = 0;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The picked image is re-compressed to at most this many kilobytes.
         */
        public Builder compress(int maxKb) {
            this.maxKb = maxKb;
            return this;
        }

        /**
         * The picked image is scaled down to fit within width x height.
         */
        public Builder maxResultSize(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        /**
         * Picks from the gallery, the only source this stand-in offers.
         */
        public Builder galleryOnly() {
            return this;
        }

        public void start() {
            start(REQUEST_CODE);
        }

        public void start(int requestCode) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(EXTRA_MAX_KB, maxKb);
            intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
            intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}

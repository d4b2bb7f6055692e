/*
 * Keeps the host window in fullscreen and reads EXIF metadata from image files. The fragment is
 * its own Runnable: focus and volume-key calls post it to _handler after a delay, run re-applies
 * the fullscreen flags, and onStop cancels any pending post. The listener registered by
 * makeFullScreen re-enters fullscreen whenever the system clears the flag, until
 * makeExitFullScreen removes it. getFileExif builds a tag-to-value map that the string and JSON
 * variants reformat.
 */
package net.obvolin;

import android.app.Activity;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;

import net.obvolin.lib.image.ExiftData;

import java.io.File;
import java.io.IOException;

/**
 * BaseFragment for all fragments.
 */

public class BaseFragment extends Fragment implements Runnable {

    /**
     * The 25 EXIF tags copied into every getFileExif result, keyed by these tag names.
     */
    String[] exif_attributes = ExiftData.exif_attributes;

    /**
     * Carries only this fragment as its Runnable, so removeCallbacks(this) clears every pending
     * fullscreen re-apply.
     */
    private Handler _handler = new Handler();

    public void makeFullScreen() {
        setFullscreen();
        registerSystemUiVisibility();
    }

    public void makeExitFullScreen() {
        unregisterSystemUiVisibility();
        exitFullscreen(this.getActivity());
    }

    /**
     * Fragment has no framework callback of this name, so this runs only when called; removing
     * before posting keeps at most one pending run, 300 ms after focus returns.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            _handler.removeCallbacks(this);
            _handler.postDelayed(this, 300);
        } else {
            _handler.removeCallbacks(this);
        }
    }

    public void onKeyDown(int keyCode) {
        // Only volume keys reschedule; the 500 ms post replaces any pending one.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            _handler.removeCallbacks(this);
            _handler.postDelayed(this, 500);
        }
    }

    @Override
    public void onStop() {
        _handler.removeCallbacks(this);
        super.onStop();
    }

    @Override
    public void run() {
        setFullscreen();
    }

    public void setFullscreen() {
        setFullscreen(this.getActivity());
    }

    public void setFullscreen(Activity activity) {
        // LAYOUT_FULLSCREEN lets content lay out under the status bar and FULLSCREEN hides it;
        // getActivity() must be non-null, so this only works while the fragment is attached.
        activity.getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void exitFullscreen(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every system UI flag at once.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void registerSystemUiVisibility() {
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        // re-enter fullscreen when the system leaves it
                        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setFullscreen();
                        }
                    }
                }

        );
    }

    private void unregisterSystemUiVisibility() {
        // Passing null removes the listener, so the system UI can then stay visible.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    public static boolean isImmersiveAvailable() {
        return true;
    }

    /**
     * Tags absent from the image map to null; file_path and file_size, in bytes, are added last.
     * On IOException a toast shows the message in place of {ERROR_CODE}, and the empty or partly
     * filled map is returned.
     */
    public ArrayMap<String, String> getFileExif(String path) {
        ArrayMap<String, String> map = new ArrayMap<>();

        try {

            File file = new File(path);

            ExifInterface ei = new ExifInterface(path);

            int i = 0;
            for (i = 0; i < exif_attributes.length; i++) {
                String v = exif_attributes[i];
                map.put(v, ei.getAttribute(v));
            }

            map.put("file_path", file.getAbsolutePath());
            map.put("file_size", String.valueOf(file.length()));

        } catch (IOException ex) {

            Toast.makeText(this.getActivity(), getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage()), Toast.LENGTH_LONG).show();
        }

        return map;
    }

    public String[] getFileExifAsString(String path) {
        ArrayMap<String, String> rc = getFileExif(path);

        // ArrayMap keeps entries in key-hash order, not insertion order, so the lines come out in
        // that order, e.g. file_size=2048.
        String[] list = new String[rc.size()];

        int i = 0;
        for (i = 0; i < list.length; i++) {
            list[i] = rc.keyAt(i) + "=" + rc.valueAt(i);
        }

        return list;
    }

    public String getFileExifAsJson(String path) {
        ArrayMap<String, String> rc = getFileExif(path);

        // Gson omits null values by default, so tags missing from the image do not appear in the
        // JSON.
        String json = new GsonBuilder().create().toJson(rc);
        return json;
    }
}

/*
 * Calls three helper classes directly under Robolectric, with no Home screen involved. It checks
 * that readFile and gzip write and read back the same UTF-8 text, and how both behave on a missing
 * path. It checks that ImageEditor fits a bitmap into bounds and under a JPEG size limit while
 * keeping proportions. It checks that GpsTracker reports a position only when location permission
 * is granted and a provider is enabled. Each test builds its own inputs, so they share no state.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import net.obvolin.helpers.GpsTracker;
import net.obvolin.lib.files.gzip;
import net.obvolin.lib.files.readFile;
import net.obvolin.lib.image.ImageEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {
    @Test
    public void gzipAndReadFileRoundTrip() throws Exception {
        // Files go in the Robolectric application's cache directory, which exists for each test
        // run.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File text = new File(dir, "text-1-2-3-4.txt");
        // The text holds non-ASCII characters, so the assertions also prove both helpers keep
        // UTF-8 intact.
        Files.write(text.toPath(), "{\"answer_text\":\"Çok iyi\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"answer_text\":\"Çok iyi\"}", new readFile().doIt(text.getPath()));
        // The gzip output is unpacked here with the standard GZIPInputStream rather than with a
        // helper, so the file has to be a plain gzip stream.
        assertTrue(new gzip().compressGzipFile(text.getPath(), text.getPath() + ".gz"));
        try (InputStream in = new GZIPInputStream(new FileInputStream(text.getPath() + ".gz"))) {
            assertEquals("{\"answer_text\":\"Çok iyi\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A missing input makes compressGzipFile return false instead of throwing, and readFile
        // then returns an empty string.
        assertFalse(new gzip().compressGzipFile(dir + "/missing", dir + "/missing.gz"));
        assertEquals("", new readFile().doIt(dir + "/missing"));
    }

    @Test
    public void imageEditorKeepsProportionsAndSizeLimit() {
        ImageEditor editor = new ImageEditor();
        Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The scale is limited by the wider side: 160 / 400 = 0.4, so the height becomes 300 × 0.4
        // = 120.
        Bitmap fitted = editor.getResizedBitmap(big, 160, 160);
        assertEquals(160, fitted.getWidth());
        assertEquals(120, fitted.getHeight());
        // A bitmap already inside the bounds comes back as the same instance, not a copy.
        assertSame(fitted, editor.getResizedBitmap(fitted, 1024, 1024));

        // The seeded random noise keeps the JPEG large. A flat-coloured 400x300 image would
        // already fit in 20 KB and would skip the shrinking path.
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                big.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        // The limit is in kilobytes, and the check compares bytes at quality 90, the same quality
        // used to compress here.
        Bitmap small = editor.getResizedBitmapSize(big, "", 20);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertTrue(small.getWidth() < 400);
        assertTrue(jpeg.size() <= 20 * 1024);
        // The shrunk image must keep the 4:3 ratio, 1.333, within 0.05.
        assertEquals(400f / 300f, (float) small.getWidth() / small.getHeight(), 0.05f);
    }

    @Test
    public void gpsTrackerNeedsPermissionAndAProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.0082);
        here.setLongitude(28.9784);
        // GPS is switched off and the network provider is on with a simulated fix, so any position
        // must come from the network provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        // No location permission has been granted yet, so the tracker refuses and leaves the
        // latitude at 0.
        GpsTracker denied = new GpsTracker(activity);
        assertFalse(denied.canGetLocation());
        assertEquals(0, denied.getLatitude(), 0);

        // The permission goes to the application, and a new tracker is built because the earlier
        // one already made its check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker tracker = new GpsTracker(activity);
        assertTrue(tracker.canGetLocation());
        assertEquals(41.0082, tracker.getLatitude(), 1e-6);
        assertEquals(28.9784, tracker.getLongitude(), 1e-6);

        // With both providers off, the tracker refuses even though permission is held.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(new GpsTracker(activity).canGetLocation());
    }
}

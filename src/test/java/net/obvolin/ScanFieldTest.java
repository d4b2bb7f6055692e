/*
 * Drives the document scanner field. A camera shot opens a crop view, where OK saves the cropped
 * image as the answer and cancel discards it and returns to the camera. OK uploads the image or,
 * when offline, queues it under the answer type from the link. While the field is open, the drawer
 * is locked closed and the navigation view is hidden, and each way out must undo both.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.otaliastudios.cameraview.CameraShots;
import com.otaliastudios.cameraview.CameraView;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class ScanFieldTest extends AnswerFieldBase {
    /**
     * The three conditions are checked together: drawer lock mode, navigation visibility and
     * detail visibility. A locked state means all three agree that the field is open.
     */
    private void assertLocked(boolean locked) {
        assertEquals(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, home.drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(locked, home.navigationView.getVisibility() == View.GONE);
        assertEquals(locked, home.question_detail.getVisibility() == View.VISIBLE);
    }

    /** Presses the shutter; the camera hands over its picture; waits for the crop view. */
    private void shoot() {
        view(R.id.takePicture).performClick();
        CameraShots.deliver((CameraView) view(R.id.camera), PictureFieldTest.jpeg(1600, 1200, Color.BLUE), 1600, 1200);
        // The crop view appears only after the captured picture is handled, and it replaces the
        // capture view.
        waitUntil(() -> view(R.id.cropview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.question_data).getVisibility());
    }

    @Test
    public void croppedScanIsUploadedAsPhotoScan() throws Exception {
        // The last link segment becomes answer_type. Its value, PhotoScan here and Invoice later,
        // also starts the queued file's name.
        openField("api/start_scanner/12-8-qs1-800-600-500-PhotoScan", Manifest.permission.CAMERA);
        assertLocked(true);
        List<String> bodies = recordBodies();
        shoot();
        view(R.id.btn_ok).performClick();
        waitUntil(() -> bodies.size() == 1 && lastScript().contains("detail_update_file_but_photo('128'"));
        assertEquals("PhotoScan", formField(bodies.get(0), "answer_type"));
        assertEquals("_cropped", formField(bodies.get(0), "prefix"));
        assertEquals("qs1", formField(bodies.get(0), "QUESTION_UID"));
        // The upload is the gzip of a JPEG named after ids 12 and 8, the second number and the
        // _cropped suffix that is also sent as prefix.
        assertTrue(bodies.get(0).matches("(?s).*name=\"file_name\"; filename=\"12-8-\\d+_cropped\\.jpg\\.gz\".*"));
        assertLocked(false);
        byte[] served = servedFile(lastScript());
        Bitmap scan = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The scan must stay within 800 wide and keep the shot's 4:3 ratio. For example, a
        // 1600x1200 shot scaled to 800 wide gives 800 × 3 = 600 × 4.
        assertTrue(scan.getWidth() <= 800 && scan.getWidth() * 3 == scan.getHeight() * 4);
    }

    @Test
    public void cancelReturnsToCameraOfflineInvoiceIsQueuedAndBackUnlocks() throws Exception {
        openField("api/start_scanner/12-8-qs1-800-600-500-Invoice", Manifest.permission.CAMERA);
        File pictures = new File(app.getApplicationInfo().dataDir + "/multimedia/pictures");
        shoot();
        // Cancel returns to the camera and leaves no file behind.
        view(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, view(R.id.question_data).getVisibility());
        assertEquals(View.GONE, view(R.id.cropview).getVisibility());
        assertEquals(0, pictures.listFiles().length);

        online(false);
        shoot();
        view(R.id.btn_ok).performClick();
        // The offline save finishes through the main looper, which is drained before checking the
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queued().length);
        assertTrue(queued()[0].getName().startsWith("Invoice-12-8-qs1-"));
        // The picture is moved into the offline queue rather than copied, and the page is still
        // updated.
        assertEquals(0, pictures.listFiles().length);
        assertTrue(lastScript().contains("lkn.detail_update_file_but_photo('128'"));
        assertLocked(false);

        online(true);
        tapLink(home.webView, base + "api/start_scanner/12-8-qs1-800-600-500-Invoice");
        assertLocked(true);
        // Back alone, with no shot taken, also unlocks the drawer.
        view(R.id.btnBack).performClick();
        assertLocked(false);
    }
}

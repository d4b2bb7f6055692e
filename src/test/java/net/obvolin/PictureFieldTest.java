/*
 * Drives the picture answer field of the Home screen through links tapped in its web view. Camera
 * shots are delivered to the camera view, gallery picks come back as activity results, and the
 * tests check the files saved under multimedia/pictures. They also check the thumbnails, the
 * uploads sent on back, the offline queue, and the advanced camera that hands a picture to the
 * page through lkn.after_camera. The helpers are meant to be chained: nextSecond keeps file names
 * unique, shoot and pick add one picture each, and assertHandedOver inspects the last script.
 */
package net.obvolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.otaliastudios.cameraview.CameraShots;
import com.otaliastudios.cameraview.CameraView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class PictureFieldTest extends AnswerFieldBase {
    /**
     * Holds one child view per picture added to the field. The tests use its child count to detect
     * that a picture was saved.
     */
    private LinearLayout thumbnails() {
        return (LinearLayout) view(R.id.takePicture_container);
    }

    private File[] pictures() {
        // Pictures saved by the field live here until they are uploaded or queued. The index-based
        // checks rely on the listing order.
        return new File(app.getApplicationInfo().dataDir + "/multimedia/pictures").listFiles();
    }

    /**
     * Builds a single-colour JPEG of the given size. ScanFieldTest reuses it.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Presses the shutter; the camera hands over its picture; waits for the thumbnail. */
    private void shoot(int color) throws Exception {
        // Records the count before the shot so the wait below needs exactly one new thumbnail.
        int before = thumbnails().getChildCount();
        nextSecond();
        view(R.id.takePicture).performClick();
        // A 1600x1200 frame is larger than the 800x600 bound in the test links, so resizing is
        // exercised.
        CameraShots.deliver((CameraView) view(R.id.camera), jpeg(1600, 1200, color), 1600, 1200);
        // The thumbnail does not appear inside performClick, so the helper polls until it does.
        waitUntil(() -> thumbnails().getChildCount() == before + 1);
    }

    /** Photos are named by the second they are taken in. */
    private void nextSecond() throws Exception {
        long second = home.getUnixTime();
        // The loop advances both the main looper's clock and real time until getUnixTime changes.
        // Two shots in the same second would otherwise share a file name.
        while (home.getUnixTime() == second) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The gallery pick comes back to Home as the picker's copy. */
    private void pick(int requestCode, int color) throws Exception {
        // Takes the picker launch that Home recorded and checks it used the expected request code.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        // The colour is part of the file name, so two picks in one test do not overwrite each
        // other.
        File file = new File(app.getCacheDir(), "picked" + color + ".jpg");
        Files.write(file.toPath(), jpeg(1000, 1000, color));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The picture handed to lkn.after_camera('fk','fn', base64) has the color. */
    private void assertHandedOver(int color) {
        assertTrue(lastScript().startsWith("javascript:(function doSomething() { lkn.after_camera('fk','fn','"));
        // The regex keeps only the third quoted argument of after_camera and decodes it from
        // base64.
        byte[] png = Base64.decode(lastScript().replaceAll(".*'fk','fn','([^']*)'\\).*", "$1"), Base64.DEFAULT);
        int pixel = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        // Lossy compression can shift colours, so the red and blue channels only need to match
        // within a combined 16. For example, blue against red differs by 255 in red alone and
        // fails.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.blue(pixel) - Color.blue(color)) < 16);
    }

    @Test
    public void cameraAndGalleryPhotosAreUploadedOnBack() throws Exception {
        // In this link, 12 and 7 become the file-name prefix and, joined as 127, the page
        // callback's id. qu1 is sent as QUESTION_UID, and 800-600 bound the saved size. The 1
        // before back leaves the gallery button visible, while the 0 variant at a later test hides
        // it.
        openField("api/start_camera/12-7-3-0-cf-qu1-800-600-500-1-back", Manifest.permission.CAMERA);
        List<String> bodies = recordBodies();
        shoot(Color.BLUE);
        // The name is the two ids followed by a number, which the helper comments describe as the
        // second of the shot.
        assertTrue(pictures()[0].getName().matches("12-7-\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(pictures()[0].getPath());
        assertTrue(saved.getWidth() <= 800 && saved.getHeight() <= 600);
        view(R.id.takePictureGallery).performClick();
        nextSecond();
        // Request code 1010 identifies the picture field's gallery pick.
        pick(1010, Color.RED);
        assertEquals(2, thumbnails().getChildCount());
        // pictures() follows directory listing order, so which file is first is not fixed. The
        // check at the end accepts either file.
        byte[] first = Files.readAllBytes(pictures()[0].toPath());
        byte[] second = Files.readAllBytes(pictures()[1].toPath());

        view(R.id.btnBack).performClick();
        // Back uploads each picture separately, so two bodies arrive before the page gets
        // detail_update_photo for 127.
        waitUntil(() -> bodies.size() == 2 && lastScript().contains("detail_update_photo('127'"));
        for (String body : bodies) {
            assertEquals("Picture", formField(body, "answer_type"));
            assertEquals("qu1", formField(body, "QUESTION_UID"));
            // answer_text carries JSON metadata about the file, including its size.
            assertTrue(formField(body, "answer_text").contains("\"file_size\""));
        }
        assertEquals(View.GONE, home.question_detail.getVisibility());
        // The file served for the page's callback must be byte-identical to one of the saved
        // pictures.
        byte[] served = servedFile(lastScript());
        assertTrue(Arrays.equals(first, served) || Arrays.equals(second, served));
    }

    @Test
    public void limitPreviewDeleteAndOfflineQueue() throws Exception {
        // The two 3s put the field at its limit before any shot: the field closes with a toast at
        // once and does not open.
        openField("api/start_camera/12-7-3-3-cf-qu1-800-600-500-0-front", Manifest.permission.CAMERA);
        assertEquals("En fazla 3 dosya ekleyebilirsiniz. Eklenen dosya sayısı: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.question_detail.getVisibility());

        // With 3 allowed and 1 already present, 3 − 1 = 2 more fit. The gallery is hidden because
        // the flag before front is 0.
        tapLink(home.webView, base + "api/start_camera/12-7-3-1-cf-qu1-800-600-500-0-front");
        assertEquals(View.GONE, view(R.id.takePictureGallery).getVisibility());
        shoot(Color.BLUE);
        shoot(Color.GREEN);
        view(R.id.takePicture).performClick();
        // A third shot is refused, and the toast reports 2 as both the limit left and the count
        // added.
        assertEquals("En fazla 2 dosya ekleyebilirsiniz. Eklenen dosya sayısı: 2", ShadowToast.getTextOfLatestToast());

        File[] saved = pictures();
        // Sorting by name orders the two shots by their second, so saved[0] is the older one and
        // saved[1] is kept.
        Arrays.sort(saved);
        byte[] kept = Files.readAllBytes(saved[1].toPath());
        // Tapping a thumbnail opens its preview, and deleting there removes only that file before
        // returning to the capture view.
        thumbnails().getChildAt(0).performClick();
        assertEquals(View.VISIBLE, view(R.id.question_data_result).getVisibility());
        view(R.id.btnDelete).performClick();
        assertFalse(saved[0].exists());
        assertEquals(1, thumbnails().getChildCount());
        assertEquals(View.VISIBLE, view(R.id.question_data).getVisibility());

        online(false);
        view(R.id.btnBack).performClick();
        // Offline, the back press leaves queued work on the main looper, so the looper is drained
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queued().length);
        assertTrue(queued()[0].getName().startsWith("Picture-12-7-qu1-"));
        // The remaining picture moves to the offline queue unchanged under a Picture-12-7-qu1-
        // name, and the pictures directory is emptied. The page is still told through
        // detail_update_photo.
        assertArrayEquals(kept, Files.readAllBytes(queued()[0].toPath()));
        assertEquals(0, pictures().length);
        assertTrue(lastScript().contains("lkn.detail_update_photo('127'"));
    }

    @Test
    public void advancedCameraHandsPicturesToThePage() throws Exception {
        // The 500 in this link reappears as the picker's imagepicker.max_kb extra.
        String link = "api/start_advanced_camera/1-1-fk-fn-500";
        openField(link, Manifest.permission.CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a leading 1 the chooser offers three items, and a leading 0 offers two. Item 0
        // opens the camera with the gallery button hidden.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.takePictureGallery).getVisibility());
        shoot(Color.BLUE);
        view(R.id.btnBack).performClick();
        assertHandedOver(Color.BLUE);
        // Pictures from the advanced camera go to the page only, so nothing is queued for upload.
        assertEquals(0, queued().length);

        tapLink(home.webView, base + link);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult failed = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(500, failed.intent.getIntExtra("imagepicker.max_kb", 0));
        // A picker result with code 64 and an imagepicker.error extra shows that error text as a
        // toast, and nothing is handed over.
        shadowOf(home).receiveResult(failed.intent, 64, new Intent().putExtra("imagepicker.error", "okunamadı"));
        assertEquals("okunamadı", ShadowToast.getTextOfLatestToast());
        tapLink(home.webView, base + link);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A successful pick arrives on request code 2404 and is handed to the page like a camera
        // shot.
        pick(2404, Color.RED);
        assertHandedOver(Color.RED);

        tapLink(home.webView, base + "api/start_advanced_camera/0-1-fk-fn-500");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // In the two-item chooser, item 1 closes the dialog without launching the 2404 picker.
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(next == null || next.requestCode != 2404);
    }

    @Test
    public void aSecondShotBeforeTheFirstIsSavedKeepsBoth() throws Exception {
        openField("api/start_camera/12-7-3-0-cf-qu1-800-600-500-0-back", Manifest.permission.CAMERA);
        CameraView camera = (CameraView) view(R.id.camera);
        // The second shot is taken before waitUntil lets the first picture finish saving. The
        // shutter must already be enabled again.
        view(R.id.takePicture).performClick();
        CameraShots.deliver(camera, jpeg(1600, 1200, Color.BLUE), 1600, 1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.takePicture).isEnabled());
        long second = home.getUnixTime();
        // Only real time is waited on here, so the two shots land in different seconds and get
        // different names.
        while (home.getUnixTime() == second) {
            Thread.sleep(50);
        }
        view(R.id.takePicture).performClick();
        CameraShots.deliver(camera, jpeg(1600, 1200, Color.GREEN), 1600, 1200);
        waitUntil(() -> thumbnails().getChildCount() == 2);
        // Both shots end up as separate files and thumbnails, and neither replaces the other.
        assertEquals(2, pictures().length);
    }
}

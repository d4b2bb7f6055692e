/*
 * Drives the QR answer field by feeding a synthetic camera preview frame to the field's code
 * scanner. A successful scan shows the text and closes the scanner. It then passes the text to the
 * page through lkn.detail_set_value and, depending on connectivity, deletes or writes the offline
 * answer file. Separate paths cover a missing camera permission and saving with nothing scanned.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class QrFieldTest extends AnswerFieldBase {
    /** The camera's preview frame (NV21, 640x480) shows a QR code of text. */
    private void showCode(String text) throws Exception {
        // A 400x400 module matrix is drawn into the middle of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame is a full-size luma plane followed by half as many interleaved chroma
        // bytes: 640 × 480 × 3 / 2 = 460,800. Filling with 128 makes the chroma neutral grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The code is centred: (640 − 400) / 2 = 120 columns and (480 − 400) / 2 = 40 rows
                // of margin. Dark modules get luma 16 and everything else gets 235.
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (dark ? 16 : 235);
            }
        }
        // The scanner and its camera are read from the fragment tagged field_picture, and the
        // frame is pushed through the camera's preview callback as a real frame would be.
        Object scanner = member(home.getSupportFragmentManager().findFragmentByTag("field_picture"), "mCodeScanner");
        shadowOf((Camera) member(scanner, "camera")).invokePreviewCallback(frame);
        // The decoded result is applied through the main looper, so it is idled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File answerFile() {
        // The offline answer file is named from the field ids 12, 11 and qq1.
        return new File(app.getApplicationInfo().dataDir + "/offline_question_data/text-12-11-qq1-1.txt");
    }

    @Test
    public void scannedCodeIsShownAndSetOnThePage() throws Exception {
        openField("api/start_qr/12-11-qq1", Manifest.permission.CAMERA);
        // The file is created first so that the scan later proves a successful online answer
        // removes it.
        assertTrue(answerFile().createNewFile());
        view(R.id.btnStartCamera).performClick();
        assertEquals(View.VISIBLE, view(R.id.qrContainer).getVisibility());
        showCode("SN-4411");
        assertEquals("SN-4411", ((TextView) view(R.id.qr_result)).getText().toString());
        assertEquals(View.GONE, view(R.id.qrContainer).getVisibility());
        // The page id 1211 joins the two numeric ids of the link.
        assertEquals("javascript:(function doSomething() { lkn.detail_set_value('1211','SN-4411') }) ()", lastScript());
        assertFalse(answerFile().exists());
        assertEquals(View.GONE, home.question_detail.getVisibility());
    }

    @Test
    public void permissionEmptyAnswerAndOfflineSaveOfAnEscapedValue() throws Exception {
        openField("api/start_qr/12-11-qq1");
        view(R.id.btnStartCamera).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR kod okumak için kamera izni gerekli."));
        assertEquals(View.GONE, view(R.id.qrContainer).getVisibility());
        // Saving with no scanned value only shows a toast, and the field stays open.
        view(R.id.question_save).performClick();
        assertEquals("Kaydedilecek bir cevap yok", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.question_detail.getVisibility());

        grant(Manifest.permission.CAMERA);
        online(false);
        view(R.id.btnStartCamera).performClick();
        // The scanned text contains an apostrophe, a backslash and a newline, to test escaping.
        showCode("it's C:\\tmp\nend");
        // In the script the apostrophe becomes a double quote, the newline becomes a space, and
        // the backslash is doubled for JavaScript.
        assertEquals("javascript:(function doSomething() { lkn.detail_set_value('1211','it\"s C:\\\\tmp end') }) ()", lastScript());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(answerFile().toPath()), StandardCharsets.UTF_8));
        // The offline JSON keeps the same substitutions but only a single backslash.
        assertEquals("it\"s C:\\tmp end", saved.getString("answer_text"));
        assertEquals("qq1", saved.getString("QUESTION_UID"));
    }
}

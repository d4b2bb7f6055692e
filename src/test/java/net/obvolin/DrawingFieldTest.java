/*
 * Checks the drawing answer field. start opens question qd1 and idles 100 ms so the pad can be
 * laid out. draw sends a horizontal touch stroke to the scratch pad and records the pad's size,
 * and assertPad checks that saved bytes form a PNG of exactly that size. One test saves online and
 * checks the upload. The other first blocks the save by putting a plain file where the drawings
 * directory goes, then removes it and queues the drawing offline.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class DrawingFieldTest extends AnswerFieldBase {
    /**
     * The pad size is captured at draw time and compared by assertPad, so draw must run before
     * assertPad.
     */
    private int padWidth;
    private int padHeight;

    private void start() throws Exception {
        openField("api/start_drawing/12-10-qd1");
        // The short idle gives the pad a laid-out, nonzero size before draw reads it; assertPad's
        // padWidth > 0 check guards this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger drags across the pad from (10, 50) to (100, 50). */
    private void draw() {
        View pad = view(R.id.scratch_pad);
        padWidth = pad.getWidth();
        padHeight = pad.getHeight();
        // Every event shares downTime now, and each event time is now plus its x, so there are
        // nine moves from x 20 to 100 in steps of 10, and the up lands at now+110.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
        for (int x = 20; x <= 100; x += 10) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, 100, 50, 0));
    }

    /** A PNG of the whole pad. */
    private void assertPad(byte[] png) {
        // ISO-8859-1 maps each byte to one char, so the first four bytes can be compared with the
        // PNG signature's start.
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        Bitmap drawing = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(padWidth > 0);
        assertEquals(padWidth, drawing.getWidth());
        assertEquals(padHeight, drawing.getHeight());
    }

    @Test
    public void drawingIsSavedAsPngAndUploaded() throws Exception {
        start();
        List<String> bodies = recordBodies();
        draw();
        view(R.id.question_save).performClick();
        // Waits for the page update carrying 1210, which is the 12 and 10 of the link joined.
        waitUntil(() -> lastScript().contains("detail_update_file_but_photo('1210'"));
        assertEquals("Drawing", formField(bodies.get(0), "answer_type"));
        assertEquals("qd1", formField(bodies.get(0), "QUESTION_UID"));
        assertTrue(formField(bodies.get(0), "answer_text").contains("\"file_size\""));
        assertEquals(View.GONE, home.question_detail.getVisibility());
        // The file named in the last page script is the uploaded PNG, as served back by the
        // backend.
        assertPad(servedFile(lastScript()));
    }

    @Test
    public void failedSaveShowsToastAndOfflineDrawingIsQueued() throws Exception {
        start();
        // A plain file at the drawings path leaves no directory to save into, so the save fails
        // with a toast and the detail view stays open.
        File drawings = new File(app.getApplicationInfo().dataDir + "/multimedia/drawings");
        drawings.getParentFile().mkdirs();
        assertTrue(drawings.createNewFile());
        draw();
        view(R.id.question_save).performClick();
        assertEquals("Çizim kaydedilemedi", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.question_detail.getVisibility());

        // With the blocking file removed and the app offline, the PNG is queued under type, link
        // path and 1, and the drawings directory is left empty.
        assertTrue(drawings.delete());
        online(false);
        view(R.id.question_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drawing-12-10-qd1-1-.png", queued()[0].getName());
        assertPad(Files.readAllBytes(queued()[0].toPath()));
        assertEquals(0, drawings.listFiles().length);
        assertTrue(lastScript().contains("lkn.detail_update_file_but_photo('1210'"));
        assertEquals(View.GONE, home.question_detail.getVisibility());
    }
}

/*
 * Robolectric tests for video answers. A start_video link on Home's web view must start a video
 * capture intent whose limits come from the link. The recording that the test writes through the
 * intent's output Uri is then uploaded, kept in the offline queue, or resent by a later background
 * pass. start grants the given permissions and waits for Home's first page script. capture stands
 * in for tapping the link and record for the camera app, and they are called in that order.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Config;
import net.obvolin.lib.text.md5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

public class VideoFieldTest extends AnswerFieldBase {
    private ActivityController<ActivityHome> controller;

    /**
     * Without CAMERA and RECORD_AUDIO the link only shows a toast, so
     * permissionsLimitsCancelAndOfflineQueue starts with neither permission.
     */
    private void start(String... permissions) throws Exception {
        storeSession();
        grant(permissions);
        gpsAt(41.0, 29.0);
        controller = Robolectric.buildActivity(ActivityHome.class).setup();
        home = controller.get();
        // Waiting for pending_save_log makes sure Home's page has run its first script before any
        // link is tapped.
        waitUntil(() -> lastScript().contains("pending_save_log"));
    }

    /** Taps the link and returns the capture intent the app starts. */
    private Intent capture(String fields) {
        assertTrue(tapLink(home.webView, base + "api/start_video/" + fields));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.getAction());
        return intent;
    }

    /** The camera app records to the output Uri (or is cancelled), and Home comes back to the front. */
    private void record(Intent intent, String video) throws Exception {
        // The output must be a Uri of the app's own provider; writing through the content resolver
        // fills the file the app reads afterwards.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.obvolin.provider", output.getAuthority());
        if (video != null) {
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(video.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Cycling the controller brings Home back to the front. Idling the main looper runs the
        // result handling before the caller checks anything.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedVideoIsUploaded() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        List<String> bodies = recordBodies();
        // Fields are assignment 12, question 13, uid qv1, 30 seconds and flag 0; the 30 comes back
        // as a 10 s duration limit.
        Intent intent = capture("12-13-qv1-30-0");
        assertEquals(10, intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(114572800L, intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        record(intent, "recorded video");
        waitUntil(() -> lastScript().contains("offline_delete_row"));
        assertEquals("Video", formField(bodies.get(0), "answer_type"));
        assertEquals("qv1", formField(bodies.get(0), "QUESTION_UID"));
        assertEquals("recorded video", new String(servedFile("\"" + base + "uploads/answers/1.mp4\""), StandardCharsets.UTF_8));
    }

    @Test
    public void failedOnlineUploadIsSentByTheNextBackgroundPass() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String upload = Config.getInstance().projectSaveAnswersFiles;
        MockWebServer closed = new MockWebServer();
        // A shut-down mock server makes the upload fail, and the recording then stays queued as a
        // copy whose name ends in -isonline.mp4.
        Config.getInstance().projectSaveAnswersFiles = closed.url("/").toString();
        closed.shutdown();
        record(capture("12-13-qv1-30-0"), "recorded video");
        waitUntil(() -> dialogText().contains("send_error_api_fail_photo"));
        File copy = Arrays.stream(queued()).filter(f -> f.getName().endsWith("-isonline.mp4")).findFirst().get();

        Config.getInstance().projectSaveAnswersFiles = upload;
        List<String> bodies = recordBodies();
        // A new Home runs the background pass against the restored endpoint. The row it removes is
        // offline_row_1213_ followed by the md5 of the copy's absolute path.
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        waitUntil(() -> lastScript().contains("offline_delete_row"));
        assertEquals("javascript:(function doSomething() { lkn.offline_delete_row('offline_row_1213_" + new md5().doIt(copy.getAbsolutePath()) + "','12') }) ()", lastScript());
        assertEquals("Video", formField(bodies.get(0), "answer_type"));
        assertEquals("recorded video", new String(servedFile("\"" + base + "uploads/answers/1.mp4\""), StandardCharsets.UTF_8));
        assertEquals(0, queued().length);
    }

    @Test
    public void permissionsLimitsCancelAndOfflineQueue() throws Exception {
        start();
        tapLink(home.webView, base + "api/start_video/12-13-qv1-5-0");
        assertEquals("Kamera izni verilmedi", ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.CAMERA);
        tapLink(home.webView, base + "api/start_video/12-13-qv1-5-0");
        assertEquals("Mikrofon izni verilmedi", ShadowToast.getTextOfLatestToast());
        // Neither refused tap may have started a capture intent.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertNotEquals(MediaStore.ACTION_VIDEO_CAPTURE, next.getAction());
        }

        grant(Manifest.permission.RECORD_AUDIO);
        // 5 stays 5 and 0 becomes 10. Flag 1 with 90 drops both the duration limit and the size
        // limit.
        assertEquals(5, capture("12-13-qv1-5-0").getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(10, capture("12-13-qv1-0-0").getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Intent unlimited = capture("12-13-qv1-90-1");
        assertFalse(unlimited.hasExtra(MediaStore.EXTRA_DURATION_LIMIT));
        assertFalse(unlimited.hasExtra(MediaStore.EXTRA_SIZE_LIMIT));
        // A null recording acts as a cancel, and nothing is queued.
        record(unlimited, null);
        assertEquals(0, queued().length);

        // While offline, the recording stays in the queue as Video-12-13-qv1-1-.mp4, and the page
        // row 1213 is updated.
        online(false);
        record(capture("12-13-qv1-5-0"), "offline video");
        assertEquals(1, queued().length);
        assertEquals("Video-12-13-qv1-1-.mp4", queued()[0].getName());
        assertEquals("offline video", new String(Files.readAllBytes(queued()[0].toPath()), StandardCharsets.UTF_8));
        assertTrue(lastScript().contains("lkn.detail_update_file_but_photo('1213'"));
    }
}

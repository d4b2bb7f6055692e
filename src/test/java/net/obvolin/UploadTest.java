/*
 * Robolectric tests for the upload requests of home.dataSender. Text, photo, audio and video
 * answers are sent to the configured save endpoints, and each test checks the multipart bodies,
 * the javascript calls made on the page, the dialogs shown, and which files in the offline data
 * folder are removed or kept. start signs in and opens Home before every test. The helpers queue
 * and gzipped write the files that the sends consume. Most waits go through waitUntil, but uploads
 * that finish without the main thread are awaited with waitOffTheMainThread.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.dataSender;
import net.obvolin.lib.files.gzip;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class UploadTest extends AppTest {
    /**
     * Prefix of the error dialog; the tests append the code that is reported, such as send_error
     * or send_error_api_fail_photo.
     */
    private static final String SEND_ERROR = "Beklenmeyen bir hata oluştu. Hata kodu: ";
    private ActivityHome home;
    private File folder;
    private String user;

    @Before
    public void start() throws Exception {
        storeSession();
        home = openHome(null);
        // Folder that holds the queued answer files; queue, gzipped and the background-pass tests
        // read and write it.
        folder = new File(Config.getInstance().getDataDir(home, "offline_question_data"));
        // The member id appears in every queued file name and must come back as the Tokenuserid
        // form field.
        user = String.valueOf(home.modelUser.getMemberID());
    }

    @Test
    public void uploadsCarryTheAnswerAndTokenFields() throws Exception {
        // Both lists fill while the app works, so later assertions see every script and request
        // body made during the test.
        List<String> scripts = recordScripts(home);
        List<String> bodies = recordBodies();
        String url = Config.getInstance().projectSaveAnswersFiles;
        // Text answer for assignment 12, question 1. The row it removes is offline_row_ followed
        // by assign id and question id, giving offline_row_121.
        home.dataSender.send_text_data_request(Config.getInstance().projectSaveAnswersText, "", "evet", "12", "1", "u1", "", false);
        waitUntil(() -> scripts.contains(script("lkn.offline_delete_row('offline_row_121','12')")));
        // The photo is sent as its .gz copy, and it counts as done only when both the .gz file and
        // the plain file are gone.
        File photo = gzipped("Picture-12-2-u2-" + user + "-1-.jpg");
        home.dataSender.send_photo_data_request(url, "Picture", "{\"exif\":1}", "12", "2", "u2", photo, "", "", false);
        waitUntil(() -> !photo.exists() && !new File(photo.getPath().replace(".gz", "")).exists());
        File audio = gzipped("Audio-12-3-u3-" + user + "-.m4a");
        home.dataSender.send_audio_data_request(url, "Audio", "{}", "12", "3", "u3", audio, "", false);
        waitUntil(() -> scripts.contains(script("lkn.offline_delete_row('offline_row_123','12')")));
        // The video is queued uncompressed and passes its own row id, which the delete call then
        // uses as is instead of offline_row_124.
        File video = queue("Video-12-4-u4-" + user + "-.mp4", new byte[300_000]);
        home.dataSender.send_video_data_request(url, "Video", "{}", "12", "4", "u4", video, "offline_row_124_x");
        waitUntil(() -> scripts.contains(script("lkn.offline_delete_row('offline_row_124_x','12')")));
        assertFalse(video.exists());
        // One row per body in send order: question_id, QUESTION_UID, answer_type and answer_text.
        // The text answer has an empty answer_type.
        String[][] expected = {{"1", "u1", "", "evet"}, {"2", "u2", "Picture", "{\"exif\":1}"}, {"3", "u3", "Audio", "{}"}, {"4", "u4", "Video", "{}"}};
        assertEquals(4, bodies.size());
        for (int i = 0; i < 4; i++) {
            String body = bodies.get(i);
            assertEquals("12", formField(body, "assign_id"));
            assertEquals(expected[i][0], formField(body, "question_id"));
            assertEquals(expected[i][1], formField(body, "QUESTION_UID"));
            assertEquals(expected[i][2], formField(body, "answer_type"));
            assertEquals(expected[i][3], formField(body, "answer_text"));
            assertEquals(home.modelUser.getToken(), formField(body, "Token"));
            assertEquals(home.modelUser.getTokenHash(), formField(body, "Tokenhash"));
            assertEquals(user, formField(body, "Tokenuserid"));
            // Only file uploads carry mirror_folder; the text body has none, so formField returns
            // null for it.
            assertEquals(i == 0 ? null : "release", formField(body, "mirror_folder"));
        }
        assertEquals("", formField(bodies.get(1), "prefix"));
        // Photos are posted as the gzip file with application/gzip, while videos are posted as the
        // raw mp4 with video/mp4.
        assertTrue(bodies.get(1).contains("filename=\"Picture-12-2-u2-" + user + "-1-.jpg.gz\"\r\nContent-Type: application/gzip"));
        assertTrue(bodies.get(3).contains("filename=\"Video-12-4-u4-" + user + "-.mp4\"\r\nContent-Type: video/mp4"));
        // At least one upload-percentage toast must have been shown while the uploads ran.
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("javascript:(function doSomething() { lkn.showtoast('Upload yüzdesi: ")));
    }

    @Test
    public void statusZeroShowsTheMessageAndKeepsTheFiles() throws Exception {
        // With a bad token the expected result is the session message in a dialog, and both the
        // .gz file and the plain file stay on disk.
        home.modelUser.setToken("expired");
        File photo = gzipped("Picture-12-2-u2-" + user + "-1-.jpg");
        home.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Picture", "", "12", "2", "u2", photo, "", "", false);
        waitUntil(() -> dialogText().contains("Oturumunuz geçersiz."));
        assertTrue(photo.exists());
        assertTrue(new File(photo.getPath().replace(".gz", "")).exists());
    }

    @Test
    public void unreadableRepliesAreRetriedOnlyForHttp520() throws Exception {
        List<String> scripts = recordScripts(home);
        MockWebServer server = new MockWebServer();
        // Points the file endpoint at the mock server, so its queued responses are served in order
        // to every later file send.
        Config.getInstance().projectSaveAnswersFiles = server.url("/save/").toString();
        // First photo: one 520 with an HTML body, then a good reply. Two requests in all show a
        // single retry.
        server.enqueue(new MockResponse().setResponseCode(520).setBody("<html>busy</html>"));
        server.enqueue(new MockResponse().setBody("{\"status\":1,\"file_url\":\"http://localhost/f.jpg\"}"));
        File photo = gzipped("Picture-12-2-u2-" + user + "-1-.jpg");
        home.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Picture", "", "12", "2", "u2", photo, "", "", false);
        waitUntil(() -> !photo.exists());
        assertEquals(2, server.getRequestCount());
        // Second photo: six 520 replies are all used up (requests 3 to 8), leaving the 500 queued
        // for the audio send.
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setResponseCode(520).setBody("<html>busy</html>"));
        }
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>down</html>"));
        File second = gzipped("Picture-12-3-u3-" + user + "-1-.jpg");
        home.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Picture", "", "12", "3", "u3", second, "", "", false);
        waitUntil(() -> server.getRequestCount() >= 5); // each retry first waits 2 s: two waits of up to 10 s
        waitUntil(() -> dialogText().contains(SEND_ERROR + "send_error"));
        // 2 + 6 = 8, so the sixth unreadable 520 ends the retries with send_error and the file is
        // kept.
        assertEquals(8, server.getRequestCount());
        assertTrue(second.exists());
        assertTrue(scripts.get(scripts.size() - 1).startsWith("javascript:(function doSomething() { lkn.pending_save_exception('" + user + "','12','" + second.getName() + "','"));
        // The last script reports the failure with the base64 of the status code, a bar and the
        // reply body.
        assertTrue(scripts.get(scripts.size() - 1).contains("','" + Base64.encodeToString("520|<html>busy</html>".getBytes(), Base64.NO_WRAP) + "') }) ()"));
        ShadowDialog.reset();
        // Sends the same file as audio. The 500 is not retried, so exactly one more request is
        // made, giving 9.
        home.dataSender.send_audio_data_request(Config.getInstance().projectSaveAnswersFiles, "Audio", "", "12", "3", "u3", second, "", false);
        waitUntil(() -> dialogText().contains(SEND_ERROR + "send_error"));
        assertEquals(9, server.getRequestCount());
        assertTrue(scripts.get(scripts.size() - 1).contains("','" + Base64.encodeToString("500|<html>down</html>".getBytes(), Base64.NO_WRAP) + "') }) ()"));
        server.shutdown();
    }

    @Test
    public void noServerShowsTheApiFailCode() throws Exception {
        // A mock server shut down right after giving out its URL makes every request fail to
        // connect.
        MockWebServer closed = new MockWebServer();
        String url = closed.url("/").toString();
        closed.shutdown();
        File photo = gzipped("Picture-12-2-u2-" + user + "-1-.jpg");
        home.dataSender.send_photo_data_request(url, "Picture", "", "12", "2", "u2", photo, "", "", false);
        waitUntil(() -> dialogText().contains(SEND_ERROR + "send_error_api_fail_photo"));
        // Each answer type reports its own api_fail code. The audio call reuses the photo file,
        // which the failed sends leave in place.
        home.dataSender.send_audio_data_request(url, "Audio", "", "12", "2", "u2", photo, "", false);
        waitUntil(() -> dialogText().contains(SEND_ERROR + "send_error_api_fail_audio"));
        home.dataSender.send_text_data_request(url, "", "evet", "12", "2", "u2", "", false);
        waitUntil(() -> dialogText().contains(SEND_ERROR + "send_error_api_fail_text"));
        assertTrue(photo.exists());
    }

    @Test
    public void homeSendsUpToTenFilesMadeOnlineInTheBackground() throws Exception {
        // Only the file named with -isonline is sent when Home opens; the other one stays queued.
        File offline = queue("Picture-12-1-u1-" + user + "-1-0-.jpg", new byte[]{1});
        File online = queue("Picture-12-2-u2-" + user + "-1-0-isonline.jpg", new byte[]{2});
        home = openHome(null);
        waitUntil(() -> !online.exists());
        assertTrue(offline.exists());
        offline.delete();
        // Eleven online files, with the offline one already deleted: one pass of a new Home sends
        // ten and leaves exactly one.
        for (int i = 0; i < 11; i++) {
            queue("Audio-12-" + i + "-u" + i + "-" + user + "-isonline.m4a", new byte[]{3});
        }
        Robolectric.buildActivity(ActivityHome.class).setup();
        waitUntil(() -> folder.list().length == 1);
    }

    @Test
    public void twoUploadsInFlightEachReportTheirOwnFileUrl() throws Exception {
        List<String> scripts = recordScripts(home);
        String url = Config.getInstance().projectSaveAnswersFiles;
        File first = gzipped("Picture-12-2-u2-" + user + "-1-.jpg");
        File second = gzipped("Picture-12-3-u3-" + user + "-1-.jpg");
        // Both sends start before either reply is handled, so each page update must carry the URL
        // of its own file.
        home.dataSender.send_photo_data_request(url, "Picture", "", "12", "2", "u2", first, "", "", false);
        home.dataSender.send_photo_data_request(url, "Picture", "", "12", "3", "u3", second, "", "", false);
        waitOffTheMainThread(() -> !first.exists() && !second.exists()); // both replies read, no page update run yet
        waitUntil(() -> scripts.stream().filter(s -> s.contains("lkn.detail_update_photo")).count() == 2);
        for (String question : new String[]{"2", "3"}) {
            // The update for question q starts with '12' followed by q. servedFile fetches the URL
            // it carries, and the bytes must equal the uncompressed content that gzipped wrote for
            // that file.
            String update = scripts.stream().filter(s -> s.contains("lkn.detail_update_photo('12" + question + "'")).findFirst().get();
            assertEquals("bytes of Picture-12-" + question + "-u" + question + "-" + user + "-1-.jpg", new String(servedFile(update)));
        }
    }

    @Test
    public void backgroundPassRunsOffTheMainThreadAndStartsOnce() throws Exception {
        // A separate dataSender runs the pending pass. The file vanishes without the main looper
        // being idled, which shows the pass ran off the main thread.
        File first = queue("Picture-12-2-u2-" + user + "-1-0-isonline.jpg", new byte[]{2});
        dataSender sender = new dataSender(home);
        sender.sendAllPending();
        waitOffTheMainThread(() -> !first.exists());
        Thread.sleep(1000);
        File next = queue("Picture-12-3-u3-" + user + "-1-0-isonline.jpg", new byte[]{3});
        // This call comes while the scheduler from the first call is still running. The new file
        // must still exist 3 s later, so no extra pass starts at once.
        sender.sendAllPending();
        Thread.sleep(3000);
        assertTrue(next.exists()); // waits for the running scheduler's next pass
    }

    /** Waits for a condition that the app reaches without the main thread, which this test thread is. */
    private static void waitOffTheMainThread(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms, checking only the condition and the clock without idling the main
        // looper, and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
        }
    }

    /**
     * Builds the exact javascript: URL form the app evaluates, so scripts.contains can match a
     * whole call.
     */
    private static String script(String call) {
        return "javascript:(function doSomething() { " + call + " }) ()";
    }

    /**
     * Writes raw bytes into the offline data folder under the given name, the form in which queued
     * answers are stored.
     */
    private File queue(String name, byte[] content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Writes the text "bytes of " followed by the name, then a .gz copy beside it. The plain file
     * stays, and the .gz file is returned.
     */
    private File gzipped(String name) throws Exception {
        File file = queue(name, ("bytes of " + name).getBytes());
        new gzip().compressGzipFile(file.getPath(), file.getPath() + ".gz");
        return new File(file.getPath() + ".gz");
    }
}

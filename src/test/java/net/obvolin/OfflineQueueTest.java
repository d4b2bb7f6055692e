/*
 * Robolectric tests for the offline answer queue. The queue is a folder of files named
 * type-assign-question-uid-user plus extension. The home WebView, the ajaxHandler JavaScript
 * interface and the pending page read, send and delete those files. start opens home on a stored
 * session before every test and records the folder and the member id that the file names carry.
 * The queue and image helpers write files straight into that folder. Results are read from the
 * scripts the activity evaluates, captured by recordScripts, and from whether each file still
 * exists afterwards.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Config;
import net.obvolin.lib.text.md5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class OfflineQueueTest extends AppTest {
    private ActivityHome home;
    private WebView page;
    private File folder;
    private String user;

    @Before
    public void start() throws Exception {
        storeSession();
        home = openHome(null);
        page = home.webView;
        folder = new File(Config.getInstance().getDataDir(home, "offline_question_data"));
        user = String.valueOf(home.modelUser.getMemberID());
    }

    @Test
    public void offlineStartAndStopToggleTheMode() {
        // offline-start/12 turns on offline mode and tells the page about assignment 12;
        // offline-stop turns it off.
        tapLink(page, base + "api/web/offline-start/12");
        assertTrue(home.offline_mode);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Şu anda offline"));
        assertEquals("javascript:(function doSomething() { lkn.offline_toggle('offline','12') }) ()", shadowOf(page).getLastEvaluatedJavascript());
        tapLink(page, base + "api/web/offline-stop/12");
        assertFalse(home.offline_mode);
        assertEquals("Şu anda online moda geçiş yaptınız", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("lkn.offline_toggle('online')"));
    }

    @Test
    public void ajaxBeginQueuesTextOfflineAndClearsItOnline() throws Exception {
        List<String> scripts = recordScripts(home);
        // The same object the page calls through its "ajaxHandler" interface.
        AjaxHandler ajax = (AjaxHandler) shadowOf(page).getJavascriptInterface("ajaxHandler");
        // answer_text 5 and price_sub 25 are expected to be saved as the single answer "5.25".
        String params = "{\"Tokenuserid\":\"" + user + "\",\"answer_text\":\"5\",\"price_sub\":\"25\",\"question_id\":\"7\",\"QUESTION_UID\":\"u1\",\"assign_id\":\"12\"}";
        // Expected name: text-<assign_id>-<question_id>-<QUESTION_UID>-<user>.txt, here
        // text-12-7-u1-<user>.txt.
        File queued = new File(folder, "text-12-7-u1-" + user + ".txt");
        online(false);
        ajax.ajaxBegin(params);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(queued.toPath()), StandardCharsets.UTF_8));
        assertEquals("5.25", saved.getString("answer_text"));
        assertEquals("12", saved.getString("assign_id"));
        assertEquals("7", saved.getString("question_id"));
        assertEquals("u1", saved.getString("QUESTION_UID"));
        // Offline, the page's ajax timeout is set to 1.
        assertTrue(scripts.contains("javascript:(function doSomething() { $.ajaxSetup({ timeout: 1 }); }) ()"));
        // After the pending-apply link for the file goes through ajaxGet and the device is back
        // online, a second ajaxBegin must leave the file gone and the timeout at 3000.
        ajax.ajaxGet(Config.getInstance().UrlPendingApply + Base64.encodeToString(queued.getAbsolutePath().getBytes(), Base64.NO_WRAP));
        online(true);
        ajax.ajaxBegin(params);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(queued.exists());
        assertTrue(scripts.contains("javascript:(function doSomething() { $.ajaxSetup({ timeout: 3000 }); }) ()"));
    }

    @Test
    public void updateAnswersShowsTheAssignmentsQueuedFiles() throws Exception {
        List<String> scripts = recordScripts(home);
        AjaxHandler ajax = (AjaxHandler) shadowOf(page).getJavascriptInterface("ajaxHandler");
        // Two files for assignment 12 and one for assignment 13; only the two for 12 may produce
        // scripts.
        File picture = image("Picture-12-7-u1-" + user + "-1-.jpg");
        queue("Audio-12-8-u2-" + user + "-1-.m4a", "audio", 0);
        queue("Drawing-13-9-u3-" + user + "-1-.png", "other", 0);
        ajax.updateAnswers("12");
        shadowOf(Looper.getMainLooper()).idle();
        String link = Base64.encodeToString(picture.getAbsolutePath().getBytes(), Base64.NO_WRAP);
        assertEquals(2, scripts.size());
        // The row id joins assignment and question, so assignment 12 with question 7 gives '127'
        // and question 8 gives '128'.
        assertTrue(scripts.get(0).startsWith("javascript:(function doSomething() { lkn.detail_update_photo('127','<li"));
        // Offline view and delete links carry the Base64 path followed by -assign-question.
        assertTrue(scripts.get(0).contains("/api/web/view-picture-offline/" + link + "-12-7"));
        assertTrue(scripts.get(0).contains("/api/web/task-active-detail-picture-delete-offline/" + link + "-12-7"));
        assertTrue(scripts.get(1).contains("lkn.detail_update_file_but_photo('128',"));
        assertTrue(scripts.get(1).contains("/api/web/view_audio_offline/"));
    }

    @Test
    public void pendingPageListsQueuedFiles() throws Exception {
        // Parallel arrays of file types and the labels expected in the rows. Index i serves as
        // question id, uid suffix and age in hours, so row i must show i as its hour count.
        String[] types = {"text", "Video", "Picture", "Audio", "Drawing", "Invoice", "PhotoScan"};
        String[] labels = {"Metin", "Video", "Resim", "Ses Kaydı", "Çizim", "Fatura", "Fiş"};
        for (int i = 0; i < types.length; i++) {
            queue(types[i] + "-12-" + i + "-u" + i + "-" + user + ".txt", "{\"answer_text\":\"a\"}", i);
        }
        // A leftover .gz file must be deleted when the pending page opens.
        File gz = queue("Picture-12-9-u9-" + user + ".jpg.gz", "x", 0);
        List<String> scripts = openPending();
        assertFalse(gz.exists());
        assertTrue(scripts.contains("$(\"#pendingrow\").remove();"));
        for (int i = 0; i < types.length; i++) {
            String path = new File(folder, types[i] + "-12-" + i + "-u" + i + "-" + user + ".txt").getAbsolutePath();
            String link = Config.getInstance().UrlPendingApply + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP);
            String row = "<td class=\"pending-key\">" + labels[i] + "<br />" + i + " saat önce";
            assertTrue(labels[i], scripts.stream().anyMatch(s -> s.startsWith("$(\"#item_list\").append(") && s.contains(row) && s.contains("href=\"" + link + "\"")));
        }
        // With rows present, the page gets the form and pending_all calls; with the folder empty
        // it gets pending_all_hide.
        assertTrue(scripts.contains("lkn.ajax_form();lkn.pending_all();"));
        for (File file : folder.listFiles()) {
            file.delete();
        }
        scripts = openPending();
        assertTrue(scripts.contains("lkn.pending_all_hide();"));
    }

    @Test
    public void filesTwelveHoursOldSendTheUserToThePendingPage() throws Exception {
        // An 11-hour-old file logs 'false' and does not redirect; a 12-hour-old one opens the
        // pending page and logs 'true'.
        queue("text-12-7-u1-" + user + ".txt", "{}", 11);
        home = openHome(null);
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("lkn.pending_save_log('" + user + "','false'"));
        assertFalse(String.valueOf(shadowOf(home.webView).getLastLoadedUrl()).contains("web/pending/"));
        File old = queue("text-12-8-u2-" + user + ".txt", "{}", 12);
        home = openHome(null);
        page = home.webView;
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Config.getInstance().UrlPending + "?Tokenhash="));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("lkn.pending_save_log('" + user + "','true'"));
        // After the old file is deleted, the pending page logs 'false' again.
        old.delete();
        assertTrue(openPending().stream().anyMatch(s -> s.contains("lkn.pending_save_log('" + user + "','false'")));
    }

    @Test
    public void pendingApplySendsEachQueuedFileByType() throws Exception {
        List<String> scripts = recordScripts(home);
        File text = queue("text-12-1-u1-" + user + ".txt", "{\"answer_text\":\"evet\"}", 0);
        online(false);
        // With the network off, applying a file only shows a toast and keeps the file.
        tapLink(page, link(text));
        assertEquals("Cevapları göndermek için internet bağlantısı gerekli", ShadowToast.getTextOfLatestToast());
        online(true);
        tapLink(page, link(text));
        // Sending runs off the main thread, so the test waits for the file to disappear.
        waitUntil(() -> !text.exists());
        assertTrue(scripts.contains("javascript:(function doSomething() { lkn.offline_delete_row('" + rowKey(text) + "','12') }) ()"));
        // Each row: the queued file name, the page call expected for it, and the suffix the served
        // file name must end with. A PhotoScan file without _cropped is expected to end with
        // _original.jpg.
        String[][] cases = {
                {"Picture-12-2-u2-" + user + "-1-.jpg", "detail_update_photo('122',", ".jpg"},
                {"Drawing-12-3-u3-" + user + "-.png", "detail_update_file_but_photo('123',", ".png"},
                {"PhotoScan-12-4-u4-" + user + "-_cropped.jpg", "detail_update_file_but_photo('124',", "_cropped.jpg"},
                {"PhotoScan-12-5-u5-" + user + "-.jpg", "detail_update_file_but_photo('125',", "_original.jpg"},
                {"Invoice-12-6-u6-" + user + "-.jpg", "detail_update_file_but_photo('126',", ".jpg"},
                {"Audio-12-7-u7-" + user + "-.m4a", "detail_update_file_but_photo('127',", ".m4a"},
                {"Video-12-8-u8-" + user + "-.mp4", "detail_update_file_but_photo('128',", ".mp4"}};
        for (String[] c : cases) {
            File file = queue(c[0], "bytes of " + c[0], 0);
            tapLink(page, link(file));
            // Both the file and any .gz copy must be gone, and a matching page call must have
            // arrived.
            waitUntil(() -> !file.exists() && !new File(file.getPath() + ".gz").exists() && scripts.stream().anyMatch(s -> s.contains(c[1])));
            String script = scripts.stream().filter(s -> s.contains(c[1])).findFirst().get();
            assertTrue(script, script.endsWith(c[2] + "\") }) ()"));
            // The bytes served for the reported name must be the bytes that were queued.
            assertEquals("bytes of " + c[0], new String(servedFile(script), StandardCharsets.UTF_8));
            assertTrue(scripts.stream().anyMatch(s -> s.contains("lkn.offline_delete_row('" + rowKey(file) + "','12')")));
        }
        File outside = new File(folder.getParentFile(), "text-12-9-u9-" + user + ".txt");
        Files.write(outside.toPath(), "{\"answer_text\":\"x\"}".getBytes());
        // The path climbs out of the queue folder through "..", and the file it names must still
        // exist afterwards.
        tapLink(page, Config.getInstance().UrlPendingApply + Base64.encodeToString((folder.getPath() + "/../" + outside.getName()).getBytes(), Base64.NO_WRAP));
        assertTrue(outside.exists());
    }

    @Test
    public void deleteOfflineLinksRemoveTheQueuedFile() throws Exception {
        List<String> scripts = recordScripts(home);
        online(false);
        File picture = queue("Picture-12-7-u1-" + user + "-1-.jpg", "p", 0);
        String key = Base64.encodeToString(picture.getAbsolutePath().getBytes(), Base64.NO_WRAP);
        // An offline delete link removes the file and asks the page to recheck that row:
        // photo_check for pictures, mm_check for audio.
        assertTrue(tapLink(page, base + "api/web/task-active-detail-picture-delete-offline/" + key + "-12-7"));
        assertFalse(picture.exists());
        assertTrue(scripts.get(scripts.size() - 1).contains("lkn.detail_update_photo_check('127')"));
        File audio = queue("Audio-12-8-u1-" + user + "-.m4a", "a", 0);
        tapLink(page, base + "api/web/task-active-detail-audio-delete-offline/" + Base64.encodeToString(audio.getAbsolutePath().getBytes(), Base64.NO_WRAP) + "-12-8");
        assertFalse(audio.exists());
        assertTrue(scripts.get(scripts.size() - 1).contains("lkn.detail_update_mm_check('128')"));
        File outside = new File(folder.getParentFile(), "Drawing-12-9-u1-" + user + "-.png");
        Files.write(outside.toPath(), new byte[]{1});
        // A delete link that reaches outside the folder through ".." must leave that file in
        // place.
        tapLink(page, base + "api/web/task-active-detail-drawing-delete-offline/" + Base64.encodeToString((folder.getPath() + "/../" + outside.getName()).getBytes(), Base64.NO_WRAP) + "-12-9");
        assertTrue(outside.exists());
    }

    /**
     * tapLink returning false means the WebView loads the pending page itself. Page start and
     * finish are then fired by hand and the looper idled, so every script the page triggers is
     * captured.
     */
    private List<String> openPending() {
        List<String> scripts = recordScripts(home);
        String url = Config.getInstance().UrlPending + "?Token=" + home.modelUser.getToken();
        assertFalse(tapLink(page, url));
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        return scripts;
    }

    private File queue(String name, String content, int hoursAgo) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The extra 60 s puts a file just past its hour mark; queue(..., 12) gives a file 12 h 1
        // min old, past a 12-hour limit. The L suffix makes the product a long.
        file.setLastModified(System.currentTimeMillis() - hoursAgo * 3600_000L - 60_000L);
        return file;
    }

    private File image(String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8x8 JPEG, so the image counts as a decodable picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String rowKey(File file) {
        // Builds offline_row_12, then the question id from the third dash field, then "_" and
        // md5().doIt of the absolute path; text-12-1-u1-... gives offline_row_121_ followed by
        // that value.
        return "offline_row_12" + file.getName().split("-")[2] + "_" + new md5().doIt(file.getAbsolutePath());
    }

    private String link(File file) {
        // The pending-apply URL followed by the file's absolute path in Base64 without line wraps.
        return Config.getInstance().UrlPendingApply + Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.NO_WRAP);
    }
}

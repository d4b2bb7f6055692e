/*
 * Tests task start and finish links tapped in the Home web view. Starting asks for confirmation
 * and compares the device's GPS position with the target in the link. It then posts LocationStart
 * and reloads, or shows a distance message. Finishing opens the pending page while files are still
 * queued, otherwise it posts LocationEnd and calls lkn.complete_save with a forwarding URL. Each
 * test prepares a session and GPS fix before opening Home, and records request bodies after
 * opening it.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

public class TaskStartFinishTest extends AppTest {
    /**
     * Checks the latest dialog's message, presses the chosen button, then drains the main looper
     * so the button's effect has run.
     */
    private void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats the distance with the default locale and at least one fraction digit, so the
     * expected text follows the same separator rules as the message.
     */
    private String distance(double lat, double lon, double lat2, double lon2) {
        float[] meters = new float[1];
        Location.distanceBetween(lat, lon, lat2, lon2, meters);
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(1);
        return format.format((double) meters[0]);
    }

    @Test
    public void startChecksDistanceThenMarksStartedAndReloads() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        List<String> bodies = recordBodies();
        String start = base + "api/task-active-detail-start/";

        // The device is at 41.0, 29.0 and the target is 0.0005 degrees of latitude away, about 55
        // m. The start goes through and reloads the page.
        assertTrue(tapLink(home.webView, start + "55-1-41.0005-29.0"));
        answer(home.getString(R.string.detail_start_text), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(home.webView).getReloadInvocations() == 1);
        JSONObject started = new JSONObject(bodies.get(0));
        assertEquals("55", started.getString("AssignID"));
        // The position is sent as JSON strings with Lon before Lat, and the comparison is of the
        // whole string.
        assertEquals("{\"Lon\":\"29.0\",\"Lat\":\"41.0\"}", started.getString("LocationStart"));

        // Moving 0.01 degrees north puts the device about 1.1 km from the target, so the start is
        // refused with the distance filled into {ACTIVE}.
        gpsAt(41.01, 29.0);
        tapLink(home.webView, start + "56-1-41.0-29.0");
        answer(home.getString(R.string.detail_start_text), DialogInterface.BUTTON_POSITIVE);
        answer(home.getString(R.string.detail_qt_start_error).replace("{ACTIVE}", distance(41.01, 29.0, 41.0, 29.0)), DialogInterface.BUTTON_POSITIVE);

        // With 2 instead of 1 in the second segment, the message is detail_qt_start_error_2, and
        // confirming it still reloads the page a second time.
        tapLink(home.webView, start + "57-2-41.0-29.0");
        answer(home.getString(R.string.detail_start_text), DialogInterface.BUTTON_POSITIVE);
        answer(home.getString(R.string.detail_qt_start_error_2).replace("{ACTIVE}", distance(41.01, 29.0, 41.0, 29.0)), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(home.webView).getReloadInvocations() == 2);
    }

    @Test
    public void finishWaitsForQueuedFilesElseMarksFinishedAndHandsCompleteSaveToPage() throws Exception {
        JSONObject session = storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        List<String> bodies = recordBodies();
        String tokens = "Tokenhash=" + session.getString("user_token_seed") + "&Token=" + session.getString("user_token");
        String userId = new JSONObject(session.getString("user_data")).getString("id");
        File dir = new File(Config.getInstance().getDataDir(app, "offline_question_data"));
        dir.mkdirs();
        // A queued file whose name begins Picture-77- marks task 77 as still having unsent data.
        File queued = new File(dir, "Picture-77-3-q1.jpg");
        queued.createNewFile();

        assertTrue(tapLink(home.webView, base + "api/task-active-detail-finish/77"));
        // While that file exists, finishing skips the confirmation, loads the pending page with
        // the session tokens and user id, and warns with a toast.
        assertEquals(Config.getInstance().UrlPending + "?" + tokens + "&Tokenuserid=" + userId, shadowOf(home.webView).getLastLoadedUrl());
        assertEquals(home.getString(R.string.error_warning_file), ShadowToast.getTextOfLatestToast());

        queued.delete();
        tapLink(home.webView, base + "api/task-active-detail-finish/77");
        answer(home.getString(R.string.detail_finish_text), DialogInterface.BUTTON_POSITIVE);
        String forward = "/mobile/projects/tasks_update_completed/?Token=" + session.getString("user_token")
                + "&Tokenhash=" + session.getString("user_token_seed") + "&Tokenuserid=" + userId;
        // complete_save receives the forwarding path with AssignID appended and the id again as
        // its second argument.
        String save = "javascript:(function doSomething() { lkn.complete_save('" + forward + "&AssignID=77','77') }) ()";
        waitUntil(() -> save.equals(shadowOf(home.webView).getLastEvaluatedJavascript()));
        assertEquals("{\"Lon\":\"29.0\",\"Lat\":\"41.0\"}", new JSONObject(bodies.get(0)).getString("LocationEnd"));

        // Offline finish needs no confirmation dialog and ends in the same complete_save call for
        // task 78.
        assertTrue(tapLink(home.webView, base + "api/task-active-detail-offline-finish/78"));
        String offlineSave = "javascript:(function doSomething() { lkn.complete_save('" + forward + "&AssignID=78','78') }) ()";
        waitUntil(() -> offlineSave.equals(shadowOf(home.webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void statusZeroShowsMessageByAlertTypeAndUnreadableReplyShowsUnknownError() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        // With no task number after the slash, the reply's message is shown as a toast.
        tapLink(home.webView, base + "api/task-active-detail-offline-finish/");
        waitUntil(() -> "Görev numarası eksik.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Config is a shared instance, so redirecting projectUpdateTask changes where the next
        // update is sent. An unreadable reply gives the generic error with a code and no reload.
        Config.getInstance().projectUpdateTask = base + "mobile/projects/no_such_endpoint/";
        tapLink(home.webView, base + "api/task-active-detail-offline-finish/79");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Beklenmeyen bir hata oluştu. Hata kodu: "));
        assertEquals(0, shadowOf(home.webView).getReloadInvocations());

        prefs().edit().putString("user_token", "expired").commit();
        // The endpoint is restored so that the expired token, not the bad path, causes the
        // session-invalid dialog.
        Config.getInstance().projectUpdateTask = base + "mobile/projects/tasks_update/";
        ActivityHome expired = openHome(null);
        tapLink(expired.webView, base + "api/task-active-detail-start/58-0-0-0");
        answer(expired.getString(R.string.detail_start_text), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Oturumunuz geçersiz.\nLütfen tekrar giriş yapın.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void finishWithFileQueuedTwelveHoursAgoOpensPendingInstead() throws Exception {
        JSONObject session = storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        List<String> bodies = recordBodies();
        File queued = new File(Config.getInstance().getDataDir(app, "offline_question_data"), "Picture-80-3-q1.jpg");
        queued.getParentFile().mkdirs();
        queued.createNewFile();
        // The file is dated 13 hours back, that is 13 × 3600 × 1000 = 46,800,000 ms, which is
        // older than twelve hours.
        queued.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);

        assertTrue(tapLink(home.webView, base + "api/task-active-detail-offline-finish/80"));
        // Only the start of the URL is compared, as far as the token hash.
        String pending = Config.getInstance().UrlPending + "?Tokenhash=" + session.getString("user_token_seed");
        waitUntil(() -> String.valueOf(shadowOf(home.webView).getLastLoadedUrl()).startsWith(pending));
        // the finish never started: it would hide the toolbar and send the update
        assertEquals(View.VISIBLE, home.toolbar.getVisibility());
        assertTrue(bodies.isEmpty());
    }
}

/*
 * Drives the audio answer field in a Robolectric UI. start opens the field for question qa1 with a
 * two-second media duration and any granted permissions. record taps start and writes the take
 * text into the shadow recorder's output file as its content, and stop ends the take and checks
 * that the result plays back. The tests cover re-recording, using a take as the answer, the
 * four-item take menu, the missing-permission refusal, the offline queue and the back key. Private
 * fields of the fragment such as recorder, player, timer and fileName are read through member.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class AudioFieldTest extends AnswerFieldBase {
    private Object member(String name) throws Exception {
        // The fragment is looked up by tag on every call rather than cached, so each read reflects
        // whatever fragment is registered under field_picture at that moment.
        return member(home.getSupportFragmentManager().findFragmentByTag("field_picture"), name);
    }

    /** Taps start; the microphone writes the take to the recorder's output file. */
    private File record(String take) throws Exception {
        view(R.id.audio_start).performClick();
        MediaRecorder recorder = (MediaRecorder) member("recorder");
        // The recorder must already be recording before its output path is read. Writing the file
        // afterwards means it holds exactly the take text, whose byte length later shows up as
        // file_size.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        File file = new File(shadowOf(recorder).getOutputPath());
        // Takes live in multimedia/audios under the app's data dir, and the tests below check that
        // the same file disappears when the take is discarded or queued.
        assertEquals(new File(app.getApplicationInfo().dataDir + "/multimedia/audios"), file.getParentFile());
        Files.write(file.toPath(), take.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void stop() throws Exception {
        view(R.id.audio_stop).performClick();
        // Stopping releases the recorder, so the field becomes null, and at once starts playing
        // the take back with the result panel shown.
        assertNull(member("recorder"));
        assertTrue(((MediaPlayer) member("player")).isPlaying());
        assertEquals(View.VISIBLE, view(R.id.question_data_result).getVisibility());
    }

    private void backKey() {
        // Only an ACTION_DOWN back key is sent to the fragment's root view, with no ACTION_UP
        // after it, so the field's back handling is triggered by key down.
        home.getSupportFragmentManager().findFragmentByTag("field_picture").requireView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void start(String... permissions) throws Exception {
        // Each media source reports 2000 ms of duration and no preparation delay, so a player
        // built over a take can prepare and report isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The link path carries 12-9-qa1. qa1 comes back as QUESTION_UID, and the queued file name
        // repeats the whole path.
        openField("api/start_audio/12-9-qa1", permissions);
    }

    @Test
    public void recordStopRecordAgainAndUseAsAnswer() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        // Captured before any action, so the later upload request lands in this list.
        List<String> bodies = recordBodies();
        File first = record("take one");
        // Advancing the main looper three seconds lets the recording timer tick three times, and
        // the status text then reports 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Kayıt sürüyor: 3 sn", ((TextView) view(R.id.audio_text)).getText().toString());
        stop();
        // Recording again deletes the previous take file and returns to the question view.
        view(R.id.btnRecordAgain).performClick();
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, view(R.id.question_data).getVisibility());

        record("take two");
        stop();
        view(R.id.btnUseAsAnswer).performClick();
        // The upload completes asynchronously, so the test waits for the page script that deletes
        // the offline row before it reads the request body.
        waitUntil(() -> lastScript().contains("offline_delete_row"));
        assertEquals("Audio", formField(bodies.get(0), "answer_type"));
        assertEquals("qa1", formField(bodies.get(0), "QUESTION_UID"));
        // file_size is the take's byte length: "take two" is 8 UTF-8 bytes.
        assertTrue(formField(bodies.get(0), "answer_text").contains("\"file_size\":\"8\""));
        assertEquals(View.GONE, home.question_detail.getVisibility());
        // The server stored the second take's text as 1.wav, so the first take was not what got
        // uploaded.
        assertEquals("take two", new String(servedFile("\"" + base + "uploads/answers/1.wav\""), StandardCharsets.UTF_8));
    }

    @Test
    public void takeMenuPermissionAndOfflineQueue() throws Exception {
        start();
        // With no permission granted, start shows the refusal toast and never creates a recorder.
        view(R.id.audio_start).performClick();
        assertEquals("Mikrofon izni verilmedi", ShadowToast.getTextOfLatestToast());
        assertNull(member("recorder"));

        grant(Manifest.permission.RECORD_AUDIO);
        File take = record("take");
        // Tapping the status text opens the take menu. The clicks below show its items: 0 deletes,
        // 1 plays, 2 shows details, 3 closes.
        view(R.id.audio_text).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(2);
        AlertDialog exif = ShadowAlertDialog.getLatestAlertDialog();
        // The details dialog lists file_size=4, the byte count of "take".
        assertTrue(shadowOf(exif).getMessage().toString().contains("file_size=4"));
        exif.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the details dialog's positive button and an idle, the take menu is showing again
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        shadowOf(menu).clickOnItem(1);
        assertTrue(((MediaPlayer) member("player")).isPlaying());
        shadowOf(menu).clickOnItem(3);
        assertFalse(menu.isShowing());
        view(R.id.audio_text).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deleting removes the take file and hides the status text.
        assertFalse(take.exists());
        assertEquals("Ses kaydı silindi", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.audio_text).getVisibility());

        view(R.id.btnRecordAgain).performClick();
        take = record("offline take");
        stop();
        // Offline, using the take as the answer queues it instead of uploading it.
        online(false);
        view(R.id.btnUseAsAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued name joins the answer type, the 12-9-qa1 link path and a 1, with the .wav
        // extension.
        assertEquals("Audio-12-9-qa1-1-.wav", queued()[0].getName());
        assertEquals("offline take", new String(Files.readAllBytes(queued()[0].toPath()), StandardCharsets.UTF_8));
        // The take is moved into the queue, so the original file is gone. The page update carries
        // 129, which is the link's 12 and 9 joined.
        assertFalse(take.exists());
        assertTrue(lastScript().contains("lkn.detail_update_file_but_photo('129'"));
        assertEquals(View.GONE, home.question_detail.getVisibility());
    }

    @Test
    public void backKeyOnTheResultDiscardsTheTake() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        List<String> bodies = recordBodies();
        File take = record("take");
        stop();
        backKey();
        // Back on the result screen deletes the take and returns to the question. Idling
        // afterwards shows that no upload follows later.
        assertFalse(take.exists());
        assertEquals(View.VISIBLE, view(R.id.question_data).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bodies.isEmpty());
    }

    @Test
    public void backKeyWhileRecordingFinishesTheTakeBeforeSending() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        List<String> bodies = recordBodies();
        record("whole take");
        backKey();
        // Back during recording stops both the recorder and the timer, and the take is then sent
        // as the answer rather than discarded.
        assertNull(member("recorder"));
        assertNull(member("timer"));
        waitUntil(() -> lastScript().contains("offline_delete_row"));
        assertEquals("Audio", formField(bodies.get(0), "answer_type"));
    }

    @Test
    public void theNextQuestionDoesNotSendTheLastTake() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        List<String> bodies = recordBodies();
        record("take");
        stop();
        view(R.id.btnUseAsAnswer).performClick();
        waitUntil(() -> lastScript().contains("offline_delete_row"));
        assertTrue(tapLink(home.webView, base + "api/start_audio/12-10-qa2"));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the next question resets fileName to empty, so pressing back there sends
        // nothing. bodies still holds only the first upload.
        assertEquals("", member("fileName"));
        view(R.id.btnBack).performClick();
        assertEquals(View.GONE, home.question_detail.getVisibility());
        assertEquals(1, bodies.size());
    }
}

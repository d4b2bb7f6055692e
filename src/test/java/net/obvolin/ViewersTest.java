/*
 * Robolectric tests for page links that open media. view_image and the offline picture, video and
 * audio links show a viewer fragment inside question_detail until the back button or back key
 * closes it. view_audio and start_pdf hand their URL to another activity, and
 * start_advanced_location answers the page with the current GPS position. Link arguments are URLs
 * or file paths encoded with b64; offline links add -assign-question after them.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import net.obvolin.activities.ActivityHome;
import net.obvolin.fragments.FieldAudioView;
import net.obvolin.fragments.FieldPictureView;
import net.obvolin.helpers.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ViewersTest extends AppTest {
    /**
     * NO_WRAP keeps the encoded text on one line so it can sit inside a link path.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Builds a blank RGB PNG of the given size; the tests identify the shown image by its width
     * alone.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Puts the file in the app's offline_question_data folder, creating the folder when it is
     * missing.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(Config.getInstance().getDataDir(app, "offline_question_data"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Every viewer, whether picture, video or audio, is found under the tag field_picture, and
     * only while question_detail is visible.
     */
    private Fragment viewer(ActivityHome home) {
        assertEquals(View.VISIBLE, home.question_detail.getVisibility());
        return home.getSupportFragmentManager().findFragmentByTag("field_picture");
    }

    /**
     * Returns -1 while the view holds no bitmap, so a wait keeps going until the real image
     * arrives.
     */
    private static int shownWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Sends key down then key up, and idles the main looper so the closing has run before the
     * caller checks.
     */
    private void pressBack(ActivityHome home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewImageShowsTheServersPictureThroughPicassoUntilBack() throws Exception {
        // Picasso gets its context from this provider, so it has to be set up for the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        JSONObject session = storeSession();
        // Uploads a 37 x 23 PNG straight to the files endpoint with the session's tokens. The
        // file_url in the reply is the image the viewer must load.
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Token", session.getString("user_token"))
                .addFormDataPart("Tokenhash", session.getString("user_token_seed"))
                .addFormDataPart("Tokenuserid", new JSONObject(session.getString("user_data")).getString("id"))
                .addFormDataPart("file_name", "shelf.png", RequestBody.create(png(37, 23), MediaType.parse("image/png"))).build();
        Request request = new Request.Builder().url(Config.getInstance().projectSaveAnswersFiles).post(upload).build();
        String imageUrl = new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getString("file_url");
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);

        assertTrue(tapLink(home.webView, base + "api/view_image/" + b64(imageUrl)));
        // Opening the viewer hides the toolbar.
        assertEquals(View.GONE, home.toolbar.getVisibility());
        FieldPictureView viewer = (FieldPictureView) viewer(home);
        ImageView preview = viewer.getView().findViewById(R.id.preview_image);
        // Picasso hands over its results in batches 200 ms apart
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shownWidth(preview) == 37;
        });
        viewer.getView().findViewById(R.id.btnBack).performClick();
        assertEquals(View.GONE, home.question_detail.getVisibility());
    }

    @Test
    public void offlineViewersShowAndPlayLocalFilesUntilBack() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        online(false);

        File picture = file("Picture-12-3-q1.jpg", png(41, 17));
        // The local picture is shown at once, so its width is checked without waiting.
        assertTrue(tapLink(home.webView, base + "api/web/view-picture-offline/" + b64(picture.getAbsolutePath()) + "-12-3"));
        ImageView preview = viewer(home).getView().findViewById(R.id.preview_image);
        assertEquals(41, shownWidth(preview));
        pressBack(home);
        assertEquals(View.GONE, home.question_detail.getVisibility());

        File video = file("Video-12-4-q2.mp4", new byte[]{0, 0, 0, 24});
        assertTrue(tapLink(home.webView, base + "api/web/view-video-offline/" + b64(video.getAbsolutePath()) + "-12-4"));
        VideoView videoView = viewer(home).getView().findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(videoView).getVideoURIString());
        // Playback starts as soon as the viewer opens, and back must stop it.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        pressBack(home);
        assertEquals(View.GONE, home.question_detail.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());

        // Gives every media source a 3000 ms duration so the audio player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File audio = file("Audio-12-5-q3.m4a", new byte[]{0, 0, 0, 32});
        // The player field is private, so reflection reads it to see it playing and then cleared.
        Field player = FieldAudioView.class.getDeclaredField("player");
        player.setAccessible(true);
        // Runs once with the on-screen back button and once with the back key; both must hide the
        // detail and null the player.
        for (boolean key : new boolean[]{false, true}) {
            assertTrue(tapLink(home.webView, base + "api/web/view_audio_offline/" + b64(audio.getAbsolutePath()) + "-12-5"));
            FieldAudioView listener = (FieldAudioView) viewer(home);
            MediaPlayer playing = (MediaPlayer) player.get(listener);
            assertTrue(playing.isPlaying());
            if (key) {
                pressBack(home);
            } else {
                listener.getView().findViewById(R.id.btnBack).performClick();
            }
            assertEquals(View.GONE, home.question_detail.getVisibility());
            assertNull(player.get(listener));
        }
    }

    @Test
    public void audioAndPdfLinksOpenTheBrowserAndAdvancedLocationGoesToPage() throws Exception {
        storeSession();
        gpsAt(41.5, 29.25);
        ActivityHome home = openHome(null);
        String audioUrl = base + "uploads/answers/7.m4a";
        assertTrue(tapLink(home.webView, base + "api/view_audio/" + b64(audioUrl)));
        Intent audio = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(Uri.parse(audioUrl), audio.getData());

        assertTrue(tapLink(home.webView, base + "api/start_pdf/guide.pdf"));
        Intent pdf = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The PDF URL is built from a fixed upload folder plus the file name, not from the page's
        // base.
        assertEquals("https://www.fieldtasks.example//uploads/project_pdf/guide.pdf", pdf.getDataString());

        // The u7 part is not echoed back: the page gets the assignment id with the latitude and
        // longitude set by gpsAt.
        assertTrue(tapLink(home.webView, base + "api/start_advanced_location/12-u7"));
        assertEquals("javascript:(function doSomething() { lkn.after_location('12','41.5','29.25') }) ()",
                shadowOf(home.webView).getLastEvaluatedJavascript());
    }
}

/*
 * Robolectric tests for ActivityLogin: its email form and the register WebView that sits inside
 * it. The form tests type into the fields and click the button, then poll for prefs, toasts or
 * dialogs, because the login reply arrives later. The register tests drive the WebView shadow
 * through tapLink and hand-called client callbacks. They read the answers the activity sends back
 * to the page from the last evaluated script. The camera tests reach the picture fragment and
 * inject a taken JPEG into CameraView by reflection. open must run before typeAndLogin or
 * lastScript, because both use the login field it sets.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.otaliastudios.cameraview.CameraShots;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.helpers.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LoginTest extends AppTest {
    /**
     * Holds the activity from the latest open call; the helpers below act on it.
     */
    private ActivityLogin login;

    private ActivityLogin open() {
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        return login;
    }

    /**
     * Sets both fields and clicks login; the validation and the request then start from the click.
     */
    private void typeAndLogin(String email, String password) {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Polls instead of asserting at once, because the toast follows a network reply.
     */
    private void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns null when nothing has been evaluated yet; one test relies on that.
     */
    private String lastScript() {
        return shadowOf(login.webViewRegister).getLastEvaluatedJavascript();
    }

    @Test
    public void emailLoginStoresSessionAndReachesHome() {
        open();
        typeAndLogin("demo@example.com", "demo1234");
        // The flag appears only after the backend answers, so the test waits for it before
        // checking the other keys.
        waitUntil(() -> prefs().getBoolean("user_login", false));
        waitUntil(login::isFinishing);
        assertTrue(prefs().getString("user_data", "").contains("demo@example.com"));
        assertFalse(prefs().getString("user_token", "").isEmpty());
        assertFalse(prefs().getString("user_token_seed", "").isEmpty());
        // A successful login restarts ActivityLogin; building that restart with a stored session
        // must forward to home.
        Intent again = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), again.getComponent().getClassName());
        ActivityLogin restarted = Robolectric.buildActivity(ActivityLogin.class, again).setup().get();
        assertEquals(ActivityHome.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFormChecksFieldsThenNetwork() {
        open();
        // A password of a single space counts as missing. The checks run in order: missing field,
        // then email format, then network.
        typeAndLogin("demo@example.com", " ");
        assertEquals(app.getString(R.string.error_missing_field), ShadowToast.getTextOfLatestToast());
        typeAndLogin("demo.example.com", "demo1234");
        assertEquals(app.getString(R.string.error_register_email), ShadowToast.getTextOfLatestToast());
        online(false);
        typeAndLogin("demo@example.com", "demo1234");
        assertEquals(app.getString(R.string.error_nc_active_4), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may set the login flag.
        assertFalse(prefs().getBoolean("user_login", false));
    }

    @Test
    public void loginShowsServerRefusalUnreadableReplyAndNoServer() throws Exception {
        open();
        typeAndLogin("demo@example.com", "wrong");
        // A wrong password shows the server's own message as a toast.
        waitForToast("Şifre hatalı.");
        // Pointing loginURL at a path with no handler yields the login_error code. Stopping the
        // backend yields api_login_fail, shown in a dialog rather than a toast.
        Config.getInstance().loginURL = base + "mobile/missing/";
        typeAndLogin("demo@example.com", "demo1234");
        waitForToast(app.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "login_error"));
        backend.stop();
        typeAndLogin("demo@example.com", "demo1234");
        String failed = app.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "api_login_fail");
        // The dialog is polled for because the failure arrives after the request times out or
        // errors.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(prefs().getBoolean("user_login", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerPageShowsHidesAndSendsLinksOut() {
        // ads_id is written before open so the page-finished script can pass it to the page.
        prefs().edit().putString("ads_id", "ad-123").commit();
        open();
        WebView page = login.webViewRegister;
        // The register page is loaded at creation but stays hidden until its button is pressed.
        // Back hides it again instead of finishing the activity.
        assertEquals(Config.getInstance().authRegister, shadowOf(page).getLastLoadedUrl());
        login.findViewById(R.id.login_register).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        login.onBackPressed();
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(login.isFinishing());

        // onPageFinished is called by hand, and it must push the stored ads id into the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, Config.getInstance().authRegister);
        assertEquals("javascript:(function doSomething() { lkn.setAdsID('ad-123'); }) ()", lastScript());

        // A foreign host and the site's pp path both open outside through ACTION_VIEW with the
        // exact URL.
        for (String out : new String[]{"https://other.example/help", base + "mobile/auth/pp/"}) {
            assertTrue(tapLink(page, out));
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(out, browser.getDataString());
        }
        page.setVisibility(View.VISIBLE);
        // The login link hides the register view; the step2 link returns false, so the WebView
        // loads it itself.
        assertTrue(tapLink(page, base + "mobile/auth/login/"));
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(tapLink(page, base + "mobile/auth/profile_register/step2"));

        // register_result shows a confirmation toast, restarts login and finishes the current
        // activity.
        assertTrue(tapLink(page, base + "mobile/auth/register_result/?user_id=9"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posta adresinizi onaylamak"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void advancedLocationLinkHandsPositionToPage() {
        // Grants permission and sets a GPS fix of 41.0/29.5, so the link can be answered at once.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.0);
        fix.setLongitude(29.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        open();
        assertTrue(tapLink(login.webViewRegister, base + "api/start_advanced_location/q17-b3"));
        // From "q17-b3" only the part before the dash, "q17", is passed; latitude and longitude go
        // as quoted strings.
        assertEquals("javascript:(function doSomething() { lkn.after_location(\"q17\",\"41.0\",\"29.5\") }) ()", lastScript());
    }

    @Test
    public void foreignLinkNamingTheDomainOpensBrowser() {
        open();
        // The domain appears only in the query string, and the test still expects the browser.
        String foreign = "https://other.example/help?from=" + Config.getInstance().UrlDomain;
        assertTrue(tapLink(login.webViewRegister, foreign));
        assertEquals(foreign, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void registerPageRefusesPlainHttpResources() {
        open();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, login.webViewRegister.getSettings().getMixedContentMode());
    }

    @Test
    public void advancedLocationWithoutPermissionHandsNothingToPage() {
        open();
        assertTrue(tapLink(login.webViewRegister, base + "api/start_advanced_location/q17-b3"));
        // Without permission the activity asks with code 1011 and evaluates no script.
        assertEquals(1011, shadowOf(login).getLastRequestedPermission().requestCode);
        assertNull(lastScript());
    }

    @Test
    public void advancedCameraLinkTakesPhotoAndHandsItToPageAsBase64() throws Exception {
        grant(Manifest.permission.CAMERA);
        open();
        // In "1-0-avatar-photo1-q5", the test expects "avatar" and "photo1" to come back as the
        // first two arguments of after_camera.
        assertTrue(tapLink(login.webViewRegister, base + "api/start_advanced_camera/1-0-avatar-photo1-q5"));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser offers two items, and the first must be the camera.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.signup_pp_pick_camera), chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        // Idling lets the fragment transaction finish, so field_picture can be found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.question_detail.getVisibility());
        View field = login.getSupportFragmentManager().findFragmentByTag("field_picture").requireView();

        field.findViewById(R.id.takePicture).performClick();
        shoot((CameraView) field.findViewById(R.id.camera));
        ViewGroup thumbnails = field.findViewById(R.id.takePicture_container);
        waitUntil(() -> thumbnails.getChildCount() == 1);
        // Back closes the detail view and hands the photo to the page.
        field.findViewById(R.id.btnBack).performClick();
        assertEquals(View.GONE, login.question_detail.getVisibility());
        String prefix = "javascript:(function doSomething() { lkn.after_camera('avatar','photo1','";
        assertTrue(lastScript().startsWith(prefix));
        // Cuts away the fixed prefix and the eight-character "') }) ()" suffix to leave only the
        // Base64 text.
        String encoded = lastScript().substring(prefix.length(), lastScript().length() - "') }) ()".length());
        byte[] png = Base64.decode(encoded, Base64.DEFAULT);
        // 0x89 followed by 'P' starts the PNG signature, so the photo is passed as PNG even though
        // the camera produced a JPEG.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void advancedCameraKeepsAShotTakenBeforeTheLastWasSaved() throws Exception {
        grant(Manifest.permission.CAMERA);
        open();
        assertTrue(tapLink(login.webViewRegister, base + "api/start_advanced_camera/1-0-avatar-photo1-q5"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View field = login.getSupportFragmentManager().findFragmentByTag("field_picture").requireView();
        CameraView camera = field.findViewById(R.id.camera);
        field.findViewById(R.id.takePicture).performClick();
        // The first shot is delivered and idled so it is saved before the second starts.
        CameraShots.deliver(camera, PictureFieldTest.jpeg(1600, 1200, 0xFF3366CC), 1600, 1200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long second = login.getUnixTime();
        // Waits until getUnixTime moves to the next second, so the two shots get different
        // timestamps.
        while (login.getUnixTime() == second) {
            Thread.sleep(50);
        }
        field.findViewById(R.id.takePicture).performClick();
        CameraShots.deliver(camera, PictureFieldTest.jpeg(1600, 1200, 0xFF33CC66), 1600, 1200);
        ViewGroup thumbnails = field.findViewById(R.id.takePicture_container);
        waitUntil(() -> thumbnails.getChildCount() == 2);
        // Both pictures must survive as separate files in multimedia/pictures.
        assertEquals(2, new File(app.getApplicationInfo().dataDir + "/multimedia/pictures").list().length);
    }

    /** The camera's part: the engine hands CameraView a taken JPEG, as after a shutter press. */
    private static void shoot(CameraView camera) throws Exception {
        // A 64x48 solid-colour JPEG at quality 90 stands in for the sensor output.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The Stub constructor is not public, so it is reached through reflection.
        Constructor<PictureResult.Stub> make = PictureResult.Stub.class.getDeclaredConstructor();
        make.setAccessible(true);
        PictureResult.Stub stub = make.newInstance();
        stub.data = jpeg.toByteArray();
        stub.size = new Size(64, 48);
        stub.format = PictureFormat.JPEG;
        // The private callback object is fetched so dispatchOnPictureTaken can be invoked on it,
        // as the camera engine would.
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        Object engineCallback = callbacks.get(camera);
        Method taken = engineCallback.getClass().getMethod("dispatchOnPictureTaken", PictureResult.Stub.class);
        taken.setAccessible(true);
        taken.invoke(engineCallback, stub);
    }
}

/*
 * Tests assorted helpers against a home screen opened with a stored session and a fixed Android
 * ID. It covers API sync and error calls against a local MockWebServer, analytics events captured
 * by a Robolectric shadow, and the WebView's device headers. It also covers the progress and alert
 * dialogs, the advertising id fallback, referrer query parsing and the two Picasso loader tasks.
 * Each test gets a fresh home and server from the @Before method. answered waits until the server
 * has seen a given number of requests and OkHttp has no calls running. loaded idles the main
 * looper until an ImageView's drawable has the expected size.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.squareup.picasso.PicassoProvider;
import com.squareup.picasso.Transformation;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.API;
import net.obvolin.helpers.OkHttpClientHelper;
import net.obvolin.helpers.plusInstall;
import net.obvolin.lib.picasso.loadImageWithPicasso;
import net.obvolin.lib.picasso.loadImageWithPicassoTransformations;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The shadow replaces FirebaseAnalytics.logEvent, and instrumentedPackages lets Robolectric apply
 * it to that SDK's classes.
 */
@Config(shadows = HelpersTest.Events.class, instrumentedPackages = "com.google.firebase.analytics")
public class HelpersTest extends AppTest {
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
    private ActivityHome home;
    private MockWebServer server;

    /** Keeps the analytics events the app logs (the real SDK collects nothing without Play services). */
    @Implements(FirebaseAnalytics.class)
    public static class Events {
        /**
         * Static and shared across instances, so start clears it and each test sees only its own
         * events.
         */
        static final List<String> logged = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Each entry is the event name followed by the Bundle's toString, which is the exact
            // text the page-view assertion matches.
            logged.add(name + params);
        }
    }

    @Before
    public void start() throws Exception {
        // Set before home opens, so the WebView's device headers carry a known Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        storeSession();
        Events.logged.clear();
        // home is created here, so its opening page view is the first logged event.
        home = openHome(null);
        server = new MockWebServer();
    }

    @Test
    public void syncCallsStoreTheReturnedCredentials() throws Exception {
        String url = server.url("/mobile/auth/sync/").toString();
        String token = home.modelUser.getToken();
        // A status 0 reply leaves the stored token unchanged and saves no new player id.
        server.enqueue(new MockResponse().setBody("{\"status\":0,\"msg\":\"x\",\"user_data\":\"{}\",\"user_token\":\"t0\",\"user_token_seed\":\"s0\"}"));
        API.getInstance().syncOnesignalPlayerID(home, url, "{\"PlayerID\":\"p0\"}", token, home.modelUser.getTokenHash(), "1", "p0");
        answered(1);
        assertEquals(token, prefs().getString("user_token", ""));
        assertFalse(prefs().contains("onesignal_player_id_new"));
        // user_data is itself a JSON string inside the reply, so its quotes are escaped twice in
        // the Java literal.
        server.enqueue(new MockResponse().setBody("{\"status\":1,\"user_data\":\"{\\\"id\\\":1}\",\"user_token\":\"t1\",\"user_token_seed\":\"s1\"}"));
        API.getInstance().syncOnesignalPlayerID(home, url, "{\"PlayerID\":\"p1\"}", token, home.modelUser.getTokenHash(), "1", "p1");
        // A status 1 reply stores user_data, the token, the seed and the player id passed in the
        // call.
        answered(2);
        assertEquals("{\"id\":1}", prefs().getString("user_data", ""));
        assertEquals("t1", prefs().getString("user_token", ""));
        assertEquals("s1", prefs().getString("user_token_seed", ""));
        assertEquals("p1", prefs().getString("onesignal_player_id_new", ""));
        server.enqueue(new MockResponse().setBody("{\"status\":1,\"user_data\":\"{}\",\"user_token\":\"t2\",\"user_token_seed\":\"s2\"}"));
        // syncLocation takes token, hash and user id as the explicit arguments t1, s1 and 1, and
        // its reply replaces the stored pair with t2 and s2.
        API.getInstance().syncLocation(home, url, "{\"Lat\":\"41.0\"}", "t1", "s1", "1");
        answered(3);
        assertEquals("t2", prefs().getString("user_token", ""));
        assertEquals("s2", prefs().getString("user_token_seed", ""));
        // The first two recorded requests are skipped. The third, from syncLocation, sends the
        // given credentials in the Token, Tokenhash and Tokenuserid headers and the JSON unchanged
        // as its body.
        server.takeRequest();
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("t1", request.getHeader("Token"));
        assertEquals("s1", request.getHeader("Tokenhash"));
        assertEquals("1", request.getHeader("Tokenuserid"));
        assertEquals("{\"Lat\":\"41.0\"}", request.getBody().readUtf8());
        server.shutdown();
    }

    @Test
    public void sendErrorShowsTheMessageAndReopensHome() throws Exception {
        String url = server.url("/mobile/error/").toString();
        // Drains any activity home has already started, so the later null check concerns sendError
        // alone.
        shadowOf(home).getNextStartedActivity();
        // The three replies are served in order: status 0 with a message, a body that is not JSON,
        // then success.
        server.enqueue(new MockResponse().setBody("{\"status\":0,\"msg\":\"Eksik bilgi\"}"));
        server.enqueue(new MockResponse().setBody("<html>"));
        server.enqueue(new MockResponse().setBody("{\"status\":1,\"msg\":\"Hata bildirildi\"}"));
        API.getInstance().sendError(home, url, "{}", "t", "s", "1");
        waitUntil(() -> "Eksik bilgi".equals(ShadowToast.getTextOfLatestToast()));
        API.getInstance().sendError(home, url, "{}", "t", "s", "1");
        // The non-JSON reply gives the generic toast with code error_send_fail and starts nothing.
        waitUntil(() -> "Beklenmeyen bir hata oluştu. Hata kodu: error_send_fail".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
        API.getInstance().sendError(home, url, "{}", "t", "s", "1");
        waitUntil(() -> "Hata bildirildi".equals(ShadowToast.getTextOfLatestToast()));
        // Success restarts home with the no-history, new-task and clear-top flags and finishes the
        // current screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertTrue(home.isFinishing());
        server.shutdown();
        // With the server shut down, the connection error text follows the same generic prefix.
        API.getInstance().sendError(home, url, "{}", "t", "s", "1");
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Beklenmeyen bir hata oluştu. Hata kodu: Failed to connect"));
    }

    @Test
    public void homeTracksThePageAndSendsDeviceHeaders() {
        // The first event is the page view home logs when it opens, with member id, member name
        // and page name in its bundle.
        assertEquals("PageViewBundle[{MemberID=1, MemberName=Demo Kullanıcı, PageInfo=TasksHome}]", Events.logged.get(0));
        // trackUserVisit's arguments become bundle entries, so the last two show up as GroupName
        // and PointDistrict.
        home.trackUserVisit("Detay", "Proje", "Görev", "Nokta", "İstanbul", "Kadıköy", "Grup");
        assertTrue(Events.logged.get(1).contains("GroupName=Grup"));
        assertTrue(Events.logged.get(1).contains("PointDistrict=Kadıköy"));
        // The last page load sent exactly four device headers: the Android ID, the OS release, the
        // manufacturer and the OneSignal id.
        Map<String, String> headers = shadowOf(home.webView).getLastAdditionalHttpHeaders();
        assertEquals("a1b2c3", headers.get("Device-Params-AndroidID"));
        assertEquals(Build.VERSION.RELEASE, headers.get("Device-Params-Android-Release"));
        assertEquals(Build.MANUFACTURER, headers.get("Device-Params-Manufacturer"));
        assertEquals(OneSignal.getUser().getOnesignalId(), headers.get("Device-Params-PlayerID"));
        assertEquals(4, headers.size());
    }

    @Test
    public void alertsAndTheProgressDialog() {
        BaseActivity screen = home;
        // The progress dialog is already showing when home opens.
        assertTrue(screen.dialog.isShowing());
        home.uiRelase();
        assertFalse(screen.dialog.isShowing());
        AlertDialog progress = screen.dialog;
        // Blocking twice reuses the one dialog instance and shows it again rather than creating a
        // second dialog.
        home.uiBlock(home.vg);
        home.uiBlock(home.vg);
        assertSame(progress, screen.dialog);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(progress.isShowing());
        home.uiRelase();
        // showAlert keeps the text as given, br tag included, in a non-cancelable alert with a
        // Tamam button.
        home.showAlert("Bir<br />iki");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bir<br />iki", shadowOf(alert).getMessage().toString());
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("Tamam", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        // showAlertSweat uses a custom dialog, so its text is read from the view tree, with the
        // message on its own line and the Tamam button last.
        home.showAlertSweat("Kaydedildi");
        assertTrue(dialogText().contains("\nKaydedildi\n"));
        assertTrue(dialogText().endsWith("\nTamam\n"));
        ArrayList<View> buttons = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, "Tamam", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // The 300 ms idle lets the dismissal finish before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        home.showAlertToast("Bilgi");
        assertEquals("Bilgi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsIdIsZeroWithoutPlayServices() {
        // Without Play services the stored ads_id becomes ZERO_ID. It is written asynchronously,
        // so the test waits for it.
        waitUntil(() -> ZERO_ID.equals(prefs().getString("ads_id", "")));
        // The already open home read the id before it was stored and keeps an empty value, while a
        // newly opened home picks up the stored one.
        assertEquals("", home.AdsID);
        assertEquals(ZERO_ID, openHome(null).AdsID);
    }

    @Test
    public void plusInstallParsesTheReferrerQuery() {
        // Each part is split at its first = only, so utm_term=a=b yields a=b, and flag, which has
        // no =, is dropped, leaving three entries.
        Map<String, String> data = plusInstall.getQueryParametersFromUrl("https://www.appsite.example/?utm_source=google-play&utm_medium=organic&utm_term=a=b&flag");
        assertEquals(3, data.size());
        assertEquals("google-play", data.get("utm_source"));
        assertEquals("organic", data.get("utm_medium"));
        assertEquals("a=b", data.get("utm_term"));
        // A URL without a query gives an empty map.
        assertTrue(plusInstall.getQueryParametersFromUrl("https://www.appsite.example/").isEmpty());
    }

    @Test
    public void picassoTasksLoadTheImageIntoTheView() throws Exception {
        // Registering the provider gives Picasso the context it needs to build its singleton.
        Robolectric.setupContentProvider(PicassoProvider.class);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 30x20 PNG on disk gives the plain load a known size to check.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView plain = new ImageView(home);
        new loadImageWithPicasso(plain, home).execute("file://" + file.getPath());
        loaded(plain, "30x20");
        ImageView square = new ImageView(home);
        // The transformation scales to 4x4 and recycles its source, which Picasso requires when a
        // new bitmap is returned; key names it for caching.
        new loadImageWithPicassoTransformations(square, home, new Transformation() {
            public Bitmap transform(Bitmap source) {
                Bitmap result = Bitmap.createScaledBitmap(source, 4, 4, false);
                source.recycle();
                return result;
            }

            public String key() {
                return "square4";
            }
        }).execute("file://" + file.getPath());
        loaded(square, "4x4");
    }

    private void answered(int requests) {
        // Both conditions are needed: the count shows the request arrived, and zero running calls
        // shows its response has been handled.
        waitUntil(() -> server.getRequestCount() == requests && OkHttpClientHelper.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
    }

    private void loaded(ImageView view, String size) {
        waitUntil(() -> {
            // Each poll idles the main looper so the main-thread delivery of the image into the
            // view can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Drawable drawable = view.getDrawable();
            // Compares the intrinsic size as width x height text, for example 30x20.
            return drawable != null && size.equals(drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
        });
    }
}

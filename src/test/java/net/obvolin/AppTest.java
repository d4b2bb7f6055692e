package net.obvolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Config;
import net.obvolin.stub.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Shared set-up of the app's tests: the backend replacement, network state, session and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected String base;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend();
        base = backend.start();
        Backend.pointConfigAt(base);
        online(true);
    }

    /** FileProvider keeps each authority's roots in a static map, while every test gets new folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Plays the device's network: Wi-Fi on, or no network at all. */
    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        } else {
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Logs the demo user in at the backend and stores the session the way the login screen does. */
    protected JSONObject storeSession() throws Exception {
        String body = "{\"Email\":\"demo@example.com\",\"Password\":\"demo1234\",\"LoginApp\":\"test\"}";
        Request request = new Request.Builder().url(Config.getInstance().loginURL)
                .post(RequestBody.create(body, MediaType.parse("application/json"))).build();
        JSONObject reply = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        SharedPreferences.Editor editor = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("user_login", true)
                .putString("user_data", reply.getString("user_data"))
                .putString("user_token", reply.getString("user_token"))
                .putString("user_token_seed", reply.getString("user_token_seed"))
                .commit();
        return reply;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (the app's HTTP calls answer on okhttp's threads). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap on a link in a page: the WebView's client is asked whether it takes the URL. */
    protected boolean tapLink(WebView webView, String url) {
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Puts a WebView in Home's place that keeps every script the app runs (ShadowWebView keeps only the last). */
    protected List<String> recordScripts(ActivityHome home) {
        List<String> scripts = new CopyOnWriteArrayList<>();
        home.webView = new WebView(home) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }

            @Override
            public boolean post(Runnable action) {
                return new Handler(Looper.getMainLooper()).post(action);
            }
        };
        return scripts;
    }

    /** The texts of the latest dialog's views (title, message, buttons), one a line. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Plays the device's position for GpsTracker: fine location granted, GPS on, last known fix at lat, lon. */
    protected void gpsAt(double lat, double lon) {
        grant(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Opens Home with a stored session and waits for its first pass over the queued files (dataSender.sendAllPending). */
    protected ActivityHome openHome(Intent intent) {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        waitUntil(() -> String.valueOf(shadowOf(home.webView).getLastEvaluatedJavascript()).contains("pending_save_log"));
        return home;
    }

    /** From now on keeps the body of each request the backend answers (its dispatch reads it away). */
    protected List<String> recordBodies() throws Exception {
        Field field = Backend.class.getDeclaredField("server");
        field.setAccessible(true);
        List<String> bodies = new CopyOnWriteArrayList<>();
        ((MockWebServer) field.get(backend)).setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                bodies.add(request.getBody().clone().readString(StandardCharsets.ISO_8859_1));
                return backend.dispatch(request);
            }
        });
        return bodies;
    }

    /** The file the backend serves at the file_url in a page call (JSONObject.quote escapes its slashes). */
    protected static byte[] servedFile(String script) throws Exception {
        Matcher url = Pattern.compile("\"(http[^\"]+)\"").matcher(script);
        if (!url.find()) {
            throw new AssertionError("no file_url in " + script);
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url.group(1).replace("\\/", "/")).build()).execute();
        if (response.code() != 200) {
            throw new AssertionError(response.code() + " for " + url.group(1));
        }
        return response.body().bytes();
    }

    /** The value of a multipart form field in a recorded body, or null. */
    protected static String formField(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }
}

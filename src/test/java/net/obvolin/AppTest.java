package net.obvolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import net.obvolin.helpers.Config;
import net.obvolin.stub.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Plays the device's network: Wi-Fi on, or no network at all. */
    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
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

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }
}

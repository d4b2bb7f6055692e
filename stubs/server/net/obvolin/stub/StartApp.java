/*
 * The README's start command: runs the app under Robolectric the way Android's launcher does,
 * against the backend replacement on this machine. It starts the launcher activity from the
 * manifest, lets the splash run and prints the screen the user reaches; given -Demail and
 * -Dpassword it types them into the login form, taps login and prints the screen and the home
 * page address reached. Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
package net.obvolin.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.obvolin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        Backend.pointConfigAt(backend.start());
        try {
            run(System.getProperty("email"), System.getProperty("password"), System.out);
        } finally {
            backend.stop();
        }
    }

    /** Starts the app from its launcher; logs in when an email is given. Returns the last screen. */
    public static Activity run(String email, String password, PrintStream out) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The device is on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = next(screen);
        print(screen, out);
        if (email == null || screen.findViewById(R.id.btnLogin) == null) {
            return screen;
        }
        ((TextView) screen.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.txtPassword)).setText(password == null ? "" : password);
        screen.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives on okhttp's thread; the screen changes once it is handled.
        for (int i = 0; i < 500 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != null) {
                out.println("Mesaj: " + ShadowToast.getTextOfLatestToast());
                return screen;
            }
            Thread.sleep(20);
        }
        // The login screen restarts itself with the session, and that one opens Home.
        while (shadowOf(screen).peekNextStartedActivity() != null
                && shadowOf(screen).peekNextStartedActivity().getComponent() != null) {
            screen = next(screen);
        }
        print(screen, out);
        WebView page = screen.findViewById(R.id.webView);
        if (page != null) {
            out.println("Sayfa: " + shadowOf(page).getLastLoadedUrl());
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Starts the activity the current screen started, as Android would.
    private static Activity next(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity started = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static void print(Activity screen, PrintStream out) {
        out.println("Ekran: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView(), out);
    }

    // Prints the visible texts of the screen, one a line.
    private static void printTexts(View view, PrintStream out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

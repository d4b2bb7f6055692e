/*
 * Runs the app from the launcher through StartApp with the demo user's email and password and
 * checks what was printed and where it ended. Before that it checks the application class and that
 * OneSignal's suppress-launch-URL setting is on. It expects Login's texts first, Home as the last
 * activity, a home page under mobile/web/home/ carrying Tokenhash, and user_login stored as true.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.onesignal.notifications.internal.common.OSNotificationOpenAppSettings;

import net.obvolin.activities.ActivityHome;
import net.obvolin.stub.StartApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class AppStartTest extends AppTest {
    @Test
    public void launcherOpensLoginThenHomeWithTheDemoUser() throws Exception {
        assertEquals(PlusSourceApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertTrue(OSNotificationOpenAppSettings.INSTANCE.getSuppressLaunchURL(RuntimeEnvironment.getApplication()));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Activity last = StartApp.run("demo@example.com", "demo1234", new PrintStream(printed, true, "UTF-8"));
        String screens = printed.toString("UTF-8");
        // StartApp prints each screen as "Ekran:" followed by its texts, one a line indented by
        // two spaces, and each loaded page as "Sayfa:".
        assertTrue(screens, screens.startsWith("Ekran: ActivityLogin\n  Obvolin\n  Giriş Yap\n  Google ile giriş yap"));
        assertEquals(ActivityHome.class, last.getClass());
        assertTrue(screens, screens.contains("Sayfa: " + base + "mobile/web/home/?Tokenhash="));
        assertTrue(prefs().getBoolean("user_login", false));
    }
}

/*
 * Checks what the app does at start: the OneSignal tags and click listener set up with the
 * application, how ActivitySplash routes a notification_url it is launched with, and its offline
 * and timed paths. Each test builds on the AppTest set-up, so the test backend is running and the
 * device is online unless a test calls online(false). Notification taps are made by firing a click
 * event straight at the listeners OneSignal holds, read out of its private fields.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.onesignal.common.events.EventProducer;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.internal.Notification;
import com.onesignal.notifications.internal.NotificationClickEvent;
import com.onesignal.notifications.internal.NotificationClickResult;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.activities.ActivityNoConnection;
import net.obvolin.activities.ActivitySplash;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.DeviceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import kotlin.Unit;

public class AppStartJobsTest extends AppTest {
    /** A tap on a OneSignal notification: the SDK hands a click event to the registered click listeners. */
    @SuppressWarnings("unchecked")
    private void tapNotification(String launchUrl) throws Exception {
        // The SDK's click listeners are reached by private field names through field(), so a field
        // the SDK renames makes this throw NoSuchFieldException.
        Object lifecycle = field(OneSignal.getNotifications(), "_notificationLifecycleService");
        EventProducer<INotificationClickListener> clicks = (EventProducer<INotificationClickListener>) field(lifecycle, "extOpenedCallback");
        // custom carries an id under "i" and, only when a URL is given, the launch URL under "u",
        // so tapNotification(null) sends a notification with no link at all.
        JSONObject custom = new JSONObject().put("i", "n1");
        if (launchUrl != null) {
            custom.put("u", launchUrl);
        }
        Notification notification = new Notification(new JSONObject().put("alert", "Yeni görev").put("custom", custom.toString()), System::currentTimeMillis);
        clicks.fire(listener -> {
            // The click result carries the same launch URL, null included, so a missing link is
            // missing in both places the listener can look.
            listener.onClick(new NotificationClickEvent(notification, new NotificationClickResult(null, launchUrl)));
            return Unit.INSTANCE;
        });
    }

    /**
     * Looks only at fields declared on the owner's own class, not at inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Runs a splash through setup with the given URL and returns the next activity started on the
     * application; the splash must already be finishing, or the assertion fails.
     */
    private Intent splashFor(String notificationUrl) {
        Intent launch = new Intent(app, ActivitySplash.class).putExtra("notification_url", notificationUrl);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appStartSetsUpOneSignalAndItsClickListenerOpensSplash() throws Exception {
        // Only the presence of the operator tag is checked, since getOperator gives "" on a device
        // without telephony.
        assertEquals(DeviceUtil.getInstance().getDeviceName(), OneSignal.getUser().getTags().get("model"));
        assertTrue(OneSignal.getUser().getTags().containsKey("operator"));
        tapNotification("https://www.appsite.example/push/profile");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.appsite.example/push/profile", opened.getStringExtra("notification_url"));
        // Other flags may be set too, so only the NEW_TASK bit is tested.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The first tap's intent was taken off the queue above, so a null result here shows that a
        // tap with no URL or an empty one starts nothing.
        tapNotification(null);
        tapNotification("");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashRoutesNotificationUrls() throws Exception {
        JSONObject session = storeSession();
        // Rebuilds the query the app appends to the profile page, from the same login reply the
        // stored session came from.
        String tokens = "?Tokenhash=" + session.getString("user_token_seed") + "&Token=" + session.getString("user_token")
                + "&Tokenuserid=" + new JSONObject(session.getString("user_data")).getInt("id");
        Intent profile = splashFor("https://www.appsite.example/push/profile");
        assertEquals(ActivityHome.class.getName(), profile.getComponent().getClassName());
        // Home is built from the intent the splash produced, and the page it loads must be
        // UrlProfile followed by the session's tokens.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, profile).setup().get();
        assertEquals(Config.getInstance().UrlProfile + tokens, shadowOf(home.webView).getLastLoadedUrl());
        assertEquals(Config.getInstance().UrlActive, splashFor("https://www.appsite.example/push/active").getStringExtra("url"));
        Intent accept = splashFor("https://www.appsite.example/push/accept");
        assertEquals(ActivityHome.class.getName(), accept.getComponent().getClassName());
        // The accept route opens Home with no url extra at all.
        assertFalse(accept.hasExtra("url"));
        assertEquals("https://www.appsite.example/mobile/web/task/7", splashFor("https://www.appsite.example/mobile/web/task/7").getStringExtra("url"));
        // A task link on the site passes through as it is, and the same link given with http comes
        // back as https.
        assertEquals("https://www.appsite.example/mobile/web/task/8", splashFor("http://www.appsite.example/mobile/web/task/8").getStringExtra("url"));
        Intent browser = splashFor("https://other.example/news");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/news", browser.getDataString());

        // A notification_url that is not a link gives a toast containing valid_url and a start of
        // ActivityLogin; the null check after shows exactly one activity was started.
        Intent launch = new Intent(app, ActivitySplash.class).putExtra("notification_url", "not a link");
        Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("valid_url"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashOfflineOpensNoConnectionScreen() {
        // With no network the splash toasts error_nc_active_4, starts ActivityNoConnection and
        // finishes itself.
        online(false);
        ActivitySplash offline = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(app.getString(R.string.error_nc_active_4), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(offline).getNextStartedActivity();
        assertEquals(ActivityNoConnection.class.getName(), next.getComponent().getClassName());
        assertTrue(offline.isFinishing());
        ActivityNoConnection screen = Robolectric.buildActivity(ActivityNoConnection.class, next).setup().get();
        // android.R.id.content holds what setContentView set; its first child is the layout's
        // root, whose first child must show the same message.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) root.getChildAt(0);
        assertEquals(app.getString(R.string.error_nc_active_4), message.getText().toString());
    }

    @Test
    public void splashWithSessionOpensHomeAfterTwoSeconds() throws Exception {
        storeSession();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Idling runs only what is due now, so nothing is started yet; Home appears only once the
        // clock is moved on by 2000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

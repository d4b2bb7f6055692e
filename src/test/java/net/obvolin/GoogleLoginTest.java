/*
 * Covers Google sign-in from the login screen. signIn taps the Google button's child and checks
 * that the FirebaseUI sign-in screen was launched for a result. It then feeds back a result code,
 * with the email in an AccountManager extra when one is given. The success test sends the
 * register-or-login call through a second MockWebServer that copies each body and hands the
 * request to the shared backend. It then checks the posted JSON, the stored session and the start
 * of home. The other test covers cancel, server refusal and offline.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.firebase.ui.auth.SignInActivity;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.helpers.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class GoogleLoginTest extends AppTest {
    private ActivityLogin login;

    /** Taps the Google button and plays the sign-in screen's answer. */
    private void signIn(int resultCode, String email) {
        ((ViewGroup) login.findViewById(R.id.btn_gogle_signup)).getChildAt(0).performClick();
        // The click targets child 0 of the button group rather than the group itself.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // A null email passes no data Intent, as a cancelled sign-in returns.
        shadowOf(login).receiveResult(signIn, resultCode, email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    @Test
    public void googleSignInRegistersAndReachesHomeWithSession() throws Exception {
        List<String> posted = new ArrayList<>();
        MockWebServer front = new MockWebServer();
        front.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is cloned before reading, so the buffer stays unread for the backend's
                // own dispatch.
                posted.add(request.getBody().clone().readUtf8());
                return backend.dispatch(request);
            }
        });
        front.start();
        // Pointing the config field at the copying server makes the app post its register-or-login
        // call there.
        Config.getInstance().authRegisterOrLogin = front.url("/mobile/auth/register_or_login/").toString();
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        signIn(Activity.RESULT_OK, "new.worker@example.com");
        waitUntil(login::isFinishing);
        front.shutdown();
        JSONObject sent = new JSONObject(posted.get(0));
        assertEquals("new.worker@example.com", sent.getString("Email"));
        // The post carries a fixed LoginApp string and user_type 1.
        assertEquals("Android_Online_1.4.24_112", sent.getString("LoginApp"));
        assertEquals(1, sent.getInt("user_type"));
        // Success stores the login flag, user JSON holding the signed-in email, and a nonempty
        // token and token seed in preferences.
        assertTrue(prefs().getBoolean("user_login", false));
        assertEquals("new.worker@example.com", new JSONObject(prefs().getString("user_data", "")).getString("useremail"));
        assertFalse(prefs().getString("user_token", "").isEmpty());
        assertFalse(prefs().getString("user_token_seed", "").isEmpty());
        assertEquals(ActivityHome.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInCancelledRefusedAndOffline() {
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        signIn(Activity.RESULT_CANCELED, null);
        // A cancelled sign-in shows neither a dialog nor a toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // a refusing server: the login endpoint turns down the sign-in's random password
        Config.getInstance().authRegisterOrLogin = Config.getInstance().loginURL;
        signIn(Activity.RESULT_OK, "demo@example.com");
        // The refusal's message comes back as a toast.
        waitUntil(() -> "Şifre hatalı.".equals(ShadowToast.getTextOfLatestToast()));

        // Offline, the app refuses with the no-connection toast, stores no login and keeps the
        // login screen open.
        online(false);
        signIn(Activity.RESULT_OK, "demo@example.com");
        assertEquals(app.getString(R.string.error_nc_active_4), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("user_login", false));
        assertFalse(login.isFinishing());
    }
}

/*
 * Exercises the forgotten-password screen. send types an address and taps submit, and next reads
 * the class of the activity the screen started. The tests follow the login screen's link into the
 * form and check blank, malformed, unknown and unreachable-server input. They also check the
 * offline refusal and the redirect home when a session is already stored.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.activities.ActivityLoginForgetPassword;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgetPasswordTest extends AppTest {
    private ActivityLoginForgetPassword screen;

    private void send(String email) {
        ((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
        screen.findViewById(R.id.btnLoginForget).performClick();
    }

    private String next() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // activity started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginScreenLinkOpensFormAndKnownEmailGetsResetAndReturnsToLogin() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.login_forget_password).performClick();
        // The form is built from the exact intent the login screen started, so it receives
        // whatever that intent carries.
        screen = Robolectric.buildActivity(ActivityLoginForgetPassword.class, shadowOf(login).getNextStartedActivity()).setup().get();
        send("demo@example.com");
        // Success finishes the form, shows the sent message as a toast and starts the login
        // screen.
        waitUntil(screen::isFinishing);
        waitUntil(() -> "Şifre yenileme bağlantısı e-posta adresinize gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ActivityLogin.class.getName(), next());
    }

    @Test
    public void formChecksUnknownEmailNoServerAndLoginLink() throws Exception {
        screen = Robolectric.buildActivity(ActivityLoginForgetPassword.class).setup().get();
        // A lone space counts as a missing field.
        send(" ");
        assertEquals(app.getString(R.string.error_missing_field), ShadowToast.getTextOfLatestToast());
        // An address without @ fails the format check and gets the email error toast.
        send("demo.example.com");
        assertEquals(app.getString(R.string.error_register_email), ShadowToast.getTextOfLatestToast());
        send("nobody@example.com");
        // An unknown address shows the server's message and keeps the form open.
        waitUntil(() -> "Bu e-posta adresiyle kayıtlı bir hesap bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // With the backend stopped, the failure shows as an alert whose text is the unknown-action
        // string with {ERROR_CODE} replaced by api_fail, and no activity starts.
        backend.stop();
        send("demo@example.com");
        String failed = app.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "api_fail");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The login link opens the login screen and finishes the form.
        screen.findViewById(R.id.login_login_btn).performClick();
        assertEquals(ActivityLogin.class.getName(), next());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlineIsRefusedAndLoggedInGoesHome() throws Exception {
        online(false);
        screen = Robolectric.buildActivity(ActivityLoginForgetPassword.class).setup().get();
        send("demo@example.com");
        // Offline, the form refuses with the no-connection toast and opens no dialog.
        assertEquals(app.getString(R.string.error_nc_active_4), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With a stored session, just creating the form redirects to home and finishes the form.
        storeSession();
        screen = Robolectric.buildActivity(ActivityLoginForgetPassword.class).setup().get();
        assertEquals(ActivityHome.class.getName(), next());
        assertTrue(screen.isFinishing());
    }
}

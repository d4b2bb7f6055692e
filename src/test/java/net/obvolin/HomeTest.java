/*
 * Robolectric tests for ActivityHome, the screen that shows the site in a WebView. Each test
 * stores a session through the AppTest helpers and opens the home activity. It then checks the
 * URL, the extra headers, the reloads, the history calls and the scripts that the WebView shadow
 * records. The tokens and userId helpers rebuild from that session the query string each expected
 * URL must carry. queuedFile plants a file in the offline folder so the logout path that refuses
 * to run can be tested.
 */
package net.obvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import androidx.core.view.GravityCompat;

import net.obvolin.activities.ActivityHome;
import net.obvolin.activities.ActivityLogin;
import net.obvolin.activities.ActivityNoConnection;
import net.obvolin.activities.ActivitySplash;
import net.obvolin.helpers.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

public class HomeTest extends AppTest {
    /**
     * Builds the "?Tokenhash=<seed>&Token=<token>" prefix that opens every expected home URL;
     * because it starts the query with '?', anything the tests add after it starts with '&'.
     */
    private String tokens(JSONObject session) throws Exception {
        return "?Tokenhash=" + session.getString("user_token_seed") + "&Token=" + session.getString("user_token");
    }

    /**
     * user_data holds a JSON object saved as a string, so it is parsed a second time to reach id;
     * for example "{\"id\":\"5\"}" gives "5".
     */
    private String userId(JSONObject session) throws Exception {
        return new JSONObject(session.getString("user_data")).getString("id");
    }

    /**
     * The folder is created first because createNewFile throws when the parent directory is
     * missing; the empty file is enough for the logout check to see pending work.
     */
    private File queuedFile() throws Exception {
        File dir = new File(Config.getInstance().getDataDir(app, "offline_question_data"));
        dir.mkdirs();
        File file = new File(dir, "text-5-6-7");
        file.createNewFile();
        return file;
    }

    @Test
    public void opensLoginWithoutSessionElseHomePageWithTokensAndPosition() throws Exception {
        // With no stored session, the home screen must hand over to login and finish itself.
        ActivityHome loggedOut = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(ActivityLogin.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loggedOut.isFinishing());

        JSONObject session = storeSession();
        gpsAt(41.0, 29.0);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("net.obvolin");
        // The session must exist before the splash screen starts, since splash is what decides to
        // open home.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        // The clock is moved on 2000 ms so the splash screen gets past its wait and starts its
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ActivityHome home = openHome(shadowOf(splash).getNextStartedActivity());
        // With a fix at 41.0/29.0, the position comes after the tokens and Tokenuserid comes last.
        assertEquals(Config.getInstance().UrlHome + tokens(session) + "&lat=41.0&lon=29.0&Tokenuserid=" + userId(session),
                shadowOf(home.webView).getLastLoadedUrl());
        // The key set is compared exactly, so adding or dropping any device header fails the test.
        assertEquals(Set.of("Device-Params-AndroidID", "Device-Params-Android-Release", "Device-Params-Manufacturer", "Device-Params-PlayerID"),
                shadowOf(home.webView).getLastAdditionalHttpHeaders().keySet());
    }

    @Test
    public void permissionAnswerLoadsThePageAgain() throws Exception {
        JSONObject session = storeSession();
        ActivityHome home = openHome(null);
        // 1011 is the request code for fine location; the login tests expect the same code.
        assertEquals(1011, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // No gpsAt call was made here, so the expected URL has no lat or lon parameters.
        String page = Config.getInstance().UrlHome + tokens(session) + "&Tokenuserid=" + userId(session);
        assertEquals(page, shadowOf(home.webView).getLastLoadedUrl());
        // Simulates the page start on the client by hand, as the WebView would report it.
        shadowOf(home.webView).getWebViewClient().onPageStarted(home.webView, page, null);
        // each load records a new header map
        Map<String, String> firstLoad = shadowOf(home.webView).getLastAdditionalHttpHeaders();

        home.onRequestPermissionsResult(1011, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast());
        // assertSame proves no new load happened after the denial, because any load would record a
        // new header map.
        assertSame(firstLoad, shadowOf(home.webView).getLastAdditionalHttpHeaders());

        gpsAt(41.0, 29.0);
        home.onRequestPermissionsResult(1011, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant triggers a fresh load of the same URL. It still has no lat or lon, even though
        // a fix now exists.
        assertNotSame(firstLoad, shadowOf(home.webView).getLastAdditionalHttpHeaders());
        assertEquals(page, shadowOf(home.webView).getLastLoadedUrl());
    }

    @Test
    public void urlExtraLoadsItsPageAndDrawerItemsWork() throws Exception {
        JSONObject session = storeSession();
        String page = base + "mobile/web/tasks-active/";
        // A "url" extra replaces the home page as the first load, with the same token query
        // appended.
        ActivityHome home = openHome(new Intent(app, ActivityHome.class).putExtra("url", page));
        String query = tokens(session) + "&Tokenuserid=" + userId(session);
        assertEquals(page + query, shadowOf(home.webView).getLastLoadedUrl());

        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0);
        // Drawer pages append empty lat= and lon= when no fix was given; the about page also adds
        // app_version.
        assertEquals(Config.getInstance().UrlHome + query + "&lat=&lon=", shadowOf(home.webView).getLastLoadedUrl());
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home_about_info, 0);
        assertEquals(Config.getInstance().UrlAbout + query + "&lat=&lon=&app_version=1.4.24_112", shadowOf(home.webView).getLastLoadedUrl());
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home_pending, 0);
        assertEquals(Config.getInstance().UrlPending + query + "&lat=&lon=", shadowOf(home.webView).getLastLoadedUrl());
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home_whatsapp, 0);
        // The messaging item leaves the app through an ACTION_VIEW intent to an external host.
        Intent whatsapp = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("api.whatsapp.com", whatsapp.getData().getHost());

        File queued = queuedFile();
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home_logut, 0);
        // The main looper is idled before the dialog text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("Henüz göndermediğiniz dosyalar mevcut. Çıkış yapamdan önce lütfen bekleyen dosyalarınızı yollayın"));
        // While a queued file exists, logout keeps the login flag and starts no activity.
        assertTrue(prefs().getBoolean("user_login", false));
        assertNull(shadowOf(home).getNextStartedActivity());

        // With the folder emptied, the same menu action clears the session keys and opens login.
        queued.delete();
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_home_logut, 0);
        assertFalse(prefs().contains("user_login"));
        assertFalse(prefs().contains("user_token"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendItemShowsOnlyOnTasksCompletedAndPostsThenReloads() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        MenuItem send = home.toolbar.getMenu().findItem(R.id.action_send);
        assertFalse(send.isVisible());

        // tapLink returning false means the WebView loads the page itself; the test then expects
        // the send item to become visible.
        assertFalse(tapLink(home.webView, base + "mobile/web/tasks-completed/"));
        send = home.toolbar.getMenu().findItem(R.id.action_send);
        assertTrue(send.isVisible());
        home.toolbar.getMenu().performIdentifierAction(R.id.action_send, 0);
        // The reload is polled for, not asserted at once, and exactly one reload is expected after
        // the send action.
        waitUntil(() -> shadowOf(home.webView).getReloadInvocations() == 1);
    }

    @Test
    public void backClosesDrawerThenGoesBackInPageThenAsksToExit() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        home.drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // the slide's last frame is drawn, then its end is posted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closed the drawer; it must not also step back in the page.
        assertEquals(0, shadowOf(home.webView).getGoBackInvocations());

        // setCanGoBack forces each branch without real navigation history.
        shadowOf(home.webView).setCanGoBack(true);
        home.onBackPressed();
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());

        shadowOf(home.webView).setCanGoBack(false);
        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(home.getString(R.string.g_exit_text), shadowOf(exit).getMessage().toString());
    }

    @Test
    public void leftSwipeOpensFilterOnTaskLists() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        // The script the swipe should run, which clicks the page's filter-open element.
        String filter = "javascript:(function doSomething() { document.getElementById('filter-open').click(); }) ()";
        for (String page : new String[]{"mobile/web/about/", "mobile/web/tasks-active/", "mobile/web/home-customers-tasks/"}) {
            home.webView.evaluateJavascript("", null); // clears the recorded script
            tapLink(home.webView, base + page);
            long t = SystemClock.uptimeMillis();
            // A leftward swipe from x=600 to x=100 at y=400 over 100 ms.
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 350, 400, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
            // Expected true for the task lists and false for about. The script was cleared first,
            // so the last evaluated script comes only from this swipe. The page path is the
            // assertion message.
            assertEquals(page, !page.contains("about"), filter.equals(shadowOf(home.webView).getLastEvaluatedJavascript()));
        }
    }

    @Test
    public void loginAndLogoutLinksClearSessionWebDataAndCookies() throws Exception {
        // The logout URL and the login URL must run the same cleanup; each pass opens a fresh home
        // screen on a fresh session.
        for (String link : new String[]{Config.getInstance().UrlLogut, Config.getInstance().UrlLoginUrl}) {
            storeSession();
            gpsAt(41.0, 29.0);
            ActivityHome home = openHome(null);
            // A cookie and a cache file are planted so the test can check that both are removed.
            CookieManager.getInstance().setCookie(base, "sid=1");
            File cached = new File(Config.getInstance().getDataDir(app, "cache"), "page.html");
            cached.getParentFile().mkdirs();
            cached.createNewFile();

            // tapLink must return true here, so the WebView does not load either link.
            assertTrue(tapLink(home.webView, link));
            assertFalse(prefs().contains("user_login"));
            assertFalse(prefs().contains("user_token_seed"));
            assertFalse(cached.exists());
            assertNull(CookieManager.getInstance().getCookie(base));
            assertTrue(shadowOf(home.webView).wasClearCacheCalled());
            assertTrue(shadowOf(home.webView).wasClearHistoryCalled());
            assertEquals(home.getString(R.string.menu_profile_logout), ShadowToast.getTextOfLatestToast());
            assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void offDomainLinkOpensBrowserAndOfflinePageOpensNoConnection() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        // An off-domain link must return true and start an ACTION_VIEW intent carrying the same
        // Uri; it is read from the application shadow.
        assertTrue(tapLink(home.webView, "https://www.example.org/help"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.org/help"), browser.getData());

        // With the network off, an in-domain link shows the no-connection toast, opens
        // ActivityNoConnection and finishes home.
        online(false);
        assertTrue(tapLink(home.webView, base + "mobile/web/tasks-active/"));
        assertEquals(home.getString(R.string.error_nc_active_4), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityNoConnection.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void foreignLinkNamingTheDomainOpensBrowser() throws Exception {
        storeSession();
        gpsAt(41.0, 29.0);
        ActivityHome home = openHome(null);
        // The site's base URL appears only in the query string; the test requires such a link to
        // still go to the browser.
        String foreign = "https://www.example.org/help?next=" + base;
        assertTrue(tapLink(home.webView, foreign));
        assertEquals(Uri.parse(foreign), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void pageRefusesPlainHttpResources() throws Exception {
        storeSession();
        ActivityHome home = openHome(null);
        // The page's WebView must block plain-http sub-resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, home.webView.getSettings().getMixedContentMode());
    }
}

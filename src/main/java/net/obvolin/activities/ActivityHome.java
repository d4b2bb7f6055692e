/*
 * Hosts the task web app in a WebView and turns special in-app URLs into native work: capturing
 * pictures, scans, video, audio, drawings and QR codes; starting and finishing tasks with a GPS
 * check; and sending or deleting answers stored offline. Every navigation passes through the
 * WebViewClient's shouldOverrideUrlLoading. It matches substrings of the URL, splits the remaining
 * path on "-" and often Base64-decodes a file path. It then calls the inner Actions class, opens a
 * fragment in the question_detail container, or lets the WebView load the page. Results go back to
 * the page through evaluateJavascript calls to lkn.* functions. State shared across callbacks
 * includes active_url, offline_mode, the upload_* ids and video_file_name. Actions scans the
 * offline_question_data directory on a background executor to build the HTML rows shown on the
 * pending page. onCreate must pass the login check before anything else, and it must create the
 * toolbar, WebView and Actions before loadURL runs.
 */
package net.obvolin.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.github.pwittchen.swipe.library.rx2.SwipeListener;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yalantis.ucrop.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.obvolin.BaseActivity;
import net.obvolin.BuildConfig;
import net.obvolin.MenuItems;
import net.obvolin.R;
import net.obvolin.fragments.FieldAudio;
import net.obvolin.fragments.FieldAudioView;
import net.obvolin.fragments.FieldDrawing;
import net.obvolin.fragments.FieldPicture;
import net.obvolin.fragments.FieldPictureView;
import net.obvolin.fragments.FieldQr;
import net.obvolin.fragments.FieldScan;
import net.obvolin.helpers.API;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Base;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.GpsTracker;
import net.obvolin.helpers.PermissionCheck;
import net.obvolin.helpers.Settings;
import net.obvolin.helpers.UserActions;
import net.obvolin.helpers.dataSender;
import net.obvolin.lib.files.gzip;
import net.obvolin.lib.files.readFile;
import net.obvolin.lib.image.ExiftData;
import net.obvolin.lib.math.plusMath;
import net.obvolin.lib.network.Connectivity;
import net.obvolin.lib.text.md5;
import net.obvolin.models.ModelCoordinates;
import net.obvolin.models.ModelTaskUpdateRequest;
import net.obvolin.models.ModelUser;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Single screen of the app: a drawer and toolbar around a WebView, plus a hidden question_detail
 * container that native capture and viewer fragments are placed into while the page waits.
 */
public class ActivityHome extends BaseActivity {
    MenuItems menuItems;
    public DrawerLayout drawer;
    public NavigationView navigationView;
    /**
     * OkHttp media type for JSON request bodies with UTF-8 charset; being public and static, it
     * can be reached without an instance of the activity.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Holds the application context set in onCreate, not the activity; this is why startActivity
     * calls made through it add FLAG_ACTIVITY_NEW_TASK.
     */
    Context context;
    public ViewGroup vg;
    Base base;
    /**
     * Created in onCreate before loadURL, because loadURL may call actions.homeLocation at its end
     * and the router calls into it on almost every in-app URL.
     */
    public Actions actions;
    public ModelUser modelUser;
    public Toolbar toolbar;
    Config config;
    UserActions userActions;
    public dataSender dataSender;
    /**
     * Starts as an empty ModelCoordinates; refreshed from Actions.getLocation. An empty lat string
     * is the code's marker for "no fix yet".
     */
    public ModelCoordinates last_location = new ModelCoordinates();
    private final String TAG = "ActivityHomeKUZU";
    /**
     * Ids of the question being captured, written by startScanner, startCameraForPicture and
     * startCameraForVideo and read back later in onActivityResult (to name copied pictures) and
     * onPostResume (to tag the uploaded video).
     */
    String upload_assign_id, upload_question_id, upload_QUESTION_UID;
    public WebView webView;
    public LinearLayout question_detail;
    /**
     * Last URL seen by shouldOverrideUrlLoading or onPageStarted; routing branches, the offline
     * scan and onPrepareOptionsMenu all test substrings of it. It starts as "" so contains() never
     * meets null.
     */
    public String active_url = "";
    Settings settings = Settings.getInstance();

    /**
     * Record of intercepted in-domain URLs; at most three entries are kept, because adding a
     * fourth immediately drops the entry at the end of the list.
     */
    ArrayList<String> urls = new ArrayList<>();

    /**
     * True once a URL containing "offline" or the offline-start command is seen, false again only
     * after offline-stop; while true, routing goes through the offline branch even with a working
     * connection, and detail pages are told to show their offline state.
     */
    public boolean offline_mode = false;

    /**
     * Chrome client whose only job is handling requests to open a new window, which reach it
     * because multiple-window support is turned on in loadURL.
     */
    private class MyWebChromeClient extends WebChromeClient {
        Context context;

        public MyWebChromeClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {
                // The hit test result describes what was last touched, so its extra is the link
                // under the finger; for windows opened by script it may not be a link, and the
                // resulting failure is only printed.
                String url = view.getHitTestResult().getExtra();
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.base = Base.getInstance();
        if (!isLoggedIn()) {
            this.taskStartLogin();
            return;
        }
        setContentView(R.layout.activity_home);
        this.vg = this.findViewById(R.id.layoutParent);
        // Blocks the whole parent layout until the first page ends; onPageFinished and
        // onReceivedError call uiRelase to unblock it.
        uiBlock(this.vg);
        this.context = this.getApplicationContext();
        // The Settings singleton is given the activity itself, unlike the context field, which
        // holds the application context.
        this.settings.setContext(this);
        this.config = Config.getInstance();
        this.userActions = UserActions.getInstance();
        this.modelUser = this.userActions.getModelUser(this);
        // Sets up the toolbar and drawer first; the navigation listener installed there reads
        // menuItems only when tapped, so assigning menuItems right after is in time.
        this.initMenu();
        this.menuItems = new MenuItems(this);
        this.trackUserVisit("TasksHome");
        this.webView = this.findViewById(R.id.webView);
        this.menuItems = new MenuItems(this);
        // Actions must exist before loadURL, since loadURL's last step may call
        // actions.homeLocation and the router it installs uses actions.
        this.actions = new Actions();
        this.loadURL();
        // The sender is created after the WebView is loading; sendAllPending then pushes any
        // stored answers, and its scheduler is stopped again in onDestroy.
        this.dataSender = new dataSender(this);
        this.dataSender.sendAllPending();
        // Installs the back-press handler; without it the default back behaviour would close the
        // activity instead of going back in the WebView.
        onBackPressedMethod();
    }
    /**
     * Wires the WebView: a chrome client, the URL router and page callbacks, the ajaxHandler
     * JavaScript bridge, settings, the swipe listener, and finally the first page load.
     */
    private void loadURL() {
        question_detail = findViewById(R.id.question_detail);
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // Remote debugging of the WebView is allowed only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request){
                Boolean online_status = false;
                try {
                    // Parsing into URL is used only to log the address; a malformed URL is logged
                    // and routing continues.
                    URL url = new URL(request.getUrl().toString());
                    Log.d(TAG, url.toString());
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                }
                try {
                    // Connectivity is sampled once per navigation, and every offline decision
                    // below uses this value.
                    online_status = isOnline(context);
                    // While a native fragment covers the page in question_detail, every navigation
                    // is swallowed, so the page cannot move away behind an open capture or viewer
                    // screen.
                    if (question_detail.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                    // active_url is updated before routing, because the branches below, the
                    // offline scan and the options menu all read it.
                    active_url = request.getUrl().toString();

                    // Any URL with "offline" anywhere in it switches offline mode on until an
                    // offline-stop command is seen.
                    if (active_url.contains("offline")) {
                        offline_mode = true;
                    }

                    // Sends one stored answer file. The link was built by checkOfflineFiles as
                    // UrlPendingApply plus the Base64 of the file's absolute path; without a
                    // connection it stops with a message instead.
                    if (active_url.contains("pending-apply")) {
                        if (!online_status) {
                            showAlertToast("Cevapları göndermek için internet bağlantısı gerekli");
                            return true;
                        }
                        // Strips the scheme, the domain and either the /api/web/ or the
                        // /mobile/web/ pending-apply prefix, leaving only the Base64 token.
                        String key_value = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/pending-apply/","").replace("/mobile/web/pending-apply/","");
                        Log.d(TAG, "key_value=" + key_value);
                        // NO_WRAP decoding of the token back to the absolute path; invalid Base64
                        // throws and ends in the outer catch, which cancels the navigation.
                        byte[] data = Base64.decode(key_value, Base64.NO_WRAP);
                        key_value = new String(data, StandardCharsets.UTF_8);
                        File file = new File(key_value);
                        // The decoded path must resolve inside offline_question_data; any other
                        // path is dropped without a message.
                        if (!isInOfflineDataDir(file)) {
                            return true;
                        }
                        // Stored file names have the form type-assign-question-uid: for example
                        // "Picture-17-42-abc" gives type Picture, assign 17, question 42 and uid
                        // abc. Fewer than four dash fields throws and ends in the outer catch.
                        String[] parts = file.getName().split("-");
                        String field_type = parts[0];
                        String assign_id = parts[1];
                        String question_id = parts[2];
                        String question_uid = parts[3];
                        // Row key built exactly as in checkOfflineFiles: for assign 17 and
                        // question 42 it is "offline_row_1742_" plus the MD5 of the path. This
                        // lets the sender refer to the same HTML row on the pending page.
                        String fname_md5 = "offline_row_" + assign_id + question_id + "_" + new md5().doIt(file.getAbsolutePath());
                        Log.d(TAG, "key_value=" + key_value);
                        Log.d(TAG, "key_value=" + field_type);
                        Log.d(TAG, "fname_md5=" + fname_md5);
                        // Text answers are stored as JSON with an answer_text field; an empty file
                        // sends nothing, and a JSON parse error is only printed.
                        if (field_type.equals("text")) {
                            String fileText = new readFile().doIt(file.getAbsolutePath());
                            if (!fileText.isEmpty()) {
                                JSONObject jObject  = null;
                                try {

                                    jObject = new JSONObject(fileText);
                                    dataSender.send_text_data_request(config.projectSaveAnswersText, "", jObject.getString("answer_text"), assign_id, question_id, question_uid, fname_md5, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (field_type.equals("Video")) {
                            // Video files are sent as they are, without gzip compression.
                            dataSender.send_video_data_request(Config.getInstance().projectSaveAnswersFiles, "Video", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath()), fname_md5);
                        } else if (field_type.equals("Picture")) {
                            // Image-like answers are gzipped next to the original as path + ".gz"
                            // and uploaded only if compression succeeded. The next offline scan
                            // deletes such .gz entries from the directory.
                            gzip g = new gzip();
                            if (g.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz")) {
                                dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Picture", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, false);
                            }
                        } else if (field_type.equals("Drawing")) {
                            gzip g = new gzip();
                            if (g.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz")) {
                                dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Drawing", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, false);
                            }
                        } else if (field_type.equals("PhotoScan")) {
                            gzip g = new gzip();
                            if (g.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz")) {
                                // Scans are sent with the key suffix _cropped when the file name
                                // contains it, and _original otherwise.
                                String photoscan_custom_key = "_original";
                                if (file.getName().contains("_cropped")) {
                                    photoscan_custom_key = "_cropped";
                                }
                                dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "PhotoScan", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath() + ".gz"), photoscan_custom_key, fname_md5, false);
                            }
                        } else if (field_type.equals("Invoice")) {
                            gzip g = new gzip();
                            if (g.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz")) {
                                dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Invoice", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, false);
                            }
                        } else if (field_type.equals("Audio")) {
                            gzip g = new gzip();
                            if (g.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz")) {
                                dataSender.send_audio_data_request(Config.getInstance().projectSaveAnswersFiles, "Audio", "", assign_id, question_id, question_uid, new File(file.getAbsolutePath() + ".gz"), fname_md5, false);
                            }
                        }
                        // The navigation is consumed whatever the type, so an unrecognised type
                        // prefix does nothing at all.
                        return true;
                    } else if (active_url.contains("api/web/offline-start")) {
                        // The assign id is what remains after removing the scheme, the domain,
                        // both command prefixes and every slash, so "/api/web/offline-start/17/"
                        // yields "17".
                        String assign_id = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/offline-start/", "").replace("/api/web/offline-stop/", "").replace("/", "");
                        showAlertToast("Şu anda offline (düşük internet hızı) moda geçiş yaptınız. Sayfayı yenilemediğiniz ve farklı sayfaya geçmediğiz sürece internet bağlantısı olmadan devam edebilirsiniz");
                        // Tells the page to switch its own UI to offline mode for that assignment;
                        // the native flag below makes routing use the offline branch from now on.
                        webView.evaluateJavascript("javascript:(function doSomething() { lkn.offline_toggle('offline','" + assign_id + "') }) ()", null);
                        offline_mode = true;
                        return true;
                    } else if (active_url.contains("api/web/offline-stop")) {
                        // Leaves offline mode and tells the page to show its online state; no page
                        // is reloaded.
                        offline_mode = false;
                        String assign_id = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/offline-start/", "").replace("/api/web/offline-stop/", "").replace("/", "");
                        String encodedString = config.UrlDetail + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID() + "&assign_id=" + assign_id;
                        byte[] data = Base64.encode(encodedString.getBytes("UTF-8"), Base64.NO_WRAP);
                        String key_value = new String(data, StandardCharsets.UTF_8);
                        showAlertToast("Şu anda online moda geçiş yaptınız");
                        webView.evaluateJavascript("javascript:(function doSomething() { lkn.offline_toggle('online') }) ()", null);
                        return true;
                    }

                    // URL substrings that may still be handled while offline or in offline mode:
                    // native capture screens and views or deletions of files stored locally.
                    String[] page_ignore = {
                            "start_audio", "start_drawing", "start_qr", "start_scanner", "start_camera", "start_video",
                            "pending-apply", "task-active-detail-audio-delete-offline", "task-active-detail-drawing-delete-offline",
                            "task-active-detail-picture-delete-offline", "view_audio_offline", "view-picture-offline", "view-video-offline"
                    };
                    boolean status_can_load = false;
                    // Entered when there is no connection or offline mode is on. In offline mode
                    // with a working connection, only the file handlers below apply, and routing
                    // then continues normally.
                    if (!online_status || offline_mode) {
                        for (int i = 0; i < page_ignore.length; i++) {
                            if (active_url.contains(page_ignore[i])) {
                                status_can_load = true;
                                break;
                            }
                        }
                        // Truly offline and the URL is not in the allowed list: after a toast, the
                        // activity is replaced by the no-connection screen.
                        if (!online_status && status_can_load == false) {
                            showAlertToast(getString(R.string.error_nc_active_4));
                            String[] page_open = new String[]{};
                            boolean status_can_divert = false;
                            for (int i = 0; i < page_open.length; i++) {
                                if (active_url.contains(page_open[i])) {
                                    status_can_divert = true;
                                    break;
                                }
                            }
                            if (status_can_divert) {
                                return true;
                            }
                            Intent intent = new Intent(ActivityHome.this, ActivityNoConnection.class);
                            // NO_HISTORY and CLEAR_TOP, together with finish(), keep this activity
                            // from staying on the back stack behind the no-connection screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            return true;
                        }

                        // Deletes a stored audio, drawing or picture answer. The remaining path is
                        // token-assign-question, and the row id joins the last two: "L2Rh-17-42"
                        // gives row id "1742".
                        if (active_url.contains("task-active-detail-audio-delete-offline") ||
                                active_url.contains("task-active-detail-drawing-delete-offline") ||
                                active_url.contains("task-active-detail-picture-delete-offline"))
                        {
                            String row_id = "";
                            String key_value = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/task-active-detail-audio-delete-offline/", "").replace("/api/web/task-active-detail-drawing-delete-offline/", "").replace("/api/web/task-active-detail-picture-delete-offline/", "");
                            String[] parts = key_value.split("-");
                            key_value = parts[0];
                            row_id = parts[1] + parts[2];
                            byte[] data = Base64.decode(key_value, Base64.NO_WRAP);
                            key_value = new String(data, StandardCharsets.UTF_8);
                            File discardedFile = new File(key_value);
                            // The file is removed only if it exists and lies inside
                            // offline_question_data; otherwise the page is still updated below.
                            if (discardedFile.exists() && isInOfflineDataDir(discardedFile)) {
                                discardedFile.delete();
                            }

                            if (active_url.contains("task-active-detail-picture-delete-offline")) {
                                // Removes the thumbnail whose link ends with this URL (with its
                                // fixed site prefix stripped), then asks the page to recheck the
                                // photo count for the row.
                                webView.evaluateJavascript("javascript:(function doSomething() { $('[href$=\"" + active_url.replace("https://www.fieldtasks.example/", "") + "\"]').closest(\".list-inline-item\").remove()  }) ()", null);
                                Log.d(TAG,"javascript:(function doSomething() { $('[href$=\"" + active_url.replace("https://www.fieldtasks.example/", "") + "\"]').closest(\".list-inline-item\").remove()  }) ()");
                                webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_photo_check('" + row_id + "') }) ()", null);
                            } else {
                                // Audio and drawing rows are list items under the class _mm_<row
                                // id>; they are all removed, then the page rechecks that row.
                                webView.evaluateJavascript("javascript:(function doSomething() { $('._mm_" + row_id + "').children(\"li\").remove() }) ()", null);
                                webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_mm_check('" + row_id + "') }) ()", null);
                            }
                            return true;
                        }
                        else if (active_url.contains("view_audio_offline")) {
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/view_audio_offline/", "");

                            String [] parts = field_key.split("-");
                            field_key = parts[0];
                            String  updatePhotoKey = parts[1] + parts[2];

                            byte[] data = Base64.decode(field_key, Base64.NO_WRAP);
                            field_key = new String(data, StandardCharsets.UTF_8);

                            Bundle bundle = new Bundle();
                            bundle.putString("file_path", field_key);

                            question_detail.setVisibility(View.VISIBLE);
                            // Every fragment uses the tag "field_picture", and onActivityResult
                            // finds the picture fragment by that tag; reusing the tag makes each
                            // new fragment replace the previous one in the same container.
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldAudioView.class, bundle, "field_picture").commit();
                            return true;
                        }
                        else if (active_url.contains("view-picture-offline")) {
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/view-picture-offline/", "");
                            String [] parts = field_key.split("-");
                            field_key = parts[0];
                            String  updatePhotoKey = parts[1] + parts[2];

                            byte[] data = Base64.decode(field_key, Base64.NO_WRAP);
                            field_key = new String(data, StandardCharsets.UTF_8);

                            question_detail.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("picture_url", "filepath-" + field_key);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldPictureView.class, bundle, "field_picture").commit();


                            return true;
                        }
                        else if (active_url.contains("view-video-offline")) {
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/web/view-video-offline/", "");
                            String [] parts = field_key.split("-");
                            field_key = parts[0];
                            String  updatePhotoKey = parts[1] + parts[2];

                            byte[] data = Base64.decode(field_key, Base64.NO_WRAP);
                            field_key = new String(data, StandardCharsets.UTF_8);
                            question_detail.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("picture_url", "videopath-" + field_key);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldPictureView.class, bundle, "field_picture").commit();

                            return true;
                        }
                    }

                    // Only URLs whose host and path start with the configured domain followed by a
                    // slash are routed inside the app; everything else goes to an external app in
                    // the final else.
                    if (active_url.replace("https://", "").startsWith(config.UrlDomain + "/")) {
                        if (active_url.contains("web/home") && (!active_url.contains("lat") || !active_url.contains("lon")) ) {
                            // The home page without both lat and lon is reloaded with coordinates
                            // through homeLocation. loadUrl calls made by app code do not pass
                            // through shouldOverrideUrlLoading, so this does not loop.
                            actions.homeLocation();
                        }


                        // Any URL containing "-finish", including the detail-finish commands
                        // below, first rescans offline files and waits for the scan. If the scan
                        // chose to redirect to the pending page, status "2" cancels this
                        // navigation.
                        if (active_url.contains("-finish")) {
                            actions.checkOfflineFiles();
                            try{
                                // scan.get() blocks this UI-thread callback until the background
                                // scan ends. The scan's final step is posted to the main thread,
                                // so it cannot run before this check reads the status.
                                actions.scan.get();
                            }catch(Exception e){}
                            if (actions.doRedirectStatus.equals("2")) {
                                return true;
                            }
                        }

                        try {
                            if (active_url.contains("web/task-active-detail")) {
                                // Task detail pages hide the toolbar and others show it; the try
                                // guards against a toolbar that was never set up.
                                toolbar.setVisibility(View.GONE);
                            } else {
                                toolbar.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e) {}


                        urls.add(active_url);
                        if (urls.size() > 3) {
                            urls.remove(urls.size() - 1);
                        }


                        // Same home condition as above: the navigation is consumed, and if no fix
                        // was found and location permission is missing, a non-cancelable dialog
                        // offers app settings or exiting the app.
                        if (active_url.contains("web/home") && (!active_url.contains("lat") || !active_url.contains("lon")) ) {
                            last_location = actions.getLocation();
                            if (!last_location.getLat().equals("")) {
                                Log.d(TAG, "String.valueOf(last_location.getLat())=" + String.valueOf(last_location.getLat()));
                                Log.d(TAG, "String.valueOf(last_location.getLon())=" + String.valueOf(last_location.getLon()));

                            }
                             else {
                                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
                                    builder.setMessage(ActivityHome.this.getString(R.string.detail_start_text_2));
                                    builder.setCancelable(false);
                                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                                    builder.setPositiveButton(ActivityHome.this.getString(R.string.g_exit_2), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            // Opens this app's system details page, where the user
                                            // can grant the location permission; the application
                                            // context needs NEW_TASK to start it.
                                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            context.startActivity(intent);
                                        }
                                    });
                                    builder.setNegativeButton(ActivityHome.this.getString(R.string.g_exit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            base.exitApp(ActivityHome.this);
                                        }
                                    });
                                    builder.show();
                                }
                            }
                            return true;
                        }


                        // Exact matches of the login or logout URL wipe all local session data and
                        // log out, instead of loading the page.
                        if (request.getUrl().toString().equals(config.UrlLoginUrl) ||  request.getUrl().toString().equals(config.UrlLogut)) {
                            actions.startLoginForm();
                            return true;
                        }

                        // Advanced picture field with five dash fields:
                        // allowcam-allowpick-key-name-maxsize. For example "1-0-55-photo-2048"
                        // offers only the camera, for field key 55 and name "photo".
                        if (active_url.contains("api/start_advanced_camera")) {

                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_advanced_camera/", "");
                            String [] parts = field_key.split("-");
                            String  allowcam = parts[0];
                            String  allowpick = parts[1];
                            String  field_key_updated = parts[2];
                            String  field_name = parts[3];
                            String  max_size = parts[4];
                            SelectImage(allowcam,allowpick,field_key_updated, field_name,max_size);
                            return true;
                        } else if (active_url.contains("api/start_advanced_location")) {
                            String uniq = "";
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_advanced_location/", "");
                            String [] parts = field_key.split("-");
                            String  taskid = parts[0];

                            uniq = parts[1];

                            last_location = actions.getLocation();
                            if (last_location.getLat().equals("")) {
                                return true;
                            }
                            else{
                                webView.evaluateJavascript("javascript:(function doSomething() { lkn.after_location('" + taskid + "','" + last_location.getLat() + "','" + last_location.getLon() + "') }) ()", null);
                            }
                            return true;
                        }
                        else if (active_url.contains("tasks-active")) {
                        }
                        else if(active_url.contains("api/view_image")) {
                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/view_image/", "");
                            byte[] data = Base64.decode(field_key, Base64.NO_WRAP);
                            field_key = new String(data, StandardCharsets.UTF_8);
                            Bundle bundle = new Bundle();
                            bundle.putString("picture_url", field_key.toString());
                            question_detail.setVisibility(View.VISIBLE);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldPictureView.class, bundle, "field_picture").commit();
                            return true;
                        }
                        else if(active_url.contains("api/view_audio")) {
                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/view_audio/", "");
                            // Decoded with DEFAULT flags, which accept line breaks in the token;
                            // the result is opened as a URI by whichever external app handles it.
                            byte[] data = Base64.decode(field_key, Base64.DEFAULT);
                            field_key = new String(data, StandardCharsets.UTF_8);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(field_key));
                            startActivity(intent);
                            return true;
                        }
                        else if(active_url.contains("api/start_pdf")) {
                            toolbar.setVisibility(View.GONE);
                            // The remainder of the path is appended to a fixed project PDF upload
                            // URL, and the result is opened by an external app.
                            String field_key = "https://www.fieldtasks.example//uploads/project_pdf/" + active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_pdf/", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(field_key));
                            startActivity(intent);
                            return true;
                        }
                        else if(active_url.contains("task-active-detail-start")) {
                            toolbar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
                            builder.setMessage(ActivityHome.this.getString(R.string.detail_start_text));
                            builder.setCancelable(false);
                            builder.setPositiveButton(ActivityHome.this.getString(R.string.g_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String entry_id = "";
                                    String status = "";
                                    String location = "";
                                    String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/task-active-detail-start/", "");
                                    String [] parts = field_key.split("-");
                                    entry_id = parts[0];
                                    status = parts[1];
                                    try {
                                        // A missing third or fourth field is caught and leaves "",
                                        // which locationCheckPermission treats as no distance
                                        // check.
                                        location = parts[2];
                                    }
                                    catch (Exception e) {

                                    }
                                    String qr_value = "";
                                    try {
                                        qr_value = parts[3];
                                    }
                                    catch (Exception e) {

                                    }
                                    // Start time as whole seconds since the epoch, sent as a
                                    // string.
                                    String date_time = String.valueOf(System.currentTimeMillis()/1000);
                                    actions.locationCheckPermission(date_time, "start", entry_id, status, location, qr_value);
                                }
                            });
                            builder.setNegativeButton(ActivityHome.this.getString(R.string.g_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.show();
                            return true;
                        }
                        else if(active_url.contains("task-active-detail-finish")) {
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/task-active-detail-finish/", "").replace("/api/task-active-detail-offline-finish/", "");
                            String  url_parts = config.UrlDetail + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID() + "&assign_id=" + field_key + "&click_item=_footer_complete";
                            byte[] data = Base64.encode(url_parts.getBytes("UTF-8"), Base64.NO_WRAP);
                            String key_value = new String(data, StandardCharsets.UTF_8);

                            // getRows rescans and blocks until the scan ends, then keeps only rows
                            // whose file still exists.
                            ArrayList<String> rows = actions.getRows();
                            if (rows.size() > 0) {
                                webView.loadUrl(config.UrlPending + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID());
                                showAlertToast(getString(R.string.error_warning_file));
                                return true;
                            }
                            toolbar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
                            builder.setMessage(ActivityHome.this.getString(R.string.detail_finish_text));
                            builder.setCancelable(false);
                            builder.setPositiveButton(ActivityHome.this.getString(R.string.g_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/task-active-detail-finish/", "");
                                    String date_time = String.valueOf(System.currentTimeMillis()/1000);
                                    // Finish passes "0" for status and target coordinates, since
                                    // only the start path checks distance.
                                    actions.locationCheckPermission(date_time, "finish", field_key, "0","0","0");
                                }
                            });
                            builder.setNegativeButton(ActivityHome.this.getString(R.string.g_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                            return true;
                        }
                        else if(active_url.contains("task-active-detail-offline-finish")) {
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/task-active-detail-finish/", "").replace("/api/task-active-detail-offline-finish/", "");
                            String url_parts = config.UrlDetail + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID() + "&assign_id=" + field_key + "&click_item=_footer_complete";
                            byte[] data = Base64.encode(url_parts.getBytes("UTF-8"), Base64.NO_WRAP);
                            String key_value = new String(data, StandardCharsets.UTF_8);
                            toolbar.setVisibility(View.GONE);
                            String date_time = String.valueOf(System.currentTimeMillis()/1000);
                            actions.locationCheckPermission(date_time, "finish", field_key, "0","0","0");
                            return true;
                        }
                        else if(active_url.contains("start_camera")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_camera/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  tasktype = parts[1];
                            String  max_allowed = parts[2];
                            String  active = parts[3];
                            String  camera_field_id = parts[4];
                            String  field_key_updated = parts[5];
                            String  max_photo_w = parts[6];
                            String  max_photo_h = parts[7];
                            String  max_photo_mb = parts[8];
                            String  can_use_gallery = parts[9];
                            String  camera_type = parts[10];

                            actions.startCameraForPicture(Integer.valueOf(active), Integer.valueOf(max_allowed), assign_id, tasktype, field_key_updated, Integer.valueOf(max_photo_w), Integer.valueOf(max_photo_h), Integer.valueOf(max_photo_mb), can_use_gallery, camera_type);
                            return true;
                        }
                        else if(active_url.contains("start_scanner")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_scanner/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  field_key_updated = parts[1];
                            String  field_name = parts[2];
                            String  max_photo_w = parts[3];
                            String  max_photo_h = parts[4];
                            String  max_photo_mb = parts[5];
                            String  media_type = parts[6];

                            actions.startScanner(assign_id, media_type, field_key_updated, field_name, Integer.valueOf(max_photo_w), Integer.valueOf(max_photo_h), Integer.valueOf(max_photo_mb));
                            return true;
                        }
                        else if(active_url.contains("api/start_audio")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_audio/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  field_key_updated = parts[1];
                            String  field_name = parts[2];

                            question_detail.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("assign_id", assign_id);
                            bundle.putString("question_id", field_key_updated);
                            bundle.putString("QUESTION_UID", field_name);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldAudio.class, bundle, "field_picture").commit();

                            return true;
                        }
                        else if(active_url.contains("api/start_drawing")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_drawing/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  field_key_updated = parts[1];
                            String  field_name = parts[2];

                            question_detail.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("assign_id", assign_id);
                            bundle.putString("question_id", field_key_updated);
                            bundle.putString("QUESTION_UID", field_name);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldDrawing.class, bundle, "field_picture").commit();

                            return true;
                        }
                        else if(active_url.contains("api/start_qr")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_qr/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  field_key_updated = parts[1];
                            String  field_name = parts[2];

                            question_detail.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putString("assign_id", assign_id);
                            bundle.putString("question_id", field_key_updated);
                            bundle.putString("QUESTION_UID", field_name);
                            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldQr.class, bundle, "field_picture").commit();

                            return true;
                        }
                        else if(active_url.contains("api/start_video")) {

                            toolbar.setVisibility(View.GONE);
                            String field_key = active_url.replace("https://", "").replace(config.UrlDomain, "").replace("/api/start_video/", "");
                            String [] parts = field_key.split("-");
                            String  assign_id = parts[0];
                            String  field_key_updated = parts[1];
                            String  field_name = parts[2];
                            String  field_duration = parts[3];
                            String  type = parts[4];
                            actions.startCameraForVideo(field_duration, assign_id, field_key_updated, field_name, Integer.valueOf(type));
                            return true;
                        }
                        else if(active_url.contains("tasks-completed")) {
                            // Completed-task pages rebuild the options menu, so the send item
                            // becomes visible, then load normally.
                            invalidateOptionsMenu();
                        }
                    }
                    else {
                        // Links outside the app domain open in an external app, started from the
                        // application context with NEW_TASK.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(active_url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    }
                }
                catch (Exception e) {
                    // Every routing failure, such as a missing dash field or bad Base64, ends here
                    // and silently cancels the load.
                    return true;
                }
                // The UI stays blocked until onPageFinished or onReceivedError releases it.
                uiBlock(vg);
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                active_url = url;
                invalidateOptionsMenu();
                return;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    uiRelase();
                    if (active_url.contains("web/pending/")) {
                        new Connectivity().getSpeed(ActivityHome.this);
                        toolbar.setVisibility(View.VISIBLE);
                        // Waits on the UI thread for the offline scan; the rows are HTML table
                        // rows built by checkOfflineFiles.
                        ArrayList<String> rows = actions.getRows();
                        if (rows.size() > 0) {
                            webView.evaluateJavascript("$(\"#pendingrow\").remove();", null);
                            for( int i = 0; i < rows.size(); i++) {
                                // Each row is placed inside a single-quoted JavaScript string
                                // literal, so single quotes are stripped from it first.
                                webView.evaluateJavascript("$(\"#item_list\").append('" + String.valueOf(rows.get(i)).replace("'","") + "');", null);
                            }
                            // After the rows are added, the page re-binds its forms and runs its
                            // send-all logic; with no rows, it hides that control instead.
                            webView.evaluateJavascript("lkn.ajax_form();lkn.pending_all();", null);
                        }
                        else {
                            webView.evaluateJavascript("lkn.pending_all_hide();", null);
                        }

                    } else if (active_url.contains("web/task-active-detail")) {
                        // Detail pages get their offline switch set to match offline_mode, with an
                        // empty assignment id.
                        if (offline_mode) {
                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.offline_toggle('offline','') }) ()", null);
                        }
                        else {
                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.offline_toggle('online','') }) ()", null);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                invalidateOptionsMenu();
            }
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                try {
                    uiRelase();
                    showAlertToast(getString(R.string.error_nc_active_4));
                }
                catch(Exception e) {
                    e.printStackTrace();
                    invalidateOptionsMenu();
                }
            }
        });
        AjaxHandler appJavaScriptProxy = new AjaxHandler(this);
        // The page can call the AjaxHandler's exposed methods through the JavaScript object
        // ajaxHandler.
        this.webView.addJavascriptInterface(appJavaScriptProxy, "ajaxHandler");
        this.webView.clearHistory();
        WebSettings webSettings = this.webView.getSettings();
        // Replaces the whole default user agent with this fixed string.
        webSettings.setUserAgentString("ObvoLin_Android_112");
        webSettings.setJavaScriptEnabled(true);
        // With multiple windows enabled, target="_blank" and window.open requests go to
        // MyWebChromeClient.onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true) ;
        // File and content access let pages reference local files and content URIs; DOM storage
        // enables the page's localStorage.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess (true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // HTTP subresources are never loaded on HTTPS pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A completed left swipe on the customer-tasks or active-tasks list clicks the page
        // element with id filter-open; every callback returns false.
        swipe.setListener(new SwipeListener() {
            @Override
            public void onSwipingLeft(MotionEvent event) {
            }

            @Override
            public boolean onSwipedLeft(MotionEvent event) {
                boolean sweep = false;
                if (active_url.contains("web/home-customers-tasks")) {
                    sweep = true;
                }
                else if  (active_url.contains("web/tasks-active")) {
                    sweep = true;

                }
                if (sweep) {
                    webView.evaluateJavascript("javascript:(function doSomething() { document.getElementById('filter-open').click(); }) ()" ,null);
                }
                return false;
            }

            @Override
            public void onSwipingRight(MotionEvent event) {
            }

            @Override
            public boolean onSwipedRight(MotionEvent event) {
                return false;
            }

            @Override
            public void onSwipingUp(MotionEvent event) {

            }

            @Override
            public boolean onSwipedUp(MotionEvent event) {
                return false;
            }

            @Override
            public void onSwipingDown(MotionEvent event) {
            }

            @Override
            public boolean onSwipedDown(MotionEvent event) {
                return false;
            }
        });

        // A "url" extra opens that page with the token query appended; otherwise the home page is
        // loaded through homeLocation, with coordinates when a fix is available.
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            String intent_url = intent.getStringExtra("url") + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID();
            this.webView.loadUrl(intent_url, getDeviceHeaders());
        }
        else {
            actions.homeLocation();
        }
    }
    /**
     * Makes the toolbar the action bar with a logo and no title, links the drawer toggle to it,
     * and routes drawer item taps to MenuItems.doClicks before closing the drawer.
     */
    private void initMenu() {
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setLogo(R.drawable.ic_toolbar_logo);
        this.drawer = this.findViewById(R.id.drawerLayout);
        this.navigationView = this.findViewById(R.id.nav_view);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                ActivityHome.this.menuItems.doClicks(menuItem);
                ((DrawerLayout)ActivityHome.this.findViewById(R.id.drawerLayout)).closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }
    /**
     * Canonical paths resolve ".." and symlinks, so "offline_question_data/../x" fails. The
     * separator is appended so that a sibling such as "offline_question_data2" does not match, and
     * the directory itself also fails. An IOException counts as outside.
     */
    private boolean isInOfflineDataDir(File file) {
        try {
            String base = new File(Config.getInstance().getDataDir(context, "offline_question_data")).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Key and name of the field that SelectImage is serving, read back when the gallery result
     * under code 2404 is sent to lkn.after_camera.
     */
    public  String select_image_picker_action="";
    public  String select_image_picker_item="";

    /**
     * Requires storage and camera permission, then offers camera when allowcam is "1", gallery
     * when allowpick is "1", and cancel in every case. The chosen entry is identified by comparing
     * its text.
     */
    private void SelectImage(String allowcam,String allowpick,String field_key, String field_name, String max_size){
        if (!PermissionCheck.readAndWriteExternalStorage(this)) {
            this.showAlertToast(this.getString(R.string.detail_qt_start_video_save_sd));
            return;
        }
        if (!PermissionCheck.cameraPermission(this)) {
            this.showAlertToast("Kamera izni mevcut değil");
            return;
        }
        select_image_picker_action=field_key;
        select_image_picker_item=field_name;
        final CharSequence gall = this.getString(R.string.signup_pp_pick_gallery);
        final CharSequence camr = this.getString(R.string.signup_pp_pick_camera);
        final CharSequence cncl = this.getString(R.string.signup_pp_pick_cancel);
        ArrayList<CharSequence> list = new ArrayList<>();
        if (allowcam.equals("1")) {
            list.add(camr);
        }
        if (allowpick.equals("1")) {
            list.add(gall);
        }
        list.add(cncl);
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.signup_pp_pick_image));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (items[which].equals(camr)) {
                    try {
                        toolbar.setVisibility(View.GONE);
                        // The camera entry opens FieldPicture with fixed values: none taken, one
                        // allowed, "-1" ids, 1024 size limits, no gallery and the back camera.
                        actions.startCameraForPicture(0,1,"-1","-1","-1",1024,1024,1024,"0", "BACK");
                    } catch (Exception e) {
                        Log.d("KUZU",e.getMessage());
                    }
                    return;
                }
                else if (items[which].equals(gall)) {
                    try {
                        if (!PermissionCheck.readAndWriteExternalStorage(ActivityHome.this)) {
                            showAlertToast(getString(R.string.detail_qt_start_video_save_sd));
                            return;
                        }
                        // The gallery picker compresses to max_size, the field's own limit, and
                        // scales to at most 1080 by 1080. Its result arrives in onActivityResult
                        // under code 2404, the library's default request code.
                        ImagePicker.Companion.with(ActivityHome.this)
                            .compress(Integer.valueOf(max_size))
                            .maxResultSize(1080, 1080)
                            .galleryOnly()
                            .start();
                    } catch (Exception e) {
                        // If the picker fails to start, the dialog is dismissed only when camera
                        // permission is missing.
                        if (!PermissionCheck.cameraPermission(ActivityHome.this)) {
                            dialogInterface.dismiss();
                        }
                    }
                    return;
                }
                else if (items[which].equals(cncl)) {
                    dialogInterface.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Set by startCameraForVideo before the capture app opens; onPostResume uploads the file when
     * it exists and resets the name, so it is handled once.
     */
    String video_file_name = "";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2404) {
            if (resultCode == RESULT_OK) {
                // The returned URI's path is used directly as a file path; a missing file ends
                // handling silently.
                File fileImage = new File(data.getData().getPath());
                if (!fileImage.exists()) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(fileImage.getPath());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Re-encodes the image as PNG; PNG is lossless, so the quality value is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();
                // Line breaks are removed from the Base64 text so it fits in the single-quoted
                // JavaScript string passed to lkn.after_camera.
                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT).replace("\n","");
                webView.evaluateJavascript("javascript:(function doSomething() { lkn.after_camera('" + select_image_picker_action + "','" + select_image_picker_item + "','" + encodedImage + "') }) ()", null);
                return;
            } else {
                // Any result other than OK and 64 ends silently; for 64, the picker library's
                // error text is shown.
                if (resultCode == 64) {
                    showAlertToast(ImagePicker.Companion.getError(data));
                }
                return;
            }
        }
        else if (requestCode == 1010) {
            if (resultCode == RESULT_OK) {
                File oldFile = new File(data.getData().getPath());
                String fileName = "";
                String videoDir = new File(Config.getInstance().getDataDir(ActivityHome.this, "multimedia")).getAbsolutePath() + "/pictures/";
                File newDir = new File(videoDir);
                if (!newDir.exists()) {
                    newDir.mkdirs();
                }
                // The copy is named assign-question-seconds.jpg in multimedia/pictures, for
                // example "17-42-<seconds>.jpg", using the ids stored by startCameraForPicture.
                fileName = newDir + "/" + upload_assign_id + "-" + upload_question_id + "-" + getUnixTime() + ".jpg";
                try {
                    FileUtils.copyFile(oldFile.getAbsolutePath(), fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
                    return;
                }
                // The copied path is given to the fragment tagged "field_picture", which must be
                // the FieldPicture placed by startCameraForPicture.
                FieldPicture fragment = (FieldPicture) getSupportFragmentManager().findFragmentByTag("field_picture");
                fragment.addImage(fileName);
                return;
            } else {
                if (resultCode == 64) {
                    showAlertToast(ImagePicker.Companion.getError(data));
                }
                else {
                    showAlertToast("Task Cancelled");
                }
                return;
            }
        }
        else if (requestCode == 1011) {
            Log.d(TAG, "LOKAS");
            if (resultCode == RESULT_OK) {
                try {
                    // If permission is still missing, it is requested again under 1011, so
                    // onRequestPermissionsResult brings control back here.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1011);
                        return;
                    }
                    Log.d(TAG, "izin verdi");
                    // Once permission is granted, the current page is reloaded with the device
                    // headers, so the action that needed a location can run again.
                    this.webView.loadUrl(active_url, getDeviceHeaders());
                } catch (Exception e) {
                    showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
                    return;
                }
            }
            else {
                showAlertToast("Task Cancelled");
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1011) {
            // Maps the first grant result to RESULT_OK or RESULT_CANCELED and reuses the 1011
            // branch of onActivityResult; that branch never reads data, so passing null is fine
            // there.
            onActivityResult(1011, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? RESULT_OK : RESULT_CANCELED, null);
        }
    }
    private void onBackPressedMethod() {
        // Both branches register the same always-enabled callback, so back presses on every API
        // level go through onBackPressedAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackPressedDispatcher().addCallback(this,
                    new OnBackPressedCallback(true /* enabled by default */) {
                        @Override
                        public void handleOnBackPressed() {
                            onBackPressedAction();
                            // Handle the back button event
                        }
                    });
        }
        else {
            getOnBackPressedDispatcher().addCallback(this,
                    new OnBackPressedCallback(true /* enabled by default */) {
                        @Override
                        public void handleOnBackPressed() {
                            onBackPressedAction();
                            // Handle the back button event
                        }
                    });
        }
    }
    /**
     * Back first closes an open drawer, then goes back in the WebView history, and only when
     * neither applies asks whether to exit.
     */
    private void onBackPressedAction() {
        DrawerLayout drawerLayout = this.findViewById(R.id.drawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            this.base.showExitBox(ActivityHome.this, R.string.g_exit_text, R.string.g_yes, R.string.g_no);
        }
    }
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        View view = this.getCurrentFocus();
        // Only native EditText views are handled; the class-name test leaves the WebView's
        // internal editors alone, and the event is always passed on at the end.
        if (view != null && (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            // Converts the raw screen point into the view parent's coordinates: with left 20,
            // screen x 20 and raw x 500, x is 500. That lies outside a right edge at 300, so the
            // keyboard is hidden.
            float x = motionEvent.getRawX() + view.getLeft() - screenLocation[0];
            float y = motionEvent.getRawY() + view.getTop() - screenLocation[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Native actions plus the offline-scan state. The background scan thread writes rows,
     * rows_files, times and the redirect flags, and UI-thread code reads them after waiting on
     * scan.
     */
    public class Actions {
        File root;
        /**
         * doRedirect turns true when any listed file is 12 hours old or more. doRedirectStatus is
         * "1" when a scan starts, and the scan sets "2" (redirect to the pending page) or "-2" (no
         * redirect). The UI-thread final step sets "2" after redirecting, then "3" when done.
         */
        boolean doRedirect= false;
        String  doRedirectStatus= "1";
        /**
         * Future of the last submitted scan; get() blocks until that scan ends and is called by
         * the router and by getRows.
         */
        Future<?> scan;
        /**
         * Parallel lists: entry i of rows is the HTML row for the file path at entry i of
         * rows_files.
         */
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<String> rows_files = new ArrayList<>();
        /**
         * Maps each file name to "modified|now|hours", with an extra marker for files 12 hours old
         * or more; its text form is sent to the page log.
         */
        ArrayMap<String,String> times ;
        private int PICKER_REQUEST_CODE = 12345;
        public int RC_CAMERA_AND_LOCATION = 123456;

        public ArrayList<String> getRows_files() {
            return rows_files;
        }

        /**
         * Starts a fresh scan, waits for it, and keeps only rows whose file still exists at the
         * same index; the filtered list replaces rows. The caller is blocked until the scan ends.
         */
        public ArrayList<String> getRows() {
            try {
                checkOfflineFiles();
            }
            catch (Exception e) {
            }
            // wait until the background scan has collected the offline rows
            try{
                scan.get();
            }catch(Exception ex){}
            ArrayList<String> rows2 = new ArrayList<>();
            for (int i = 0; i < rows_files.size(); i++) {
                try {
                    if (new File(rows_files.get(i)).exists()) {
                        rows2.add(rows.get(i));
                    }
                }
                catch (Exception e) {
                }
            }
            rows = rows2;
            return rows;
        }

        /**
         * Submits one scan to a new single-thread executor and returns at once. The Handler on the
         * main looper lets the scan's final step touch the WebView on the UI thread.
         */
        private void checkOfflineFiles() throws UnsupportedEncodingException {
            // Resets the status before the scan starts, so a waiter never reads a stale "2" from
            // an earlier scan.
            actions.doRedirectStatus = "1";
            String tmp_userid = String.valueOf(modelUser.getMemberID());

            final ExecutorService service = Executors.newSingleThreadExecutor();

// This handler will work with the main UI thread (Looper.getMainLooper())
            final Handler handler = new Handler(Looper.getMainLooper());

            scan = service.submit(new Runnable() {
                @Override
                public void run() {
                    // clear() also empties the list objects handed out earlier, such as one
                    // returned by getRows; new lists are then assigned for this scan.
                    rows.clear();
                    rows = new ArrayList<>();
                    times = new ArrayMap<String,String>();
                    actions.doRedirect = false;
                    rows_files.clear();
                    rows_files = new ArrayList<>();
                    plusMath pm = plusMath.getInstance();
                    // Current time in whole seconds, as an int, used to age each file.
                    int time_now = pm.convertLong2Int(getUnixTime());
                    root = new File(Config.getInstance().getDataDir(context, "offline_question_data"));
                    if (root.exists()) {
                        File[] directories = root.listFiles();
                        if (directories.length > 0) {
                            md5 m = new md5();
                            // Row template with {ID}, {DOSYA_ADI}, {DIFFRENCE} and {LINK}
                            // placeholders, filled in for each file below.
                            String CONTENT = new StringBuilder().append("<tr class=\"{ID}\"><td class=\"pending-key\">{DOSYA_ADI}")
                                    .append("<br />{DIFFRENCE} saat önce")
                                    .append("</td><td class=\"pending-link\"><div class=\"controls center\"><a data-diffnumber=\"{DIFFRENCE}\" class=\"tooltips btn btn-info btn-lg white _offline_item\"")
                                    .append("href=\"{LINK}\" title=\"\">Gönder</button></div>")
                                    .toString() + "</td></tr>";
                            int maxtime = 0;
                            for (int i = 0; i < directories.length; i++) {
                                String full_directory = directories[i].getAbsolutePath();
                                String dir = directories[i].getName();
                                // Each entry's name must have four dash fields. An entry with
                                // fewer throws, which ends the scan before its final step, and the
                                // exception is swallowed by the callers' catch around scan.get().
                                String[] parts = directories[i].getName().split("-");
                                String field_type = parts[0];
                                String assign_id = parts[1];
                                String question_id = parts[2];
                                String question_uid = parts[3];
                                String fname_md5 = "offline_row_" + assign_id + question_id + "_" + new md5().doIt(directories[i].getAbsolutePath());
                                Date lastModifiedDate = new Date(new File(full_directory).lastModified());
                                // Last-modified time in seconds. If its digit count differs from
                                // the current time's, for example 0 for an unreadable file, the
                                // file is treated as modified now and gets age 0.
                                int microtime = pm.convertLong2Int(lastModifiedDate.getTime() / 1000);
                                if (String.valueOf(microtime).length() != String.valueOf(time_now).length()) {
                                    microtime = time_now;
                                }
                                if (maxtime <= 0) {
                                    maxtime = microtime;
                                }
                                if (maxtime > 0) {
                                    maxtime = Math.min(maxtime, microtime);
                                }
                                int diffrence_oriinal = time_now - microtime;
                                // Integer division happens before the float conversion, so hours
                                // are whole: 45000 seconds gives 12. Ages above 24 hours count as
                                // 0, so a 30-hour-old file does not trigger the redirect.
                                float hours = (diffrence_oriinal / 3600);
                                if (hours > 24) {
                                    hours = 0;
                                }
                                // Known type prefixes get readable labels; other names are shown
                                // as they are.
                                if (full_directory.contains("/text-")) {
                                    dir = "Metin";
                                } else if (full_directory.contains("/Video-")) {
                                    dir = "Video";
                                } else if (full_directory.contains("/Picture-")) {
                                    dir = "Resim";
                                } else if (full_directory.contains("/Audio-")) {
                                    dir = "Ses Kaydı";
                                } else if (full_directory.contains("/Drawing-")) {
                                    dir = "Çizim";
                                } else if (full_directory.contains("/Invoice-")) {
                                    dir = "Fatura";
                                } else if (full_directory.contains("/PhotoScan-")) {
                                    dir = "Fiş";
                                }
                                boolean status_can_show = true;
                                // If the path cannot be encoded, the row is skipped.
                                byte[] keyEncrypt = new byte[0];
                                try {
                                    keyEncrypt = directories[i].getAbsolutePath().getBytes("UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    status_can_show = false;
                                }
                                byte[] base64 = Base64.encode(keyEncrypt, Base64.NO_WRAP);
                                String encodedString = null;
                                try {
                                    encodedString = new String(base64, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    encodedString = null;
                                    status_can_show = false;
                                }
                                // Gzip copies left behind by earlier uploads are deleted here and
                                // never listed.
                                if (full_directory.contains(".gz")) {
                                    directories[i].delete();
                                    status_can_show = false;
                                }
                                if (status_can_show) {
                                    // The link is UrlPendingApply plus the Base64 path, which the
                                    // pending-apply branch of the router decodes again.
                                    String link = Config.getInstance().UrlPendingApply + encodedString;
                                    String test_diffrence = pm.convertFloat2String(hours);
                                    // The hours text must contain only digits, or Integer.valueOf
                                    // throws and ends the scan.
                                    int int_testervalue = Integer.valueOf(test_diffrence);
                                    if (int_testervalue >= 12) {
                                        actions.doRedirect = true;
                                        times.put(directories[i].getName(), microtime + "|" + time_now + "|" + hours + "|this is it");
                                    }
                                    else {
                                        times.put(directories[i].getName(), microtime + "|" + time_now + "|" + hours);
                                    }
                                    // {ID} becomes three CSS classes, "offline_row_<assign>", the
                                    // row key and "_offline_row"; the key matches the one the
                                    // router computes when sending the file.
                                    String htmlContent = CONTENT.replace("{DOSYA_ADI}", dir)
                                            .replace("{LINK}", link).replace("{DIFFRENCE}", test_diffrence)
                                            .replace("{ID}", "offline_row_" + assign_id + " " + fname_md5 + " _offline_row");
                                    rows.add(htmlContent);
                                    rows_files.add(directories[i].getAbsolutePath());
                                }
                            }
                        }
                    }
                    // "2" only if some file is 12 hours old or more, rows exist and the current
                    // page is not a pending page; otherwise "-2". This is set before the final
                    // step is posted, so a thread waiting on scan reads it.
                    actions.doRedirectStatus = actions.doRedirect && rows.size() > 0 && !active_url.contains("pending") ? "2" : "-2";
                    checkOfflineFilesFinal(handler, tmp_userid, times);
                }
            });
            // shutdown only stops new submissions; the scan already submitted still runs, and the
            // thread ends after it.
            service.shutdown();

        }

        /**
         * Runs on the UI thread: logs the scan to the page, and when a redirect is due and the
         * page is not a pending page, loads the pending page with the token query.
         */
        private void checkOfflineFilesFinal(Handler handler, String tmp_userid, ArrayMap<String,String> times) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // handler.post already runs on the main thread, so runOnUiThread runs its body
                    // at once; WebView calls must be made on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (actions.doRedirect == true && rows.size() > 0) {
                                        if (!active_url.contains("pending")) {
                                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','') }) ()", null);
                                            webView.loadUrl(config.UrlPending + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID(), getDeviceHeaders());
                                            actions.doRedirectStatus = "2";
                                        }
                                        else {
                                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','') }) ()", null);
                                        }
                                    }
                                    else {
                                        webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','') }) ()", null);
                                    }
                                    // "3" marks the end, so a check for "2" only sees the scan's
                                    // value if it runs before this step.
                                    actions.doRedirectStatus = "3";
                                    Log.d(TAG,"checkOfflineFiles bitti" + actions.doRedirectStatus);
                                }
                            });
                        }
                    });
                }
            }).start();
        }

        /**
         * Synchronous variant of the scan on the caller's thread. It can limit rows to one
         * assignment ("" means all), shows the stored answer text for text files, and returns true
         * only when it loaded the pending page.
         */
        private boolean checkOfflineFilesBackup(String sent_assign_id) throws UnsupportedEncodingException {
            rows.clear();
            rows = new ArrayList<>();
            ArrayMap<String,String> times = new ArrayMap<String,String>();
            rows_files.clear();
            rows_files = new ArrayList<>();
            plusMath pm = plusMath.getInstance();
            int time_now = pm.convertLong2Int(getUnixTime());
            String tmp_userid = String.valueOf(modelUser.getMemberID());
            File root = new File(Config.getInstance().getDataDir(context, "offline_question_data"));
            if (root.exists()) {
                File[] directories = root.listFiles();
                if (directories.length > 0) {
                    md5 m = new md5();
                    String CONTENT = new StringBuilder().append("<tr class=\"{ID}\"><td class=\"pending-key\">{DOSYA_ADI}")
                            .append("<br />{DIFFRENCE} saat önce")
                            .append("</td><td class=\"pending-link\"><div class=\"controls center\"><a data-diffnumber=\"{DIFFRENCE}\" class=\"tooltips btn btn-info btn-lg white _offline_item\"")
                            .append("href=\"{LINK}\" title=\"\">Gönder</button></div>")
                            .toString() + "</td></tr>";
                    boolean doRedirect = false;
                    int maxtime = 0;
                    for (int i = 0; i < directories.length; i++) {
                        String full_directory = directories[i].getAbsolutePath();
                        String dir = directories[i].getName();
                        String[] parts = directories[i].getName().split("-");
                        String field_type = parts[0];
                        String assign_id = parts[1];
                        String question_id = parts[2];
                        String question_uid = parts[3];
                        // Row keys here leave out the MD5 part, unlike in checkOfflineFiles.
                        String fname_md5 = "offline_row_" + assign_id + question_id;
                        Date lastModifiedDate = new Date(new File(full_directory).lastModified());
                        int microtime = pm.convertLong2Int(lastModifiedDate.getTime());
                        if (String.valueOf(microtime).length() != String.valueOf(time_now).length()) {
                            microtime = time_now;
                        }
                        if (maxtime <= 0) {
                            maxtime = microtime;
                        }
                        if (maxtime > 0) {
                            maxtime = Math.min(maxtime, microtime);
                        }
                        int diffrence_oriinal = time_now - microtime;
                        float hours = (diffrence_oriinal / 3600);
                        if (hours > 24) {
                            hours = 0;
                        }
                        if (full_directory.contains("/text-")) {
                            // The label for a text row is its stored answer_text; if the JSON is
                            // unreadable, the file name is kept.
                            String fileText = new readFile().doIt(full_directory);
                            if (!fileText.isEmpty()) {
                                JSONObject jObject  = null;
                                try {
                                    jObject = new JSONObject(fileText);
                                    dir = jObject.getString("answer_text");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else if (full_directory.contains("/Video-")) {
                            dir = "Video";
                        }
                        else if (full_directory.contains("/Picture-")) {
                            dir = "Resim";
                        }
                        else if (full_directory.contains("/Audio-")) {
                            dir = "Ses Kaydı";
                        }
                        else if (full_directory.contains("/Drawing-")) {
                            dir = "Çizim";
                        }
                        else if (full_directory.contains("/Invoice-")) {
                            dir = "Fatura";
                        }
                        else if (full_directory.contains("/PhotoScan-")) {
                            dir = "Fiş";
                        }

                        byte[] keyEncrypt = Base64.encode(directories[i].getAbsolutePath().getBytes("UTF-8"), Base64.NO_WRAP);
                        String encodedString = new String(keyEncrypt, "UTF-8");
                        String link = Config.getInstance().UrlPendingApply + encodedString;
                        String test_diffrence = pm.convertFloat2String(hours);
                        int int_testervalue = Integer.valueOf(test_diffrence);
                        if (int_testervalue >= 12) {
                            doRedirect = true;
                            times.put(directories[i].getName(), microtime + "|" + time_now + "|" + hours + "|this is it");
                        }
                        else {
                            times.put(directories[i].getName(), microtime + "|" + time_now + "|" + hours);
                        }
                        String htmlContent = CONTENT.replace("{DOSYA_ADI}", dir)
                                .replace("{LINK}", link).replace("{DIFFRENCE}", test_diffrence)
                                .replace("{ID}", "offline_row_" + assign_id + " " + fname_md5 + " _offline_row");
                        // Rows for other assignments are left out of the page, but their age still
                        // counts toward the redirect and the log.
                        if ((!sent_assign_id.equals("")) && (!sent_assign_id.equals(assign_id))) {

                        }
                        else {
                            rows.add(htmlContent);
                            rows_files.add(directories[i].getAbsolutePath());
                        }
                    }
                    // Redirect only when rows remain after the filter; the page log is written in
                    // every case.
                    if (doRedirect == true && rows.size() > 0) {
                        if (!active_url.contains("pending")) {
                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','" + sent_assign_id + "') }) ()", null);
                            webView.loadUrl(config.UrlPending + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID(), getDeviceHeaders());
                            return true;
                        }
                        else {
                            webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','" + sent_assign_id + "') }) ()", null);
                        }
                    }
                    else {
                        webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_log('" + tmp_userid + "','" + doRedirect + "','" + times.toString() + "','" + sent_assign_id + "') }) ()", null);
                    }
                }
            }
            return false;
        }
        /**
         * With a fix, loads home with lat and lon. Without one, loads home without coordinates
         * when GPS cannot provide a location; otherwise it shows the GPS settings alert.
         */
        private void homeLocation() {
            last_location = actions.getLocation();
            if (!last_location.getLat().equals("")) {
                String lat = String.valueOf(last_location.getLat());
                String lon = String.valueOf(last_location.getLon());
                webView.loadUrl(config.UrlHome + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&lat=" + lat + "&lon=" + lon + "&Tokenuserid=" + modelUser.getMemberID(), getDeviceHeaders());
            }
            else {
                GpsTracker gpsTracker = new GpsTracker(ActivityHome.this);
                if (!gpsTracker.canGetLocation()) {
                    webView.loadUrl(config.UrlHome + "?Tokenhash=" + modelUser.getTokenHash() + "&Token=" + modelUser.getToken() + "&Tokenuserid=" + modelUser.getMemberID(), getDeviceHeaders());
                } else {
                    gpsTracker.showSettingsAlert();
                }
            }
        }
        /**
         * Logs out: removes the stored login keys, deletes the app_webview and cache data
         * directories, clears web storage, cookies and WebView state (ignoring any failure), then
         * hands over to MenuItems.doLogout.
         */
        private void startLoginForm() {
            settings.deleteKey("user_login");
            settings.deleteKey("user_data");
            settings.deleteKey("user_token");
            settings.deleteKey("user_token_seed");
            deleteDirectory(new File(Config.getInstance().getDataDir(context, "app_webview")));
            deleteDirectory(new File(Config.getInstance().getDataDir(context, "cache")));
            try {
                WebStorage.getInstance().deleteAllData();

                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();

                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                webView.clearSslPreferences();
            }
            catch (Exception e) {

            }
            showAlertToast(getString(R.string.menu_profile_logout));
            menuItems.doLogout();

        }
        /**
         * Deletes depth-first and returns the result of deleting the directory itself. An
         * unreadable listing returns false without deleting, and a path that does not exist
         * returns false.
         */
        boolean deleteDirectory(File directoryToBeDeleted) {
            if (directoryToBeDeleted.exists()) {
                File[] dirFiles = directoryToBeDeleted.listFiles();
                if (dirFiles == null) {
                    return false;
                }
                for (File file : dirFiles) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else if (file.delete()) {
                        Log.i("Deleted ", "successfully");
                    }
                }
            }
            return directoryToBeDeleted.delete();
        }
        /**
         * Returns empty coordinates when permission is missing (it is then requested under code
         * 1011, which later replays the page), on an error, or when GPS cannot provide a location
         * (after showing the settings alert).
         */
        private ModelCoordinates getLocation() {
            ModelCoordinates coordinates = new ModelCoordinates();
            try {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityHome.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1011);
                    return coordinates;
                }
            } catch (Exception e) {
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
                return coordinates;
            }
            GpsTracker gpsTracker = new GpsTracker(ActivityHome.this);
            if (gpsTracker.canGetLocation()) {
                double current_latitude = gpsTracker.getLatitude();
                double current_longitude = gpsTracker.getLongitude();
                Gson gson = new GsonBuilder().create();
                coordinates.setLat(String.valueOf(current_latitude));
                coordinates.setLon(String.valueOf(current_longitude));
                String request = gson.toJson(coordinates);
                // A Gson text shorter than 15 characters shows an alert, but the coordinates are
                // returned either way.
                if (request.equals("") || request.length() < 15) {
                    showAlert("lokasyon boş veya hatalı. tekrar deneyin");
                    return coordinates;
                }
                return coordinates;
            }
            gpsTracker.showSettingsAlert();
            return coordinates;
        }
        /**
         * Gets the device location and records the task's start or finish. For a start with a
         * target, where location and qr_value hold the target latitude and longitude and neither
         * is "" or "0", the distance in metres is checked against 100.
         */
        private void locationCheckPermission(String date_value, String activity, String update_key, String status, String location, String qr_value) {
            try {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityHome.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1011);
                    return;
                }
            } catch (Exception e) {
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
                return;
            }
            GpsTracker gpsTracker = new GpsTracker(ActivityHome.this);
            if (gpsTracker.canGetLocation()) {
                double current_latitude = gpsTracker.getLatitude();
                double current_longitude = gpsTracker.getLongitude();
                Gson gson = new GsonBuilder().create();
                ModelCoordinates coordinates = new ModelCoordinates();
                coordinates.setLat(String.valueOf(current_latitude));
                coordinates.setLon(String.valueOf(current_longitude));
                String request = gson.toJson(coordinates);
                if (request.equals("") || request.length() < 15) {
                    showAlert("lokasyon boş veya hatalı. tekrar deneyin");
                    return;
                }
                if (activity.equals("start")) {
                    if (!location.equals("") && !location.equals("0") && !qr_value.equals("") && !qr_value.equals("0")) {
                        Location startPoint = new Location("locationA");
                        Location endPoint   = new Location("locationB");
                        try {
                            startPoint.setLatitude(current_latitude);
                            startPoint.setLongitude(current_longitude);

                            endPoint.setLatitude(Double.valueOf(location));
                            endPoint.setLongitude(Double.valueOf(qr_value));
                        }
                        catch (Exception ee){

                            // Unparsable target coordinates stop the start and show all four
                            // values.
                            showExitMessage("Lokasyon bilgileri doğru değil (" + current_latitude + "-" + current_longitude + "-" + location + "-" + qr_value + ")");
                            return;
                        }
                        double distance = startPoint.distanceTo(endPoint);

                        if (status.equals("1")) {
                            // Status "1" blocks a start farther than 100 m. For example, 150 m
                            // shows the alert with the distance formatted in the default locale
                            // with at least one fraction digit.
                            if (distance > 100) {
                                NumberFormat format = NumberFormat.getInstance();
                                format.setMinimumFractionDigits(1);
                                showAlert(getString(R.string.detail_qt_start_error).replace("{ACTIVE}", String.valueOf(format.format(distance))));
                                return;
                            }
                        }
                        else if (status.equals("2")) {
                            // Status "2" lets the user confirm a far start through a dialog; any
                            // other status starts without a distance limit.
                            if (distance > 100) {
                                NumberFormat format = NumberFormat.getInstance();
                                format.setMinimumFractionDigits(1);
                                String sweet_text = getString(R.string.detail_qt_start_error_2);
                                sweet_text = sweet_text.replace("{ACTIVE}", String.valueOf(format.format(distance)));
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
                                builder.setMessage(sweet_text);
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.detail_qt_start_error_2_1), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        locationCheckPermission_update_ds(request, date_value, update_key, gson);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.detail_qt_start_error_2_2), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.show();
                                return;
                            }
                        }
                        locationCheckPermission_update_ds(request, date_value, update_key, gson);
                    }
                    else {
                        locationCheckPermission_update_ds(request, date_value, update_key, gson);
                    }
                }
                else {
                    locationCheckPermission_update_date_finished(request, date_value, update_key, gson);
                }
            }
            else {
                gpsTracker.showSettingsAlert();
            }
            return;
        }
        /**
         * Blocks the UI and sends the start location JSON, the start time and the assignment id
         * through API.updateTask with "started"; an IOException releases the UI and shows the
         * error.
         */
        private void locationCheckPermission_update_ds(String request, String date_value, String update_key, Gson gson) {
            uiBlock(vg);
            ModelTaskUpdateRequest task_request = new ModelTaskUpdateRequest();
            task_request.setLocationStart(request);
            task_request.setDateStarted(date_value);
            task_request.setAssignID(update_key);
            String json_request = gson.toJson(task_request);
            try {
                API.getInstance().updateTask(ActivityHome.this, config.projectUpdateTask, json_request, modelUser.getToken(), modelUser.getTokenHash(), String.valueOf(modelUser.getMemberID()), webView, "started", update_key);
            }
            catch (IOException e) {
                e.printStackTrace();
                uiRelase();
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
            }
        }
        /**
         * The finish counterpart: the end location and completion time, sent with "finished".
         */
        private void locationCheckPermission_update_date_finished(String request, String date_value, String update_key, Gson gson) {
            uiBlock(vg);
            ModelTaskUpdateRequest task_request = new ModelTaskUpdateRequest();
            task_request.setLocationEnd(request);
            task_request.setDateCompleted(date_value);
            task_request.setAssignID(update_key);
            String json_request = gson.toJson(task_request);
            try {
                API.getInstance().updateTask(ActivityHome.this, config.projectUpdateTask, json_request, modelUser.getToken(), modelUser.getTokenHash(), String.valueOf(modelUser.getMemberID()), webView, "finished", update_key);
            }
            catch (IOException e) {
                e.printStackTrace();
                uiRelase();
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
            }
        }
        /**
         * Needs storage permission. Makes sure multimedia/pictures exists, stores the assign and
         * question ids, and opens FieldScan with the size limits under the tag "field_scan".
         */
        public void startScanner(final String upload_assign_id, final String media_type, final String upload_question_id, final String question_uid, final int maxPhotoW, final int maxPhotoH, final int maxPhotoMb) {

            if (!PermissionCheck.readAndWriteExternalStorage(ActivityHome.this)) {
                showAlertToast(getString(R.string.detail_qt_start_video_save_sd));
                return;
            }
            String videoDir = new File(Config.getInstance().getDataDir(ActivityHome.this, "multimedia")).getAbsolutePath() + "/pictures/";
            File newDir = new File(videoDir);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            ActivityHome.this.upload_assign_id = upload_assign_id;
            ActivityHome.this.upload_question_id = upload_question_id;
            question_detail.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString("assign_id", ActivityHome.this.upload_assign_id);
            bundle.putString("question_id", ActivityHome.this.upload_question_id);
            bundle.putString("QUESTION_UID", question_uid);
            bundle.putString("file_dir", newDir.getAbsolutePath());
            bundle.putInt("max_photo_w", maxPhotoW);
            bundle.putInt("max_photo_h", maxPhotoH);
            bundle.putInt("max_photo_mb", maxPhotoMb);
            bundle.putString("media_type", media_type);
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldScan.class, bundle,"field_scan").commit();
        }
        public void startCameraForPicture(final int active, final int can_upload_count, final String upload_assign_id, final String upload_question_id, final String upload_QUESTION_UID, final int maxPhotoW, final int maxPhotoH, final int maxPhotoMb, final String can_use_gallery, final String camera_type) {
            if (!PermissionCheck.readAndWriteExternalStorage(ActivityHome.this)) {
                showAlertToast(getString(R.string.detail_qt_start_video_save_sd));
                return;
            }
            String videoDir = new File(Config.getInstance().getDataDir(ActivityHome.this, "multimedia")).getAbsolutePath() + "/pictures/";
            File newDir = new File(videoDir);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }

            // active is the number already taken and can_upload_count the limit. Active 3 with
            // limit 3 is refused; active 1 with limit 3 passes and allows 2 more.
            if (active >= can_upload_count) {
                showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}", String.valueOf(can_upload_count)).replace("{ACTIVE}", String.valueOf(active)));
                return;
            }
            ActivityHome.this.upload_assign_id = upload_assign_id;
            ActivityHome.this.upload_question_id = upload_question_id;
            ActivityHome.this.upload_QUESTION_UID = upload_QUESTION_UID;
            question_detail.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString("assign_id", ActivityHome.this.upload_assign_id);
            bundle.putString("question_id", ActivityHome.this.upload_question_id);
            bundle.putString("QUESTION_UID", ActivityHome.this.upload_QUESTION_UID);
            bundle.putString("file_dir", newDir.getAbsolutePath());
            int allowed_max = can_upload_count - active;
            if (allowed_max < 0) {
                allowed_max = 1;
            }
            bundle.putString("allowed_max", String.valueOf(allowed_max));
            bundle.putInt("max_photo_w", maxPhotoW);
            bundle.putInt("max_photo_h", maxPhotoH);
            bundle.putInt("max_photo_mb", maxPhotoMb);
            bundle.putString("can_use_gallery", can_use_gallery);
            bundle.putString("camera_type", camera_type);

            // Tagged "field_picture" so that onActivityResult's code 1010 can find this fragment
            // and add copied pictures to it.
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.question_detail, FieldPicture.class, bundle, "field_picture").commit();
        }
        public void startCameraForVideo(String field_duration, final String upload_assign_id, String upload_question_id, String upload_QUESTION_UID, int type) {
            ActivityHome.this.upload_assign_id = upload_assign_id;
            ActivityHome.this.upload_question_id = upload_question_id;
            ActivityHome.this.upload_QUESTION_UID = upload_QUESTION_UID;
            // The duration is parsed before the permission checks, so a non-numeric value throws
            // to the caller without a message.
            int duration = Integer.valueOf(field_duration);
            if (!PermissionCheck.cameraPermission(ActivityHome.this)) {
                showAlertToast(getString(R.string.detail_qt_start_video_c));
                return;
            }
            if (!PermissionCheck.audioPermission(ActivityHome.this)) {
                showAlertToast(getString(R.string.detail_qt_start_video_a));
                return;
            }
            String videoDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/plussource_videos/";
            File newDir = new File(videoDir);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            long unixTime = System.currentTimeMillis() / 1000;
            // File name is a random double followed by the current seconds, under
            // DCIM/plussource_videos; it is also written to Settings together with the ids.
            video_file_name = videoDir + Math.random() + unixTime + ".mp4";
            Settings settings = Settings.getInstance();
            settings.writeString("video_file_name", video_file_name);
            settings.writeString("upload_assign_id", upload_assign_id);
            settings.writeString("upload_question_id", upload_question_id);
            settings.writeString("upload_QUESTION_UID", upload_QUESTION_UID);
            File mediaFile = new File(video_file_name);
            // The content URI's authority is the package name plus ".provider", which must match a
            // FileProvider declared in the app manifest.
            Uri contentUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    mediaFile);
            Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (type == 1) {

            }
            else {
                // Unless type is 1, a size limit in bytes applies and the duration is capped at 10
                // seconds; a duration of 0 or less also becomes 10.
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 114572800L);
                if (duration > 10) {
                    duration = 10;
                }
                if (duration > 0) {
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
                } else {
                    intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 10);
                }
            }

            // Quality 1 asks the capture app for high quality. The output goes to the content URI,
            // and the result is picked up in onPostResume rather than in onActivityResult.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            startActivity(intent);
        }
        /**
         * Blocks the UI and marks the assignment completed through the API; the menu's send item
         * passes "" as the id.
         */
        public void makeAllCompleted(String assign_id) {
            try {
                uiBlock(vg);
                API.getInstance().updateTaskCompleted(ActivityHome.this, config.projectUpdateTaskCompleted, assign_id, modelUser.getToken(), modelUser.getTokenHash(), String.valueOf(modelUser.getMemberID()), webView);
            }
            catch (IOException e) {
                e.printStackTrace();
                uiRelase();
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", e.getMessage()));
            }
        }
    }
    public void actionRowUpdate(String row) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nav_send, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The send item appears only on completed-task pages (see onPrepareOptionsMenu) and
        // completes with an empty assignment id.
        if (id == R.id.action_send) {
            actions.makeAllCompleted("");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem send_menu = menu.getItem(0);
        SpannableString s = new SpannableString(menu.getItem(0).getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#e42913")), 0, s.length(), 0);
        send_menu.setTitle(s);

        if (!active_url.contains("tasks-completed")) {
            menu.getItem(0).setVisible(false);
        }
        else {
            menu.getItem(0).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void GPSAlert() {
        new Sweetalert(this, Sweetalert.WARNING_TYPE)
                .setTitleText("Lokasyon Ayarları")
                .setContentText("Telefonunuzda lokasyon ayarları kapalı!  Devam etmeden önce lütfen lokasyon ayarlarını aktive edin")
                .showCancelButton(true)
                .showConfirmButton(true)
                .setConfirmText("Ayarlar")
                .setConfirmClickListener(new Sweetalert.OnSweetClickListener() {
                    @Override
                    public void onClick(Sweetalert sweetalert) {
                        try{
                            sweetalert.dismissWithAnimation();
                        }
                        catch(Exception e) {

                        }
                        try {
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            finish();
                        }
                        catch (Exception e) {

                        }
                    }
                })
                .setCancelButton(
                        "Tekrar Kontrol Et",
                        new Sweetalert.OnSweetClickListener() {
                            @Override
                            public void onClick(Sweetalert sweetalert) {
                                try {
                                    sweetalert.dismiss();
                                }
                                catch (Exception e) {

                                }
                                try {
                                    ActivityHome.this.recreate();
                                }
                                catch (Exception e) {

                                }
                                return;
                            }
                        })
                .show();

    }


    @Override
    public void onPostResume() {
        super.onPostResume();

        if( (!video_file_name.equals("")) ) {


            File f = new File(video_file_name);
            if (f.exists()) {
                ExiftData exif = new ExiftData();
                String exif_json = exif.getFileExifAsJson(video_file_name);
                AjaxHandler h = new AjaxHandler(this);
                h.ajaxBeginMultimedia(null, Config.getInstance().projectSaveAnswersFiles, "Video", exif_json, upload_assign_id, upload_question_id, upload_QUESTION_UID, String.valueOf(modelUser.getMemberID()), video_file_name);
            }
            video_file_name = "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        promptOneSignal();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataSender != null && dataSender.scheduler != null) {
            dataSender.scheduler.shutdownNow();
        }
    }

}

/*
 * Runs the login screen, which offers an email and password form, a Google sign-in button and a
 * WebView that hosts the registration pages. onCreate sends an already logged-in user to taskHome;
 * otherwise it sets up the WebView, wires the form and records a visit. The WebView client
 * intercepts navigation: other hosts and auth/pp pages open in the system browser, and some paths
 * run native actions, either a location lookup whose result goes back through lkn.after_location
 * or an image picker that puts a picture fragment into question_detail. A successful login stores
 * the session in Settings and restarts the activity, so onCreate runs its logged-in check again.
 */
package net.obvolin.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.SignInButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.obvolin.BaseActivity;
import net.obvolin.BuildConfig;
import net.obvolin.MenuItems;
import net.obvolin.R;
import net.obvolin.fragments.FieldPictureLogin;
import net.obvolin.helpers.Base;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.GoogleLogin;
import net.obvolin.helpers.GpsTracker;
import net.obvolin.helpers.OkHttpClientHelper;
import net.obvolin.helpers.PermissionCheck;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.validation.isValidEmail;
import net.obvolin.models.ModelAuth;
import net.obvolin.models.ModelCoordinates;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ActivityLogin extends BaseActivity {
    /**
     * Content type of the JSON login body sent by postRequest.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    MenuItems menuItems;
    Base base;
    Context context;
    Config config;
    Settings settings;
    public ViewGroup vg;
    public WebView webViewRegister;
    /**
     * Created with the activity so that the location and camera helpers are ready before any
     * WebView callback calls them.
     */
    Actions actions = new Actions();
    /**
     * Coordinates from the latest getLocation call; an empty latitude means no position was
     * obtained.
     */
    public ModelCoordinates last_location;

    /**
     * todo: login durumuna göre yönlendirme işlemleri olacak.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = Base.getInstance();
        setContentView(R.layout.activity_login);
        // The application context is used for toasts and for starting browser intents, so those
        // intents need FLAG_ACTIVITY_NEW_TASK.
        context = this.getApplicationContext(); //todo: ana context metotları kontrol edilecek.

        settings = Settings.getInstance();
        // Settings gets this activity as its context before the logged-in check and before
        // postRequest writes the session values.
        settings.setContext(this);

        // The early return skips every step below, so for a logged-in user webViewRegister, the
        // form fields, config and question_detail stay null.
        if (isLoggedIn() == true) {
            taskHome();
            return;
        }

        // The WebView must exist before initVars, because the register link only toggles its
        // visibility.
        webViewManagement();

        /**
         * start etmeden önce. yetki kontrollerinin yapılması gerekiyor.
         */
        initVars();

        // The start_advanced_* branches of the URL handler read this field, and those branches
        // only run on navigations that happen after onCreate.
        config = Config.getInstance();

        trackLoginVisit("Login");

        // This container receives the picture fragment that startCameraForPicture adds.
        question_detail = findViewById(R.id.question_detail);
    }

    /**
     * The URL last seen by the WebView client. It is updated both when a navigation is intercepted
     * and when a page starts loading.
     */
    private String active_url = "";
    public LinearLayout question_detail;

    private void webViewManagement() {
        webViewRegister = findViewById(R.id.webView);
        // Remote debugging of web contents is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Starts loading the registration page, which the register link later makes visible.
        webViewRegister.loadUrl(Config.getInstance().authRegister);
        webViewRegister.setWebChromeClient(new MyWebChromeClient(context));
        webViewRegister.setWebViewClient(new WebViewClient() {

            // shouldOverrideUrlLoading, burada url ler kontrol edilmelidir.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The branches are tested in order. The domain test comes first, so every later
                // branch applies only to URLs on our own domain. Returning true means the WebView
                // does not load the URL itself.
                try {
                    active_url = request.getUrl().toString();

                    // sadece kendi alan adımızın içeriği yüklenebilir.
                    // başka bir url var ise sistem tarayıcısında açılır.

                    if (active_url.replace("https://", "").startsWith(Config.getInstance().UrlDomain + "/") == false) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(active_url));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                        return true;
                    } else if (active_url.contains("auth/pp")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(active_url));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                        return true;
                    } else if (active_url.contains("auth/register_result")) {

                        final Config config = Config.getInstance();

                        // user_id is found by removing the known prefixes one after another. For
                        // "<assetBaseURL>auth/register_result/?user_id=42", the replaces leave
                        // "?user_id=42" and then "42".
                        String user_id = active_url.replace(config.assetBaseURL, "");
                        user_id = user_id.replace("https://www.sample.example/mobile/", "");
                        user_id = user_id.replace("/auth/register_result/", "");
                        user_id = user_id.replace("auth/register_result/", "");
                        user_id = user_id.replace("?user_id=", "");
                        showAlertToast("Posta adresinizi onaylamak için bir e-posta gönderdik. E-postanızı onaylamak için lütfen gelen kutunuzu (ve spam kutunuzu) kontrol edin");
                        // Opens a fresh login screen without history and finishes this one, which
                        // takes the user from the WebView back to the native form.
                        Intent i = new Intent(ActivityLogin.this, ActivityLogin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();

                        return true;

                    } else if (active_url.contains("auth/login")) {
                        // The web login page is not loaded; hiding the WebView shows the native
                        // login form instead.
                        webViewRegister.setVisibility(View.GONE);
                        return true;
                    } else if (active_url.contains("api/start_advanced_location")) {

                        String param = active_url.replace("https://", "");

                        param= param.replace(config.UrlDomain, "");
                        param=param.replace("/api/start_advanced_location/", "");

                        String p[]=param.split("-");

                        final String question_uid = p[0];
                        final String question_biding = p[1];


                        // getLocation may return without coordinates, for example after it only
                        // asks for the permission or when GPS is off.
                        last_location = actions.getLocation();
                        // With no latitude the page gets no callback. Otherwise JSONObject.quote
                        // turns the uid and both coordinates into escaped JavaScript string
                        // literals that are passed to lkn.after_location.
                        if (last_location.getLat().equals("")) return true;

                        // konum bilgisi sayfaya geri gönderilir.
                        webViewRegister.evaluateJavascript(
                                "javascript:(function doSomething() { lkn.after_location(" + JSONObject.quote(question_uid) + "," + JSONObject.quote(last_location.getLat()) + "," + JSONObject.quote(last_location.getLon()) + ") }) ()",
                                null
                        );
                        return true;

                    } else if (active_url.contains("api/start_advanced_camera")) {

                        // The path holds five dash-separated fields. For example,
                        // "1-0-act-item-uid" gives camera "1", gallery "0", action "act", item
                        // "item" and uid "uid". With fewer than five fields an index throws and
                        // the catch below handles it.
                        String param = active_url.replace("https://", "");

                        param= param.replace(config.UrlDomain, "");
                        param=param.replace("/api/start_advanced_camera/", "");

                        String p[]=param.split("-");

                        // kamera açılacak. varsa galeri açilacak.
                        final String enable_camera = p[0];
                        final String enable_gallery = p[1];
                        final String select_image_picker_action = p[2];
                        final String select_image_picker_item = p[3];
                        final String question_uid = p[4];
                        SelectImage(enable_camera,enable_gallery,select_image_picker_action,select_image_picker_item,question_uid);

                        return true ;
                    }
                    else{
                        return false ;
                    }

                }catch (Exception ex){
                    // todo: telemetriye ekle.
                }
                // This line is reached only after an exception; returning false lets the WebView
                // load the URL normally.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Keeps active_url in line with pages that load without passing through
                // shouldOverrideUrlLoading, and refreshes the options menu.
                active_url = url;
                invalidateOptionsMenu();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Lifts any UI block once the page has finished, then hands AdsID, which is not
                // declared here, to the page through lkn.setAdsID.
                uiRelase();
                view.evaluateJavascript("javascript:(function doSomething() { lkn.setAdsID('" + AdsID + "'); }) ()", null);
                invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                try {
                    // Releases the UI even when loading fails, so the blocking overlay does not
                    // stay on screen. Exceptions from the release are ignored.
                    uiRelase();
                } catch (Exception ex) {
                    // todo: sorun ne olacak burada.tekrar denenebilir.
                }
                invalidateOptionsMenu();
            }

            // Does nothing for each resource that loads.
            @Override
            public void onLoadResource(WebView view, String url) {
            }


        });
        WebSettings webSettings = webViewRegister.getSettings();
        webSettings.setUserAgentString("ObvoLin_Android");
        // JavaScript must be enabled for the lkn.after_location and lkn.setAdsID calls to run in
        // the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // HTTPS pages in this WebView never load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);


    }

    // auth
    EditText txtEmail;
    EditText txtPassword;

    /**
     * Wires the forgot-password link, the register link, the email login button and the Google
     * sign-in button.
     */
    private void initVars() {

        // şifremi unut linki
        TextView linkForgetPassword = findViewById(R.id.login_forget_password);
        linkForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityLogin.this, ActivityLoginForgetPassword.class);
                // NEW_TASK is set on this intent even though it is started from the activity
                // itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // kayıt ekranı webview içinde açılır.
        TextView linkRegister = findViewById(R.id.login_register);
        linkRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewRegister.setVisibility(View.VISIBLE);
            }
        });

        Button btnLogin = findViewById(R.id.btnLogin);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are required after trimming, so input made only of spaces is
                // rejected. The values sent later are not trimmed.
                if (txtPassword.getText().toString().trim().length() == 0 || txtEmail.getText().toString().trim().length() == 0) {
                    /* get toast */
                    Toast.makeText(context, getString(R.string.error_missing_field), Toast.LENGTH_LONG).show();
                    return; /* error     */
                }

                // The raw email text must pass isValidEmail; otherwise a toast is shown and
                // nothing is sent.
                if (!new isValidEmail().doIt(txtEmail.getText().toString())) {
                    /* get toast */
                    Toast.makeText(context, getString(R.string.error_register_email), Toast.LENGTH_LONG).show();
                    return; /* error     */
                }

                // With no connection an alert is shown before any request is made.
                if (!isOnline(context)) {
                    showAlertToast(getString(R.string.error_nc_active_4));
                    return;
                }

                /*************** LOGIN **************/
                Gson gson = new GsonBuilder().create();
                ModelAuth modelAuth = new ModelAuth();
                modelAuth.setEmail(txtEmail.getText().toString());
                modelAuth.setPassword(txtPassword.getText().toString());
                // A fixed login-app identifier is sent along with the credentials.
                modelAuth.setLoginApp("Android_Online_1.4.24_112");

                String jsonMessage = gson.toJson(modelAuth);
                try {
                    // layoutParent stays blocked until the request callback calls uiRelase. If
                    // postRequest throws, the catch releases the block right away.
                    uiBlock(findViewById(R.id.layoutParent));
                    postRequest(Config.getInstance().loginURL, jsonMessage);
                } catch (IOException e) {
                    uiRelase();
                    e.printStackTrace();
                }
            }
        });

        /**
         * google login
         */

        final GoogleLogin googleLogin = GoogleLogin.getInstance();
        // The GoogleLogin singleton receives this activity and the view to block, and its sign-in
        // launcher is prepared before the button can call doSignIn.
        googleLogin.set_activity(this);
        googleLogin.setVg(findViewById(R.id.layoutParent)); // seçili sayfaya göre bloklanacak yer...
        googleLogin.signInLaucher();


        SignInButton signInButton = findViewById(R.id.btn_gogle_signup);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleLogin.doSignIn();
            }
        });

        // The label is replaced by treating the first child of the SignInButton as a TextView; a
        // child of any other type would make the cast throw.
        TextView textView = (TextView) signInButton.getChildAt(0);
        textView.setText(getString(R.string.login_google));




    }

    /**
     * Kept as a field so that the Runnable posted from onResponse can read the parsed reply.
     */
    JSONObject jsonObject;

    void postRequest(String postUrl, String postBody) throws IOException {
        // Uses the shared OkHttp client from OkHttpClientHelper.
        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();

        RequestBody body = RequestBody.create(postBody, JSON);
        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();

        // enqueue runs the call in the background and invokes the callbacks off the UI thread, so
        // dialogs and toasts are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uiRelase();
                call.cancel();

                // After a network failure a message is shown in which {ERROR_CODE} is replaced
                // with api_login_fail.
                final ActivityLogin _this = ActivityLogin.this;
                _this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ekrana bir mesaj basılacak.
                        base.displayExistMessageWithText(_this, getString(R.string.error_unknown_action).replace("{ERROR_CODE}","api_login_fail"), R.string.g_ok);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string. The HTTP status code does not decide the
                // outcome; the parsed JSON does.
                final String myResponse = response.body().string();
                uiRelase();

                response.code();

                {

                    try {
                        jsonObject = new JSONObject(myResponse);
                        // A status of 0 means the server sent an error in "msg", and any other
                        // value counts as success. A missing "status" or a body that is not JSON
                        // leads to the login_error toast below.
                        int statusCode = jsonObject.getInt("status");


                        if (statusCode==0) {
                            // sunucu hata mesajı döndü.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showAlertToast(jsonObject.getString("msg"));
                                    }catch (Exception ex){}
                                }
                            });

                        }
                        else{
                            // write data
                            try {

                                // The values are written one by one. If user_token or
                                // user_token_seed is missing, getString throws after the earlier
                                // writes, the exception is ignored and no restart follows.
                                settings.writeBoolen("user_login", true);
                                settings.writeString("user_data", jsonObject.getString("user_data"));
                                settings.writeString("user_token", jsonObject.getString("user_token"));
                                settings.writeString("user_token_seed", jsonObject.getString("user_token_seed"));

                                // activity yeniliyoruz.
                                Intent i = new Intent(ActivityLogin.this, ActivityLogin.class);
                                // CLEAR_TOP with NO_HISTORY starts a new login instance and
                                // removes this one; the new onCreate then runs the logged-in
                                // check.
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();

                            }catch (Exception xx){}

                        }


                    } catch (Exception ex) {
                        // parse edilemeyen string bilgi.
                        final ActivityLogin _this = ActivityLogin.this;
                        _this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ekrana bir mesaj basılacak.
                                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "login_error"));
                            }
                        });
                    }


                }
            }
        });


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // When a touch ends or moves outside the focused native EditText, the keyboard is hidden.
        // Focused views whose class is under android.webkit are left alone so that typing in the
        // WebView still works.
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the screen coordinates to the view's parent coordinates. For a view at
            // screen x 100 with left 20, rawX 300 gives x = 300 + 20 - 100 = 220, which is then
            // compared with left and right.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        // The event is always passed on, so the touch still reaches its target after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(event);
    }


    @Override
    public void onBackPressed() {

        // Back first closes a visible registration WebView and only otherwise leaves the screen.
        if (webViewRegister.getVisibility() == View.VISIBLE) {
            webViewRegister.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        promptOneSignal();
    }

    /**
     * These hold the picker action and item passed by the latest start_advanced_camera request.
     */
    public String select_image_picker_action = "";
    public String select_image_picker_item = "";

    private void SelectImage(String enable_camera, String enable_gallery, final String select_image_picker_action,final String select_image_picker_item,String question_uid) {

        // Storage and camera permission are both required before the dialog opens, even when only
        // the gallery is offered.
        if (!PermissionCheck.readAndWriteExternalStorage(this)) {
            showAlertToast(getString(R.string.detail_qt_start_video_save_sd));
            return ;
        }
        if (!PermissionCheck.cameraPermission(this)) {
            showAlertToast("Kamera izni mevcut değil");
            return ;
        }
        this.select_image_picker_action = select_image_picker_action;
        this.select_image_picker_item = select_image_picker_item;
        String gallery = getString(R.string.signup_pp_pick_gallery);
        String camera = getString(R.string.signup_pp_pick_camera);
        String cancel = getString(R.string.signup_pp_pick_cancel);

        // Each source is listed only when its flag is exactly "1", and cancel always comes last.
        // For example, camera "1" with gallery "0" gives [camera, cancel].
        ArrayList<CharSequence> ilist = new ArrayList<>();
        if (enable_camera.equals("1"))
            ilist.add(camera);
        if (enable_gallery.equals("1"))
            ilist.add(gallery);
        ilist.add(cancel);

        final CharSequence[] items =
                ilist.toArray(new CharSequence[ilist.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.signup_pp_pick_image));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their label text. A gallery choice matches no branch
                // here, so the dialog simply closes.
                if (items[item].equals(camera)) {
                    // Requests one picture from the back camera, with no files yet, a limit of
                    // one, "-1" for the ids, 1024 for each size limit and the gallery turned off.
                    try {
                        // internal activity
                        actions.startCameraForPicture(0, 1, "-1", "-1", "-1",1024, 1024, 1024,"0","BACK");
                    } catch (Exception ex){
                        Log.d("KUZU" ,ex.getMessage());
                    }
                }else if(items[item].equals(cancel)){
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public class Actions {

        /**
         * Returns a ModelCoordinates that has coordinates only when the permission is granted and
         * the tracker can get a position. Otherwise it returns the model without setting them,
         * after asking for the permission (request code 1011) or showing the GPS alert.
         */
        private ModelCoordinates getLocation() {
            ModelCoordinates modelCoordinates = new ModelCoordinates();

            try {
                // konum izni alınmış mı kontrolü.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // 1011 request kodu ile istek atılacaktır.
                    ActivityCompat.requestPermissions(ActivityLogin.this
                            , new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                            , 1011);

                    // The first call without the permission only starts the request, so the page
                    // action has to be repeated after the permission is granted.
                    return modelCoordinates;
                }
            }
            catch (Exception ex){
                // If the permission check throws, an error toast is shown that includes the
                // exception message.
                showAlertToast(getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage()));
                return modelCoordinates;
            }

            // get location
            GpsTracker gpsTracker = new GpsTracker(ActivityLogin.this);

            //check if GPS enabled
            if (gpsTracker.canGetLocation()) {
                double latitude = gpsTracker.getLatitude();
                double longitude = gpsTracker.getLongitude();

                // gson yapısına dönüştür.
                Gson gson = new GsonBuilder().create();
                modelCoordinates.setLat(String.valueOf(latitude));
                modelCoordinates.setLon(String.valueOf(longitude));
                String coordinatesJson = gson.toJson(modelCoordinates);

                // The model is returned from both branches; serialized JSON that is empty or
                // shorter than 15 characters only adds an alert.
                if(!coordinatesJson.equals("") && coordinatesJson.length()>=15){
                    return modelCoordinates;

                }else{
                    showAlert("lokasyon boş veya hatalı. tekrar deneyin");
                    return modelCoordinates;
                }

            } else {
                // When the tracker cannot give a location, the coordinates are left unset and the
                // GPS alert is shown.
                GPSAlert();
            }



            return modelCoordinates;
        }


        /**
         * Makes sure a pictures folder exists under the multimedia data directory, checks the
         * upload limit, then shows question_detail and puts a FieldPictureLogin fragment into it
         * with the limits as arguments.
         */
        public void startCameraForPicture(int fileSizeCount, int can_upload_count, String assign_id, String question_id, String QUESTION_UID, int max_photo_w, int max_photo_h, int max_photo_mb,String can_use_gallery,String camera_type) {

            if (PermissionCheck.readAndWriteExternalStorage(ActivityLogin.this)) {

                Config config = Config.getInstance();
                File myDir = new File(config.getDataDir(ActivityLogin.this,"multimedia"));
                final String dir = myDir.getAbsolutePath() + "/pictures/";
                myDir = new File(dir);
                if (!myDir.exists()){
                    myDir.mkdirs();
                }

                // With the values from SelectImage, 0 >= 1 is false, so the fragment is shown.
                if (fileSizeCount >= can_upload_count) {
                    showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}",String.valueOf(can_upload_count)).replace("{ACTIVE}",String.valueOf(fileSizeCount)));

                    return; //	limit reached
                }



                question_detail.setVisibility(View.VISIBLE);

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    Bundle bundle = new Bundle();

                    bundle.putString("assign_id", assign_id);
                    bundle.putString("question_id", question_id);
                    bundle.putString("QUESTION_UID", QUESTION_UID);
                    bundle.putString("file_dir", myDir.getAbsolutePath());
                    // allowed_max is the number of uploads left, for example 1 - 0 = 1. A negative
                    // result would be sent as 1.
                    int atk_count = can_upload_count - fileSizeCount;
                    bundle.putString("allowed_max", String.valueOf(atk_count < 0 ? 1 : atk_count));
                    bundle.putInt("max_photo_w", max_photo_w);
                    bundle.putInt("max_photo_h", max_photo_h);
                    bundle.putInt("max_photo_mb", max_photo_mb);
                    bundle.putString("can_use_gallery", can_use_gallery);
                    bundle.putString("camera_type", camera_type);

                    // replace swaps out any earlier fragment in question_detail, so the container
                    // holds a single picture fragment tagged "field_picture".
                    fragmentManager.beginTransaction()
                            .setReorderingAllowed(true)
                            .replace(R.id.question_detail, FieldPictureLogin.class, bundle, "field_picture")
                            .commit();

            } else {
                // depolama izni yok.
                showAlertToast(getString(R.string.detail_qt_start_video_save_sd));
            }

        }
    }






    /**
     * Stores the context it is given and overrides nothing, so the WebView keeps the default
     * chrome behavior.
     */
    private class MyWebChromeClient extends WebChromeClient {
        Context c;

        public MyWebChromeClient(Context c) {
            this.c = c;
        }

    }


}

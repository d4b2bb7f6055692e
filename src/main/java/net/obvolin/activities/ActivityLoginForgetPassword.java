/*
 * Runs the password-reset request screen. A logged-in user is sent straight home; everyone else
 * gets a form whose email is checked, wrapped in ModelAuthForget, turned into JSON with Gson and
 * posted to Config's authForgetPassword URL. The asynchronous callback parses the reply's "status"
 * and shows the server's "msg" in a toast. A nonzero status also opens the login screen and closes
 * this one. The parsed reply is kept in the jsonObject field so runnables posted to the UI thread
 * can still read "msg" after the callback has returned.
 */
package net.obvolin.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import net.obvolin.BaseActivity;
import net.obvolin.R;
import net.obvolin.helpers.Base;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.OkHttpClientHelper;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.validation.isValidEmail;
import net.obvolin.models.ModelAuthForget;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ActivityLoginForgetPassword extends BaseActivity {

    /**
     * Media type attached to every request body, so the server receives the JSON as UTF-8.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    Context context;
    Base base;
    Settings settings;
    EditText txtEmail;
    /**
     * Last parsed server reply, written on the OkHttp callback thread and read later by runnables
     * running on the UI thread.
     */
    JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = Base.getInstance();
        setContentView(R.layout.activity_login_forget);
        context = getApplicationContext();
        settings = Settings.getInstance();
        // Hands the activity itself, not the application context, to the shared Settings
        // singleton.
        settings.setContext(this);
        // When already logged in, initVars never runs, so none of the click listeners are set up.
        if (isLoggedIn()) {
            taskHome();
        } else {
            initVars();
            trackLoginVisit("LoginForgetPassword");
        }
    }

    private void initVars() {
        TextView tBtnLogin = findViewById(R.id.login_login_btn);
        tBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // take to login
                taskStartLogin();
            }
        });

        Button btnLoginForget;
        btnLoginForget = findViewById(R.id.btnLoginForget);
        txtEmail = findViewById(R.id.txtEmail);
        btnLoginForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is shown: blank (trimmed, so "
                // " counts as blank), then email format, then connectivity.
                if (txtEmail.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, getString(R.string.error_missing_field), Toast.LENGTH_LONG).show();
                } else if (!new isValidEmail().doIt(txtEmail.getText().toString())) {
                    Toast.makeText(context, getString(R.string.error_register_email), Toast.LENGTH_LONG).show();
                } else if (!isOnline(context)) {
                    showAlertToast(getString(R.string.error_nc_active_4));
                } else {
                    // collect info
                    final Gson gson = new GsonBuilder().create();

                    // update model
                    ModelAuthForget modelAuthForget = new ModelAuthForget();
                    // The untrimmed text is sent, exactly as the format check above saw it.
                    modelAuthForget.setEmail(txtEmail.getText().toString());
                    String json = gson.toJson(modelAuthForget);
                    try {

                        // Blocks the parent layout before sending so that a second tap cannot fire
                        // another request while this one is pending; the callback releases it.
                        uiBlock(findViewById(R.id.layoutParent));
                        postRequest(Config.getInstance().authForgetPassword, json);

                    } catch (IOException e1) {
                        // No callback will arrive if postRequest throws, so the block is released
                        // here instead.
                        uiRelase();
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a JSON POST and enqueues it, returning at once; the outcome arrives later on an
     * OkHttp background thread through the callback below.
     */
    void postRequest(String postUrl, String postBody) throws IOException {
        // get client
        OkHttpClient okHttpClient = OkHttpClientHelper.getInstance().getOkHttpClient();
        // preparing request body
        RequestBody body = RequestBody.create(postBody, JSON);
        // preparing request
        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, shows a dialog whose {ERROR_CODE} placeholder is replaced
                // with "api_fail", for example "... api_fail ...".
                uiRelase();
                call.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        base.displayExistMessageWithText(ActivityLoginForgetPassword.this,
                                getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "api_fail"),
                                R.string.g_ok);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be consumed only once, so it is read into a string before anything
                // else.
                final String mMessage = response.body().string();
                uiRelase();
                int code = response.code();
                int status = 0;
                try {
                    jsonObject = new JSONObject(mMessage);
                    // A body that is not JSON, or that lacks an integer "status", lands in the
                    // catch: a toast with "login_error" is shown and the method returns without
                    // navigating.
                    status = jsonObject.getInt("status");
                } catch (Exception e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityLoginForgetPassword.this, getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "login_error"), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // Only status 0 counts as an error; any other value, for example 1 or 2, takes the
                // success branch.
                if (status == 0) {
                    // on error
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If "msg" is absent, the exception is swallowed and no toast
                                // appears.
                                Toast.makeText(ActivityLoginForgetPassword.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // on success
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(ActivityLoginForgetPassword.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        Intent intent = new Intent(ActivityLoginForgetPassword.this, ActivityLogin.class);
                        // NO_HISTORY keeps the login screen out of the back stack once the user
                        // leaves it, and finish() stops Back from returning to this form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down outside the focused text field's on-screen rectangle (raw coordinates
        // match the global rect), focus is cleared and the soft keyboard hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches whatever view was touched.
        return super.dispatchTouchEvent(event);
    }
}

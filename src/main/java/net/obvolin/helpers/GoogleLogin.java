/*
 * Runs a Google sign-in through FirebaseUI and then registers or logs in the same account on the
 * server. Callers set the host activity, which also binds Settings to it, and the view group to
 * block, then call signInLaucher while the activity can still register result callbacks, and
 * finally doSignIn. The result goes to onSignInResult, which posts the account's email with a
 * fresh random password as JSON; postRequest's asynchronous callback stores the returned login
 * data in Settings and opens the home screen, or shows a toast or alert. The singleton keeps the
 * last activity and parsed response between these steps.
 */
package net.obvolin.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import net.obvolin.BaseActivity;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.models.ModelUserRegister;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GoogleLogin {
    private static GoogleLogin instance = null;
    BaseActivity _activity;
    /**
     * Last parsed server response, kept in a field so Runnables posted to the UI thread can read
     * it after the callback returns.
     */
    JSONObject jsonObject;
    private ActivityResultLauncher<Intent> signInLauncher;
    ViewGroup vg;
    Settings settings;
    public static GoogleLogin getInstance()
    {
        if(instance==null)
            instance = new GoogleLogin();
        return  instance;
    }
    /**
     * Must be called before signInLaucher and before any response arrives, since _activity and
     * settings are used on both paths.
     */
    public void set_activity(BaseActivity activity)
    {
        this._activity = activity;
        settings =  Settings.getInstance();
        settings.setContext(activity);
    }
    public void setVg(ViewGroup mVg)
    {
        vg=mVg;
    }
    /**
     * Must run before doSignIn, which otherwise finds signInLauncher null. AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED, so call this from onCreate.
     * It also signs out any existing FirebaseUI session; its completion and any exception are
     * ignored.
     */
    public void signInLaucher()
    {

        signInLauncher = this._activity.registerForActivityResult(new FirebaseAuthUIActivityResultContract(), new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
            @Override
            public void onActivityResult(FirebaseAuthUIAuthenticationResult result)  {
                onSignInResult(result);
            }
        });
        try{
        AuthUI.getInstance()
                .signOut(_activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
        }
        catch (Exception ex)
        {
        }
    }
    public void doSignIn()
    {
        // Google is the only provider offered to the FirebaseUI sign-in screen.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build());

      // Create and launch sign-in intent
      Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build();
      signInLauncher.launch(signInIntent);
    }

    /**
     * Acts only on RESULT_OK; a cancelled or failed sign-in returns with no message. Without a
     * connection a toast is shown and no request is sent.
     */
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        IdpResponse response = result.getIdpResponse();
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Successfully signed in
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(_activity.isOnline(_activity))
            {
                // The server receives a new 6-character password on every sign-in; the email
                // doubles as username and the GSM field is sent empty.
                String randomPassword=getRandomPassword(6);
                //KULLANICININ BILGILERINI OKUYALIM
                Gson gson = new GsonBuilder().create();
                ModelUserRegister userData = new ModelUserRegister();
                userData.setUsername(user.getEmail());
                userData.setEmail(user.getEmail());
                userData.setGsm("");
                userData.setPasswordConfirm(randomPassword);
                userData.setPassword(randomPassword);
                userData.setAdsID(_activity.AdsID);
                userData.setUser_type(1);
                userData.setLoginApp("Android_Online_1.4.24_112");
                Log.d("kuzu","_activity.AdsID="+_activity.AdsID);

                String jsonString = gson.toJson(userData);

                try {
                    // The UI is blocked before the request is queued; every callback path releases
                    // it, and the catch releases it if postRequest throws before queueing.
                    _activity.uiBlock(vg);
                    postRequest(Config.getInstance().authRegisterOrLogin,jsonString);

                }
                catch (IOException ex)
                {
                    _activity.uiRelase();
                    ex.printStackTrace();
                }
            }
            else
            {
                _activity.showAlertToast(_activity.getString(R.string.error_nc_active_4));
            }


        }
    }
    /**
     * Draws len characters independently and uniformly from the 62 letters and digits with
     * SecureRandom; len 6 gives 62^6, about 5.7e10, possible values.
     */
    private String getRandomPassword(int len)
    {
        String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Content type of the request body; OkHttp encodes the String body with the charset named
     * here.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Queues the POST on OkHttp's dispatcher and returns at once; both callbacks run on a
     * background thread, so each step that touches views is wrapped in runOnUiThread.
     */
    void postRequest(String postUrl, String postBody) throws IOException {
        // Reuses the shared client so all requests share its timeouts and connection pool.
        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();

        RequestBody body = RequestBody.create(postBody, JSON);

        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                _activity.uiRelase();
                call.cancel();
                _activity.runOnUiThread( new Runnable(){
                    @Override
                    public void run(){
                        _activity.showAlert(
                                _activity.getString(R.string.error_unknown_action)
                                        .replace("{ERROR_CODE}", "api_login_fail_google")
                        );
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as a string whatever the HTTP status, so a non-2xx reply is
                // still parsed as JSON.
                String respResult=response.body().string();
                final int code = response.code();
                _activity.uiRelase();

                int Status;
                // A body that is not JSON or has no integer status ends here with the
                // login_error_social alert.
                try{
                    jsonObject = new JSONObject(respResult);

                    Status = jsonObject.getInt("status");
                }
                catch (Exception ex)
                {
                    _activity.runOnUiThread( new Runnable(){
                        @Override
                        public void run(){
                            _activity.showAlert(
                                    _activity.getString(R.string.error_unknown_action)
                                            .replace("{ERROR_CODE}", "login_error_social")
                            );
                        }
                    });
                    return;

                }

                // Status 0 means the server refused: its msg is shown as a toast and nothing is
                // stored. Any other value is treated as success.
                if(Status==0) {
                    _activity.runOnUiThread( new Runnable(){
                        @Override
                        public void run(){
                            try {
                                _activity.showAlertToast(jsonObject.getString("msg"));
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                    });
                }
                else
                {
                    try {

                        // The session is written before leaving: a login flag plus user_data,
                        // user_token and user_token_seed from the response. A missing key throws,
                        // which skips the later writes and the navigation.
                        settings.writeBoolen("user_login", true);
                        settings.writeString("user_data", jsonObject.getString("user_data"));
                        settings.writeString("user_token", jsonObject.getString("user_token"));
                        settings.writeString("user_token_seed", jsonObject.getString("user_token_seed"));
                        Intent nextScreen;
                        nextScreen = new Intent(_activity, ActivityHome.class);
                        // Clears the activities above and starts the home screen in a new task;
                        // NO_HISTORY keeps it out of the back stack once left, and finishing the
                        // login activity keeps users from returning to it.
                        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP |   Intent.FLAG_ACTIVITY_NEW_TASK);
                        _activity.startActivity(nextScreen);
                        _activity.finish();

                    }
                    catch (Exception ex)
                    {
                        Log.d("kuzu",ex.getMessage());
                    }
                }


            }
        });
    }
}

/*
 * Sends authenticated POST requests for the account, location, task and error endpoints and acts
 * on the JSON replies. Every method takes a client from OkHttpClientHelper, adds Token, Tokenhash
 * and Tokenuserid headers and enqueues the call, so replies arrive on an OkHttp background thread
 * and any view work is posted with runOnUiThread. A reply whose status is 0 is treated as a
 * failure that carries msg. Any other status takes the success path, which stores credentials in
 * Settings, reloads or scripts a WebView, or returns to ActivityHome. The singleton keeps the last
 * alert style in alert_type, which all its callbacks share; each parses its own reply.
 */
package net.obvolin.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;

import net.obvolin.BaseActivity;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class API {
    /**
     * Created by getInstance on first use; every caller shares this one object, and with it the
     * alert_type field.
     */
    private static API instance;
    /**
     * Content type for the JSON string bodies; the multipart request in updateTaskCompleted does
     * not use it.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Chooses between a toast and a dialog for status 0 messages. It starts as toast and keeps the
     * last value read, so a reply without alert_type reuses the previous style; each UI runnable
     * reads the value its own reply left.
     */
    String alert_type = "toast";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static API getInstance() {
        if (instance == null) {
            instance = new API();
        }
        return instance;
    }

    /**
     * Posts json; on a non-zero status it saves the returned user_data, user_token and
     * user_token_seed, plus player_id under onesignal_player_id_new.
     */
    public void syncOnesignalPlayerID( final Activity activity, final String url, String json, String token, String token_hash, String user_id, final String player_id ) throws IOException {

        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .addHeader("Token",token)
                .addHeader("Tokenhash",token_hash)
                .addHeader("Tokenuserid",user_id)
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // A network failure only cancels the call; nothing is stored and the caller is not
                // notified.
                call.cancel();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() reads the whole body in one go; an IOException from it leaves
                // onResponse uncaught.
                String data = response.body().string();
                int code = response.code();

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");
                    // Status 0 leaves Settings untouched.
                    if( status == 0 ) {
                        return;
                    }

                    Settings settings = Settings.getInstance();
                    // Settings is bound to the calling activity before any write.
                    settings.setContext( activity );

                    // Keys are written one at a time inside the try. If user_token_seed is
                    // missing, user_data and user_token are already saved while the seed and the
                    // player id are not, and the exception is swallowed.
                    settings.writeString( "user_data",jsonObject.getString("user_data") );
                    settings.writeString( "user_token",jsonObject.getString("user_token") );
                    settings.writeString( "user_token_seed",jsonObject.getString("user_token_seed") );
                    settings.writeString( "onesignal_player_id_new",player_id );


                }catch(Exception e) {                   }

            }
        });

    }

    // Update location sync only
    public void syncLocation( final Activity activity, final String url, String json, String token, String token_hash, String user_id ) throws IOException {

        // Sends the same request and handles the reply the same way as syncOnesignalPlayerID,
        // except that no player id is stored; only the three credential values are written.
        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .addHeader("Token",token)
                .addHeader("Tokenhash",token_hash)
                .addHeader("Tokenuserid",user_id)
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                call.cancel();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                String data = response.body().string();
                int code = response.code();

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");
                    if( status == 0 ) {
                        return;
                    }

                    Settings settings = Settings.getInstance();
                    settings.setContext( activity );

                    settings.writeString( "user_data",jsonObject.getString("user_data") );
                    settings.writeString( "user_token",jsonObject.getString("user_token") );
                    settings.writeString( "user_token_seed",jsonObject.getString("user_token_seed") );

                }catch(Exception e) {                   }

            }
        });

    }

    /**
     * Posts a task update; update_type decides whether success hands off to the page script or
     * simply reloads webView.
     */
    public void updateTask( final BaseActivity activity, String url, String json, final String token, final String token_hash, final String user_id, final WebView webView, final String update_type, final String assign_id ) throws IOException {

        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .addHeader("Token",token)
                .addHeader("Tokenhash",token_hash)
                .addHeader("Tokenuserid",user_id)
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                call.cancel();
                // uiRelase runs on a failure and on every reply, so the activity's UI is released
                // whatever the outcome.
                activity.uiRelase();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // The UI is released before the body is read, so even a reply that fails to parse
                // has already freed it.
                activity.uiRelase();
                String data = response.body().string();
                int code = response.code();

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");

                    if( status == 0 ) {

                        try {
                            // alert_type is optional; when it is absent the field keeps its
                            // earlier value.
                            alert_type = jsonObject.getString("alert_type");
                        } catch(Exception ex) {                   }
                        final String alert_type = API.this.alert_type;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if( alert_type.equals("toast") ) {
                                        activity.showAlertToast( jsonObject.getString("msg") );
                                    } else {
                                        // Dialog text turns HTML <br /> breaks into newlines, so
                                        // "Line one<br />Line two" shows on two lines.
                                        activity.showAlert( jsonObject.getString("msg").replace("<br />","\n") );
                                    }
                                }catch(Exception e) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A missing msg lands here and shows
                                            // error_unknown_action with {ERROR_CODE} replaced by
                                            // the exception message.
                                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",e.getMessage() ));
                                        }
                                    });
                                }
                            }
                        });
                        return;

                    }
                }catch(Exception ex) {
                    // A body that is not JSON, or that lacks an integer status, ends the handling
                    // here with the generic error toast; the WebView is not touched.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",ex.getMessage() ));
                        }
                    });
                    return;
                }


                try {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if( update_type.equals("finished") == true ) {

                                // The credentials and assign_id go into the query string; with
                                // assign_id 42 the URL ends in &AssignID=42 and the script runs
                                // lkn.complete_save('<forward_url>','42').
                                String forward_url = "/mobile/projects/tasks_update_completed/?Token=" + token + "&Tokenhash=" + token_hash + "&Tokenuserid=" + user_id + "&AssignID=" + assign_id;
                                webView.evaluateJavascript("javascript:(function doSomething() { "+"lkn.complete_save('"+forward_url+"','"+assign_id+"')"+" }) ()", null);
                                return;

                            }

                            // Any update_type other than finished only reloads the current page.
                            webView.reload();

                        }

                    });

                } catch(final Exception e) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",e.getMessage() ));
                        }
                    });

                }

            }
        });

    }

    /**
     * Posts AssignID as a multipart form field instead of a JSON body, with the same headers and
     * the same status 0 alert handling as updateTask.
     */
    public void updateTaskCompleted( final BaseActivity activity, String url,String assign_id, final String token, final String token_hash, final String user_id,final WebView webView ) throws IOException {

        Log.d( "KUZU",user_id );

        Log.d( "KUZU",url );


        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();

        RequestBody formBody = new MultipartBody.Builder()
                .setType( MultipartBody.FORM )
                .addFormDataPart("AssignID", assign_id)
                .build();


        Request request = new Request.Builder()
                .addHeader("Token",token)
                .addHeader("Tokenhash",token_hash)
                .addHeader("Tokenuserid",user_id)
                .url(url)
                .post(formBody)
                .build();



        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                call.cancel();
                activity.uiRelase();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                activity.uiRelase();
                String data = response.body().string();
                Log.d( "KUZU","updateTaskCompleted="+data );
                int code = response.code();

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");

                    if( status == 0 ) {

                        try {
                            alert_type = jsonObject.getString("alert_type");
                        } catch(Exception ex) {                   }
                        final String alert_type = API.this.alert_type;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if( alert_type.equals("toast") ) {
                                        activity.showAlertToast( jsonObject.getString("msg") );
                                    } else {
                                        activity.showAlert( jsonObject.getString("msg").replace("<br />","\n") );
                                    }
                                }catch(Exception e) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",e.getMessage() ));
                                        }
                                    });
                                }
                            }
                        });
                        return;

                    }
                }catch(Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",ex.getMessage() ));
                        }
                    });
                    return;
                }


                try {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // A non-zero status always ends in a reload of webView, with no
                                // script call.
                                webView.reload();
                        }
                    });

                } catch(final Exception e) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",e.getMessage() ));
                        }
                    });

                }

            }
        });

    }




    /**
     * Reports an error to url. On a non-zero status it shows msg and restarts ActivityHome,
     * finishing the calling activity.
     */
    public void sendError( final BaseActivity activity, String url, String json, final String token, final String token_hash, final String user_id ) throws IOException {


        OkHttpClient client = OkHttpClientHelper.getInstance().getOkHttpClient();
        RequestBody body = RequestBody.create(json, JSON);

        Request request = new Request.Builder()
                .addHeader("Token",token)
                .addHeader("Tokenhash",token_hash)
                .addHeader("Tokenuserid",user_id)
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Unlike the other methods, a network failure here is shown to the user with the
                // exception message.
                activity.uiRelase();
                call.cancel();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}",e.getMessage() ));
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                activity.uiRelase();
                String data = response.body().string();
                int code = response.code();
                Log.d( "KUZU","result="+data );

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");
                    // Status 0 shows msg alone; if msg is missing, nothing is shown.
                    if( status == 0 ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.showAlertToast(jsonObject.getString("msg"));
                                } catch( Exception ex )     {   }
                            }
                        });
                        return;
                    }
                }catch(Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A parse failure uses the fixed code error_send_fail instead of an
                            // exception message.
                            activity.showAlertToast(activity.getString(R.string.error_unknown_action).replace( "{ERROR_CODE}","error_send_fail" ));
                        }
                    });
                    return;
                }



                try {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // msg is read before navigating, so if it is missing the exception
                                // is swallowed and no navigation happens.
                                activity.showAlertToast(jsonObject.getString("msg"));
                                Intent intent = new Intent( activity,ActivityHome.class );
                                // NEW_TASK starts ActivityHome as a task root or in its existing
                                // task, CLEAR_TOP closes activities above an existing
                                // ActivityHome, and NO_HISTORY keeps it off the history stack once
                                // the user leaves it; finish() then removes the caller.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity( intent );
                                activity.finish();
                            } catch( Exception ex )     {   }
                        }
                    });





                } catch(final Exception e) {

                }

            }
        });

    }


}

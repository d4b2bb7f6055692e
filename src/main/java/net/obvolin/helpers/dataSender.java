/*
 * Uploads survey answers (text, photo-like files, audio and video) to server endpoints as
 * multipart POSTs through OkHttp, then reflects the outcome in the host ActivityHome's web view
 * and row list. Each send method builds a form carrying the answer fields plus the user's Token,
 * Tokenhash and Tokenuserid, enqueues it asynchronously, and in its callback parses a JSON reply
 * whose "status" decides between an alert (status 0) and success handling (delete local files,
 * call lkn functions in the web view, actionRowUpdate). Unparseable replies with HTTP 520 are
 * retried through the shared errorCount counter. sendAllPending drives the same send methods in
 * the background from files queued on disk, every five minutes.
 */
package net.obvolin.helpers;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.lib.files.gzip;
import net.obvolin.lib.files.readFile;
import net.obvolin.lib.network.CountingRequestBody;
import net.obvolin.lib.text.md5;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to one activity; all methods read its modelUser, webView, vg and
 * question_detail, and share the fields below across every request they start.
 */
public class dataSender {
    /**
     * Host activity used for UI blocking, alerts, JavaScript calls into the web view, and
     * online/offline checks.
     */
    ActivityHome _activity;
    /**
     * Seconds, applied to the connect, read and write timeouts of every client these methods
     * build.
     */
    int timeout = 120;
    /**
     * Counts consecutive HTTP 520 retries across all send methods together; retries stop once it
     * reaches 5, and any reply that parses resets it to 0.
     */
    int errorCount = 0;
    /**
     * Counts video upload progress callbacks so only every tenth one posts a toast; reset to 0 at
     * the start of each video send.
     */
    int progress_callback_count = 0;
    /**
     * Set by sendAllPending so a second call returns without starting another scheduler.
     */
    boolean isSending = false;
    /**
     * The scheduler that sendAllPending started; ActivityHome shuts it down when it is destroyed,
     * so a recreated ActivityHome's scheduler is the only one.
     */
    public ScheduledExecutorService scheduler;

    /**
     * Only stores the activity; nothing is sent until a send method or sendAllPending is called.
     */
    public dataSender(ActivityHome activity) {
        this._activity = activity;
    }

    /**
     * Sends a gzipped image-type answer; with disable_ui true (the sendAllPending path) no UI is
     * blocked, no alerts or web view updates are shown, but success still deletes the files and
     * calls actionRowUpdate. photo_file is expected to end in ".gz" so the uncompressed source can
     * be found by removing that suffix.
     */
    public void send_photo_data_request(final String postUrl, final String answer_type, final String answer_text, final String assign_id, final String question_id, final String QUESTION_UID, final File photo_file, String prefix, final String fname_md5, Boolean disable_ui) throws IOException {
        // The UI is blocked here and released in either callback, so every path through onFailure
        // or onResponse must reach uiRelase when disable_ui is false.
        if (!disable_ui) {
            this._activity.uiBlock(this._activity.vg);
        }

        // A new client is built for each call, so timeouts of 120 seconds apply per request; a
        // slow upload can take up to two minutes of write time before failing.
        final OkHttpClient client = new OkHttpClient.Builder().writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).connectTimeout(timeout, TimeUnit.SECONDS).build();
        // "prefix" tells the server which variant is sent; sendAllPending passes "_cropped" or
        // "_original" for PhotoScan and "" otherwise. The file part is always labelled
        // application/gzip.
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("assign_id", assign_id)
                .addFormDataPart("mirror_folder", "release")
                .addFormDataPart("question_id", question_id)
                .addFormDataPart("answer_type", answer_type)
                .addFormDataPart("answer_text", answer_text)
                .addFormDataPart("QUESTION_UID", QUESTION_UID)
                .addFormDataPart("Token", _activity.modelUser.getToken())
                .addFormDataPart("Tokenhash", _activity.modelUser.getTokenHash())
                .addFormDataPart("Tokenuserid", String.valueOf(_activity.modelUser.getMemberID()))
                .addFormDataPart("file_name", photo_file.getName(), RequestBody.create(photo_file, MediaType.parse("application/gzip")))
                .addFormDataPart("prefix", prefix);
        final RequestBody form_all = form.build();

        final Request request = new Request.Builder()
                .url(postUrl)
                .post(form_all)
                .build();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, which is why
        // every UI change below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A transport failure is not retried; the local files stay on disk, so a
                // background send will find them again on the next sendAllPending tick.
                call.cancel();
                if (!disable_ui) {
                    _activity.uiRelase();
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error_api_fail_photo"));
                        }
                    });
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Released immediately so the UI is not left blocked while the body is read or a
                // retry sleeps.
                if (!disable_ui) {
                    _activity.uiRelase();
                }
                // Reads the whole body as text; a non-JSON body such as an HTML error page makes
                // the JSONObject constructor below throw.
                final String result = response.body().string();
                final int responsecode = response.code();
                Log.d("KUZU", "result=" + result);

                // Any reply that is not JSON with an integer "status" lands in the catch block;
                // only a parsed reply reaches the status checks.
                int status;
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    status = jsonObject.getInt("status");
                } catch (final Exception ex) {
                    // Only HTTP 520 with a non-JSON body is retried, at most five times in a row:
                    // errorCount goes 0,1,2,3,4,5 over five retries, and the sixth such reply
                    // falls through to the error alert and exceptionLog.
                    if (responsecode == 520 && errorCount < 5) {
                        errorCount = errorCount + 1;
                        try {
                            // Waits two seconds on the OkHttp callback thread before resending; an
                            // interrupt just cuts the wait short.
                            Thread.sleep(2000);
                        } catch (Exception es) {
                        }
                        // The retry is a fresh call with identical arguments, so it builds a new
                        // client and, when disable_ui is false, blocks the UI again.
                        send_photo_data_request(postUrl, answer_type, answer_text, assign_id, question_id, QUESTION_UID, photo_file, prefix, fname_md5, disable_ui);
                    } else {
                        if (!disable_ui) {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    _activity.uiRelase();
                                    _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error"));
                                    exceptionLog(ex.getMessage(), responsecode + "|" + result, assign_id, photo_file.getName());
                                }
                            });
                        }
                    }
                    // Returning here leaves the answer files untouched, whether a retry was
                    // started or an error was shown.
                    return;
                }

                // A parsed reply of any status ends the current run of 520 retries.
                errorCount = 0;

                // Status 0 means the server rejected the answer; its "msg" is shown and the files
                // stay on disk. Any non-zero status, e.g. 1 or 2, is treated as success below.
                if (status == 0) {
                    if (!disable_ui) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    _activity.uiRelase();
                                    _activity.showAlertSweat(jsonObject.getString("msg"));
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    return;
                } else {
                    try {
                        // Rebuilds the uncompressed path by removing ".gz", e.g.
                        // ".../Picture-12-7-u1.jpg.gz" becomes ".../Picture-12-7-u1.jpg"; replace
                        // removes every ".gz" in the path, not just the suffix. Deletion errors
                        // are ignored.
                        final File source_file = new File(photo_file.getAbsolutePath().toString().replace(".gz", ""));
                        if (source_file.exists()) {
                            source_file.delete();
                        }

                        if (photo_file.exists()) {
                            photo_file.delete();
                        }
                    } catch (Exception ex) {
                    }

                    // The web view calls below run only when disable_ui is false; a background
                    // send updates nothing in the web view here.
                    try {
                        if (!disable_ui) {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        String assign_question_id = assign_id + question_id;
                                        // Chooses the row key passed to lkn.offline_delete_row: an
                                        // empty fname_md5 falls back to "offline_row_" + assign_id
                                        // + question_id, e.g. assign_id "12" and question_id "7"
                                        // give "offline_row_127".
                                        String _fname_md5 = fname_md5.equals("") ? "offline_row_" + assign_id + question_id : fname_md5;
                                        final String javascript_delete = "javascript:(function doSomething() { lkn.offline_delete_row('" + _fname_md5 + "','" + assign_id + "') }) ()";
                                        _activity.webView.evaluateJavascript(javascript_delete, null);

                                        String file_url = jsonObject.getString("file_url");
                                        // JSONObject.quote wraps file_url in double quotes and
                                        // escapes it, so it is inserted as a JavaScript string
                                        // literal; assign_question_id is inserted between single
                                        // quotes as is.
                                        String javascript = "javascript:(function doSomething() { lkn.detail_update_photo('" + assign_question_id + "'," + JSONObject.quote(file_url) + ") }) ()";
                                        // Drawing, PhotoScan and Invoice answers are reported
                                        // through lkn.detail_update_file_but_photo; every other
                                        // answer_type, e.g. "Picture", uses
                                        // lkn.detail_update_photo.
                                        if (answer_type.equals("Drawing") || answer_type.equals("PhotoScan") || answer_type.equals("Invoice")) {
                                            javascript = "javascript:(function doSomething() { lkn.detail_update_file_but_photo('" + assign_question_id + "'," + JSONObject.quote(file_url) + ") }) ()";
                                        }
                                        _activity.webView.evaluateJavascript(javascript, null);

                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                        // Called on the OkHttp thread right after posting the runnable, so it can
                        // run before the web view updates above have executed.
                        _activity.actionRowUpdate(assign_id);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Sends a gzipped audio answer, with the same request fields, 520 retry rule and status
     * handling as send_photo_data_request but no prefix field. Unlike the photo method, the status
     * 0 alert and the success runnable are posted whether or not disable_ui is set.
     */
    public void send_audio_data_request(final String postUrl, final String answer_type, final String answer_text, final String assign_id, final String question_id, final String QUESTION_UID, final File file, final String fname_md5, Boolean disable_ui) throws IOException {

        if (!disable_ui) {
            this._activity.uiBlock(this._activity.vg);
        }

        final OkHttpClient client = new OkHttpClient.Builder().writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).connectTimeout(timeout, TimeUnit.SECONDS).build();
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("assign_id", assign_id)
                .addFormDataPart("mirror_folder", "release")
                .addFormDataPart("question_id", question_id)
                .addFormDataPart("answer_type", answer_type)
                .addFormDataPart("answer_text", answer_text)
                .addFormDataPart("QUESTION_UID", QUESTION_UID)
                .addFormDataPart("Token", _activity.modelUser.getToken())
                .addFormDataPart("Tokenhash", _activity.modelUser.getTokenHash())
                .addFormDataPart("Tokenuserid", String.valueOf(_activity.modelUser.getMemberID()))
                .addFormDataPart("file_name", file.getName(), RequestBody.create(file, MediaType.parse("application/gzip")));
        final RequestBody form_all = form.build();

        final Request request = new Request.Builder()
                .url(postUrl)
                .post(form_all)
                .build();
        // onFailure also hides question_detail before showing the audio error code, and only when
        // disable_ui is false.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                call.cancel();
                if (!disable_ui) {
                    _activity.uiRelase();
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _activity.question_detail.setVisibility(View.GONE);
                            _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error_api_fail_audio"));
                        }
                    });
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!disable_ui) {
                    _activity.uiRelase();
                }
                final String result = response.body().string();
                final int responsecode = response.code();
                // Initialised to 0 only to satisfy definite assignment; the catch block returns,
                // so the status checks always see the parsed value.
                int status = 0;
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    status = jsonObject.getInt("status");
                } catch (final Exception ex) {
                    // Same retry rule as the photo method, and it draws on the same errorCount, so
                    // 520 retries of different uploads count toward one limit of 5.
                    if (responsecode == 520 && errorCount < 5) {
                        errorCount = errorCount + 1;
                        try {
                            Thread.sleep(2000);
                        } catch (Exception es) {
                        }
                        send_audio_data_request(postUrl, answer_type, answer_text, assign_id, question_id, QUESTION_UID, file, fname_md5, disable_ui);
                    } else {
                        if (!disable_ui) {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    _activity.uiRelase();
                                    _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error"));
                                    exceptionLog(ex.getMessage(), responsecode + "|" + result, assign_id, file.getName());
                                }
                            });
                        }
                    }
                    return;
                }
                errorCount = 0;

                // Posted without checking disable_ui, so a background audio send with status 0
                // still shows the server's "msg" alert.
                if (status == 0) {
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                _activity.uiRelase();
                                _activity.showAlertSweat(jsonObject.getString("msg"));
                            } catch (Exception ex) {
                            }
                        }
                    });
                    return;
                } else {
                    try {
                        // Unlike the photo method, file deletion happens inside the UI runnable,
                        // after this callback has already moved on to actionRowUpdate.
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {

                                try {
                                    // Strips ".gz" to find the uncompressed recording, e.g.
                                    // ".../Audio-12-7-u1.m4a.gz" becomes ".../Audio-12-7-u1.m4a";
                                    // both files are deleted when present.
                                    final File source_file = new File(file.getAbsolutePath().toString().replace(".gz", ""));
                                    if (source_file.exists()) {
                                        source_file.delete();
                                    }
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception ex) {
                                }

                                try {

                                    // question_detail is hidden before and after the JavaScript
                                    // calls; audio always reports through
                                    // lkn.detail_update_file_but_photo, then removes the offline
                                    // row with the same fname_md5 fallback as the photo path.
                                    _activity.question_detail.setVisibility(View.GONE);
                                    final String assign_question_id = assign_id + question_id;
                                    String file_url = jsonObject.getString("file_url");
                                    String javascript = "javascript:(function doSomething() { lkn.detail_update_file_but_photo('" + assign_question_id + "'," + JSONObject.quote(file_url) + ") }) ()";
                                    _activity.webView.evaluateJavascript(javascript, null);

                                    String _fname_md5 = fname_md5.equals("") ? "offline_row_" + assign_id + question_id : fname_md5;
                                    final String javascript_delete = "javascript:(function doSomething() { lkn.offline_delete_row('" + _fname_md5 + "','" + assign_id + "') }) ()";
                                    _activity.webView.evaluateJavascript(javascript_delete, null);

                                    _activity.question_detail.setVisibility(View.GONE);
                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {
                        return;
                    }

                    // Skipped only if runOnUiThread itself throws; otherwise it runs before the
                    // posted runnable has finished.
                    _activity.actionRowUpdate(assign_id);
                }
            }
        });
    }

    /**
     * Uploads an mp4 file directly, not gzipped, always with the UI blocked and a progress toast,
     * and always reporting results in the web view; there is no disable_ui parameter, so
     * sendAllPending's queued videos are sent with the UI blocked too.
     */
    public void send_video_data_request(final String postUrl, final String answer_type, final String answer_text, final String assign_id, final String question_id, final String QUESTION_UID, final File file, final String fname_md5) throws IOException {

        this._activity.uiBlock(this._activity.vg);

        final OkHttpClient client = new OkHttpClient.Builder().writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).connectTimeout(timeout, TimeUnit.SECONDS).build();
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("assign_id", assign_id)
                .addFormDataPart("mirror_folder", "release")
                .addFormDataPart("question_id", question_id)
                .addFormDataPart("answer_type", answer_type)
                .addFormDataPart("answer_text", answer_text)
                .addFormDataPart("QUESTION_UID", QUESTION_UID)
                .addFormDataPart("Token", _activity.modelUser.getToken())
                .addFormDataPart("Tokenhash", _activity.modelUser.getTokenHash())
                .addFormDataPart("Tokenuserid", String.valueOf(_activity.modelUser.getMemberID()))
                .addFormDataPart("file_name", file.getName(), RequestBody.create(file, MediaType.parse("video/mp4")));
        final RequestBody form_all = form.build();
        // Resetting here makes the first progress callback of every video upload post a toast,
        // since 0 % 10 is 0.
        this.progress_callback_count = 0;
        // Wraps the form so OkHttp reports bytes written while streaming it; the listener runs on
        // the thread writing the request body.
        final CountingRequestBody countingBody = new CountingRequestBody(form_all, new CountingRequestBody.Listener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength) {
                // Float percentage of the body sent, e.g. 500 of 2000 bytes gives 25.0; it is
                // passed unformatted into the toast text.
                float percentage = 100f * bytesWritten / contentLength;
                if (percentage >= 0) {
                    // Only every tenth progress callback updates the toast
                    if (progress_callback_count % 10 == 0) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                _activity.webView.evaluateJavascript("javascript:(function doSomething() { lkn.showtoast('Upload yüzdesi: " + percentage + "','success','right','top') }) ()", null);
                            }
                        });
                    }

                    // Incremented after the check, so callbacks 0, 10, 20 and so on post a toast,
                    // and the other nine of every ten are skipped.
                    progress_callback_count = progress_callback_count + 1;

                } else {
                    Log.d("No progress ", "0");
                }
            }
        });

        final Request request = new Request.Builder()
                .url(postUrl)
                .post(countingBody)
                .build();
        // Failure and success handling mirror the audio method; the failure alert reuses the
        // "send_error_api_fail_photo" code.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                _activity.uiRelase();
                call.cancel();
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _activity.question_detail.setVisibility(View.GONE);
                        _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error_api_fail_photo"));
                    }
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Unconditional, because this method always blocked the UI before sending.
                _activity.uiRelase();
                final String result = response.body().string();
                final int responsecode = response.code();
                int status = 0;
                Log.d("KUZU", postUrl + "-" + result);
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    status = jsonObject.getInt("status");
                } catch (final Exception ex) {
                    // Retries rebuild the request and counting body, so progress_callback_count is
                    // reset and the progress toasts restart from 0.
                    if (responsecode == 520 && errorCount < 5) {
                        errorCount = errorCount + 1;
                        try {
                            Thread.sleep(2000);
                        } catch (Exception es) {
                        }
                        // Recursive resend with the same arguments after the 2 second wait; it
                        // blocks the UI again before enqueueing.
                        send_video_data_request(postUrl, answer_type, answer_text, assign_id, question_id, QUESTION_UID, file, fname_md5);
                    } else {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                _activity.uiRelase();
                                _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error"));
                                exceptionLog(ex.getMessage(), responsecode + "|" + result, assign_id, file.getName());
                            }
                        });
                    }
                    return;
                }
                errorCount = 0;

                // Status 0 shows the server's "msg" and leaves the video file on disk.
                if (status == 0) {
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                _activity.uiRelase();
                                _activity.showAlertSweat(jsonObject.getString("msg"));
                            } catch (Exception ex) {
                            }
                        }
                    });
                    return;
                } else {

                    // Success deletes the video and any path with ".gz" removed, hides
                    // question_detail, updates the web view with file_url, and deletes the offline
                    // row, all inside one UI runnable.
                    try {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    final File source_file = new File(file.getAbsolutePath().toString().replace(".gz", ""));
                                    if (source_file.exists()) {
                                        source_file.delete();
                                    }
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    _activity.question_detail.setVisibility(View.GONE);
                                    final String assign_question_id = assign_id + question_id;
                                    String file_url = jsonObject.getString("file_url");
                                    String javascript = "javascript:(function doSomething() { lkn.detail_update_file_but_photo('" + assign_question_id + "'," + JSONObject.quote(file_url) + ") }) ()";
                                    _activity.webView.evaluateJavascript(javascript, null);

                                    String _fname_md5 = fname_md5.equals("") ? "offline_row_" + assign_id + question_id : fname_md5;
                                    final String javascript_delete = "javascript:(function doSomething() { lkn.offline_delete_row('" + _fname_md5 + "','" + assign_id + "') }) ()";
                                    _activity.webView.evaluateJavascript(javascript_delete, null);

                                    _activity.question_detail.setVisibility(View.GONE);

                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {
                        return;
                    }

                    // Runs on the OkHttp thread after the runnable is posted, so the row update
                    // can precede the deletions above.
                    _activity.actionRowUpdate(assign_id);
                }
            }
        });
    }

    /**
     * Reports a failed send to the web view through lkn.pending_save_exception, with the member
     * ID, assign_id, file name, and the error message and response text each Base64-encoded
     * without line breaks. Base64 output never contains a single quote, so it can sit inside the
     * single-quoted JavaScript arguments; any exception, including a null message, is swallowed
     * and nothing is posted.
     */
    private void exceptionLog(String message, String result, String assign_id, String fname) {
        try {
            String _result_str = "";
            try {
                // UTF-8 is always available on Android, so the fallback below only strips single
                // quotes from the raw text.
                _result_str = Base64.encodeToString(message.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException ex2) {
                _result_str = message.replace("'", "");
            }
            String _result_str2 = "";
            try {
                _result_str2 = Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException ex2) {
                _result_str2 = result.replace("'", "");
            }
            // Must run on the UI thread because it calls the web view; every caller invokes it
            // from inside a runOnUiThread runnable.
            _activity.webView.evaluateJavascript("javascript:(function doSomething() { lkn.pending_save_exception('" + String.valueOf(_activity.modelUser.getMemberID()) + "','" + assign_id + "','" + fname + "','" + _result_str + "','" + _result_str2 + "') }) ()", null);

        } catch (Exception ex2) {

        }

    }

    /**
     * Starts a single-thread scheduler that, immediately and then five minutes after each run
     * finishes, runs a batch on its own thread. Each batch reads queued answer files, gzips file
     * answers but videos, and sends them with disable_ui true (videos with the UI blocked, started
     * on the main thread), up to ten files per run, sleeping 500 ms between files.
     */
    public void sendAllPending() {
        try {
            // Create a ScheduledExecutorService
            // This will schedule tasks to run
            // after some pre-defined delay
            ScheduledExecutorService
                    Executorservice = Executors
                    .newSingleThreadScheduledExecutor();
            // Create a Handler to post the video sends, which block the UI,
            // to the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // Checked after the executor and handler are created, so a repeated call returns with
            // an unused executor and no scheduled task; the flag stays set once a scheduler runs.
            if (isSending == true) {
                return;
            }
            isSending = true;
            scheduler = Executorservice;
            // The file work runs on the scheduler's thread, so the main thread is not blocked; the
            // five-minute gap is measured from the end of a batch, not from the end of the sends.
            Executorservice.scheduleWithFixedDelay(
                    () -> {
                        // Skips the batch when the device is offline, when active_url contains
                        // "pending", or in offline_mode; the task keeps firing every five minutes
                        // and checks again.
                        if (this._activity.isOnline(this._activity) && !_activity.active_url.contains("pending") && !_activity.offline_mode) {
                            // getRows is called before getRows_files is read; the return value of
                            // getRows is not used here.
                            _activity.actions.getRows();

                            ArrayList<String> rows_files = _activity.actions.getRows_files();
                            if (rows_files.size() > 0) {
                                // Caps a run at ten files, e.g. 23 queued paths send indices 0 to
                                // 9 now; the rest wait for later runs, as successfully sent files
                                // are deleted by the send callbacks.
                                int _tt = rows_files.size();
                                if (_tt > 10) {
                                    _tt = 10;
                                }
                                for (int _t = 0; _t < _tt; _t++) {
                                    try {
                                        final File file = new File(rows_files.get(_t));
                                        // Only existing files whose absolute path contains
                                        // "isonline" are sent; others in the list are skipped but
                                        // still count toward the ten.
                                        if (file.exists() && file.getAbsolutePath().contains("isonline")) {

                                            // The name must have at least four dash-separated
                                            // parts, e.g. "Picture-12-7-u1.jpg" gives type
                                            // "Picture", _aqsid "12", _qid "7", _quiuid "u1.jpg";
                                            // fewer parts throw an index exception that the
                                            // per-file catch swallows, skipping the file.
                                            String _q_type = file.getName().split("-")[0];
                                            String _aqsid = file.getName().split("-")[1];
                                            String _qid = file.getName().split("-")[2];
                                            String _quiuid = file.getName().split("-")[3];
                                            // The row key joins "offline_row_", _aqsid, _qid, "_"
                                            // and new md5().doIt of the absolute path, e.g.
                                            // "offline_row_127_" plus that result; it is passed to
                                            // the send methods for lkn.offline_delete_row.
                                            String fname_md5 = "offline_row_" + _aqsid + _qid + "_" + new md5().doIt(file.getAbsolutePath());
                                            // Text answers are stored as JSON whose "answer_text"
                                            // field is sent; an empty file is skipped, and missing
                                            // or malformed JSON is caught and the file skipped.
                                            if (_q_type.equals("text")) {
                                                String _answer_text = new readFile().doIt(file.getAbsolutePath());
                                                if (!_answer_text.isEmpty()) {
                                                    try {
                                                        JSONObject _json_q_data = new JSONObject(_answer_text);
                                                        send_text_data_request(Config.getInstance().projectSaveAnswersText, "", _json_q_data.getString("answer_text"), _aqsid, _qid, _quiuid, fname_md5, true);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            } else if (_q_type.equals("Picture")) {
                                                gzip gzf = new gzip();
                                                // Each file answer is compressed to the same path
                                                // plus ".gz" and sent only when compressGzipFile
                                                // returns true; the send callbacks later delete both
                                                // the original and the ".gz" copy on success.
                                                boolean compressed = gzf.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz");
                                                if (compressed) {
                                                    send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Picture", "", _aqsid, _qid, _quiuid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, true);
                                                }
                                            } else if (_q_type.equals("Drawing")) {
                                                gzip gzf = new gzip();
                                                boolean compressed = gzf.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz");
                                                if (compressed) {
                                                    send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Drawing", "", _aqsid, _qid, _quiuid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, true);
                                                }
                                            } else if (_q_type.equals("PhotoScan")) {
                                                gzip gzf = new gzip();
                                                boolean compressed = gzf.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz");
                                                if (compressed) {
                                                    // PhotoScan files carry their variant in the name: a
                                                    // name containing "_cropped" is sent with prefix
                                                    // "_cropped", any other with "_original".
                                                    String prefix = file.getName().contains("_cropped") ? "_cropped" : "_original";
                                                    send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "PhotoScan", "", _aqsid, _qid, _quiuid, new File(file.getAbsolutePath() + ".gz"), prefix, fname_md5, true);
                                                }
                                            } else if (_q_type.equals("Invoice")) {
                                                gzip gzf = new gzip();
                                                boolean compressed = gzf.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz");
                                                if (compressed) {
                                                    send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Invoice", "", _aqsid, _qid, _quiuid, new File(file.getAbsolutePath() + ".gz"), "", fname_md5, true);
                                                }
                                            } else if (_q_type.equals("Audio")) {
                                                gzip gzf = new gzip();
                                                boolean compressed = gzf.compressGzipFile(file.getAbsolutePath(), file.getAbsolutePath() + ".gz");
                                                if (compressed) {
                                                    send_audio_data_request(Config.getInstance().projectSaveAnswersFiles, "Audio", "", _aqsid, _qid, _quiuid, new File(file.getAbsolutePath() + ".gz"), fname_md5, true);

                                                }
                                            } else if (_q_type.equals("Video")) {
                                                handler.post(() -> {
                                                    try {
                                                        send_video_data_request(Config.getInstance().projectSaveAnswersFiles, "Video", "", _aqsid, _qid, _quiuid, file, fname_md5);
                                                    } catch (IOException e) {
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // Pauses half a second after each file, sent or skipped, on
                                    // the scheduler's thread.
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                    }
                                }

                            }
                        }
                    },
                    0,
                    5,
                    TimeUnit.MINUTES
            );
        } catch (Exception ex) {
        }
    }

    /**
     * Sends a text answer without a file part or mirror_folder field; success deletes the queued
     * text file, whose path is rebuilt from the arguments plus the member ID, so it only finds
     * files that follow the text-assign-question-UID-member.txt naming.
     */
    public void send_text_data_request(final String postUrl, final String answer_type, final String answer_text, final String assign_id, final String question_id, final String QUESTION_UID, final String fname_md5, Boolean disable_ui) {

        if (!disable_ui) {
            this._activity.uiBlock(this._activity.vg);
        }
        final OkHttpClient client = new OkHttpClient.Builder().writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).connectTimeout(timeout, TimeUnit.SECONDS).build();
        // answer_text carries the answer itself; sendAllPending passes an empty answer_type for
        // queued text answers.
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("assign_id", assign_id)
                .addFormDataPart("question_id", question_id)
                .addFormDataPart("answer_type", answer_type)
                .addFormDataPart("answer_text", answer_text)
                .addFormDataPart("QUESTION_UID", QUESTION_UID)
                .addFormDataPart("Token", _activity.modelUser.getToken())
                .addFormDataPart("Tokenhash", _activity.modelUser.getTokenHash())
                .addFormDataPart("Tokenuserid", String.valueOf(_activity.modelUser.getMemberID()));
        final RequestBody form_all = form.build();
        final Request request = new Request.Builder()
                .url(postUrl)
                .post(form_all)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                call.cancel();
                if (!disable_ui) {
                    _activity.uiRelase();
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _activity.question_detail.setVisibility(View.GONE);
                            _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error_api_fail_text"));
                        }
                    });
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!disable_ui) {
                    _activity.uiRelase();
                }
                final String result = response.body().string();
                // Starts as the HTTP code; if the body parses it is replaced by the JSON "status".
                // If parsing or getInt throws, it still holds the HTTP code, which the 520 check
                // below relies on.
                int status = response.code();
                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    // getInt throws before assignment when "status" is missing or not numeric, so
                    // status keeps the HTTP code in that case too.
                    status = jsonObject.getInt("status");
                } catch (final Exception ex) {
                    // Same five-retry limit on HTTP 520 with a non-JSON body, sharing errorCount
                    // with the file uploads.
                    if (status == 520 && errorCount < 5) {
                        errorCount = errorCount + 1;
                        try {
                            Thread.sleep(2000);
                        } catch (Exception es) {
                        }
                        send_text_data_request(postUrl, answer_type, answer_text, assign_id, question_id, QUESTION_UID, fname_md5, disable_ui);
                    } else {
                        if (!disable_ui) {
                            final int responsecode = status;
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    _activity.uiRelase();
                                    _activity.showAlertSweat(_activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "send_error"));
                                    exceptionLog(ex.getMessage(), responsecode + "|" + result, assign_id, "text");
                                }
                            });
                        }
                    }
                    return;
                }
                errorCount = 0;
                // Status 0 shows the server's "msg" only when disable_ui is false; the queued text
                // file stays on disk either way, so a background send will try again later.
                if (status == 0) {
                    if (!disable_ui) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    _activity.uiRelase();
                                    _activity.showAlertSweat(jsonObject.getString("msg"));
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    return;
                } else {
                    try {
                        final Config cfg = Config.getInstance();
                        // Resolves the folder holding queued text answers through
                        // Config.getDataDir with "offline_question_data".
                        final String projectSaveAnswersTextOffline = new File(cfg.getDataDir(_activity, "offline_question_data")).getAbsolutePath();
                        // Builds, e.g. for assign "12", question "7", UID "u1" and member 5,
                        // ".../text-12-7-u1-5.txt", the file sendAllPending would have read for
                        // this answer.
                        String text_file_path = projectSaveAnswersTextOffline + "/" + "text" + "-" + assign_id + "-" + question_id + "-" + QUESTION_UID + "-" + String.valueOf(_activity.modelUser.getMemberID()) + ".txt";
                        final File file = new File(text_file_path);

                        if (file.exists()) {
                            file.delete();
                        }
                        // Background sends delete the file but leave the web view rows untouched;
                        // only foreground sends remove the offline row.
                        if (!disable_ui) {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        _activity.question_detail.setVisibility(View.GONE);

                                        String _fname_md5 = fname_md5.equals("") ? "offline_row_" + assign_id + question_id : fname_md5;
                                        final String javascript_delete = "javascript:(function doSomething() { lkn.offline_delete_row('" + _fname_md5 + "','" + assign_id + "') }) ()";
                                        _activity.webView.evaluateJavascript(javascript_delete, null);

                                        _activity.question_detail.setVisibility(View.GONE);

                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        return;
                    }
                    // Runs for every successful text send, after the file deletion and after
                    // posting the runnable, unless building the path or deleting the file threw.
                    _activity.actionRowUpdate(assign_id);
                }
            }
        });
    }
}

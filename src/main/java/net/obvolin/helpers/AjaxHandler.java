/*
 * Stores and replays survey answers for a WebView form. Page JavaScript and native callers record
 * an answer in one of two ways: offline, they write a queued file under the offline data
 * directory; online, they clear any queued copy and hand media to an uploader. Queued file names
 * join the input type, assign id, question id, question UID and further parts with hyphens.
 * updateAnswers and ajaxGet later split those names on "-" to get the ids back. Page updates are
 * posted to the WebView and call functions on the page's lkn object. All methods share the root
 * directory and the ActivityHome, whose offline_mode flag, views and dataSender they read.
 */
package net.obvolin.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.fragments.FieldQr;
import net.obvolin.lib.files.gzip;
import net.obvolin.models.OfflineModel;

import org.json.JSONObject;

public class AjaxHandler {
    private ActivityHome activityHome;
    private static final String TAG="AjaxHandler";
    /**
     * Directory that holds queued offline answers. Every file path built below starts with its
     * absolute path, and isInsideRoot compares against its canonical form.
     */
    File root;
    public AjaxHandler(ActivityHome _activityHome){
        activityHome=_activityHome;

        // Creates the queue directory up front so later FileWriter and copyFile calls find their
        // parent. mkdirs also creates missing intermediate directories, and its boolean result is
        // ignored.
        root = new File(Config.getInstance().getDataDir(activityHome,"offline_question_data"));
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    /**
     * Invoked from page JavaScript through the WebView bridge, which runs on a background thread,
     * so the WebView is only touched through post.
     */
    @JavascriptInterface
    public void ajaxBegin(String params) {
        String filePath;
        String _data;
        // A missing key, bad JSON or an IOException from canonicalisation leaves filePath and
        // _data unset, so the catch returns quietly and no file is written or deleted.
        try {

            JSONObject jsonObject = new JSONObject(params);
            // getString throws JSONException when the key is absent, which lands in the catch
            // below. The toString calls return the same string.
            String Tokenuserid=jsonObject.getString("Tokenuserid").toString();

            String answer_text=jsonObject.getString("answer_text").toString();
            // price_sub, when present, is joined after a dot: answer_text "12" with price_sub "50"
            // becomes "12.50".
            if(jsonObject.has("price_sub")){
                String price_sub=jsonObject.getString("price_sub").toString();
                answer_text+="."+price_sub;
            }

            OfflineModel answer=new OfflineModel();
            answer.setAnswer_text(answer_text);
            answer.setQuestion_id(jsonObject.getString("question_id").toString());
            answer.setQUESTION_UID(jsonObject.getString("QUESTION_UID").toString());
            answer.setAssign_id(jsonObject.getString("assign_id").toString());

            // Text answers queue as
            // text-<assign_id>-<question_id>-<QUESTION_UID>-<Tokenuserid>.txt. The leading "text"
            // field is what updateAnswers reads as the type. Ids must not contain "-", or the
            // fields shift when the name is split.
            filePath =root.getAbsolutePath()+"/text-"+answer.getAssign_id()+"-"+answer.getQuestion_id()+"-"+answer.getQUESTION_UID()+"-"+Tokenuserid+".txt";
            // The path is built from page input, so an id such as "../x" could resolve outside
            // root. Such a path ends the call here with nothing written.
            if(!isInsideRoot(new File(filePath))){
                return;
            }
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // The JSON form of the OfflineModel becomes the whole body of the queued file.
            _data= gson.toJson(answer);
        } catch (Exception ex){
            return;
        }

        // Offline: the answer is saved locally, then jQuery's default timeout is cut so the page's
        // own request fails at once instead of waiting.
        if(!isOnline()) {

            // FileWriter without the append flag truncates, so a later answer to the same question
            // replaces the earlier one.
            try (FileWriter file = new FileWriter(new File(filePath))) {
                file.write(_data);
                file.flush();
            } catch (IOException e) {
                showMessage("Dosya oluşturulamadı");
            }
            try{
                // Exceptions from posting are swallowed; only the timeout change is lost and the
                // queued file stays.
                activityHome.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // $.ajaxSetup sets the default timeout, in milliseconds, for later jQuery
                        // requests; 1 makes them give up almost immediately.
                        activityHome.webView.evaluateJavascript("javascript:(function doSomething() { $.ajaxSetup({ timeout: 1 }); }) ()", null);
                    }
                });
            }catch (Exception ex){

            }


        }else{


            // cihazımiz online durumunda. bu yüzden eğer bu path altında önceden oluşturmuş olduğumuz txt varsa siliyoruz. çünkü bu veriyi online bir cevapta sunucuya jquery ajax methodu bize sunmuş oldu
            Log.d(TAG,"şu anda online durumdayız. Sunucuya veri gitti. o yüzden"+filePath+" dosyası varsa sil");

            // The boolean from delete is ignored, and the try catches only runtime exceptions such
            // as a SecurityException.
            File file=new File(filePath);
            if (file.exists()) {
                try {
                    file.delete();
                }catch (Exception ex){

                }

            }else{
                Log.d(TAG,filePath+" dosyası yok");
            }
            try{
                activityHome.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores a 3000 ms default, undoing the 1 ms value an earlier offline
                        // call may have left in the page.
                        activityHome.webView.evaluateJavascript("javascript:(function doSomething() { $.ajaxSetup({ timeout: 3000 }); }) ()", null);
                    }
                });
            }catch (Exception ex){

            }


        }
    }
    /**
     * Only URLs containing "pending-apply" are handled. Scheme, domain and path prefix are
     * stripped so that only a Base64 segment remains.
     */
    @JavascriptInterface
    public void ajaxGet(String params) throws UnsupportedEncodingException {


        Log.d(TAG,"request online="+params);


        Config config = Config.getInstance();
        String request_url=params.replace("https://","");
        request_url=request_url.replace(config.UrlDomain,"");

        if(request_url.contains("pending-apply")){
            request_url=request_url.replace("/api/web/pending-apply/","");
            request_url=request_url.replace("/mobile/web/pending-apply/","");
            // Base64.decode throws IllegalArgumentException on malformed input, and nothing here
            // catches it.
            byte[] data = Base64.decode(request_url, Base64.NO_WRAP);
            String text = new String(data, "UTF-8");
            // The decoded text is treated as a path, and only its last name component is split.
            // "Picture-12-34-U" gives type Picture, assign 12, question 34; fewer than three
            // fields throws ArrayIndexOutOfBoundsException.
            File tempFile=new File(text);
            String fileName=tempFile.getName();
            String fileSplit[]=fileName.split("-");
            String question_input_type=fileSplit[0];
            String assign_id = fileSplit[1];
            String question_id = fileSplit[2];
            Log.d(TAG,"key_value="+text);
            Log.d(TAG,"key_value="+question_input_type);

            question_input_type.equals("text");
        }
    }




    /**
     * offline_mode forces false regardless of the real network. Otherwise the result is true only
     * for an active network that is connected or connecting.
     */
    public boolean isOnline() {
        if(activityHome.offline_mode){
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) activityHome.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    /**
     * Long-duration toast shown on the home activity.
     */
    public void showMessage(String message){

        Toast.makeText(activityHome,message,Toast.LENGTH_LONG).show();
    }

    /**
     * The trailing separator keeps a sibling such as "offline_question_data2" from matching the
     * prefix, and it makes root itself fail the test. getCanonicalPath can throw IOException,
     * which callers treat as failure.
     */
    private boolean isInsideRoot(File file) throws IOException {
        String base = root.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Native counterpart of ajaxBegin for scanned QR values. It queues or clears the text file the
     * same way, writes the value into the page field, and then leaves the QR fragment. Unlike
     * ajaxBegin, it never changes jQuery's timeout.
     */
    public void ajaxBeginQr(FieldQr fragment,String _html,String answer_text,String assign_id,String question_id,String QUESTION_UID,String Tokenuserid) {
        String filePath;
        String _data;
        try {

            OfflineModel answer=new OfflineModel();
            answer.setAnswer_text(answer_text);
            answer.setQuestion_id(question_id);
            answer.setQUESTION_UID(QUESTION_UID);
            answer.setAssign_id(assign_id);

            // Uses the same name scheme as ajaxBegin, so a scanned answer and a typed answer to
            // one question share one queued file, and the later one wins.
            filePath =root.getAbsolutePath()+"/text-"+answer.getAssign_id()+"-"+answer.getQuestion_id()+"-"+answer.getQUESTION_UID()+"-"+Tokenuserid+".txt";
            if(!isInsideRoot(new File(filePath))){
                return;
            }
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            _data= gson.toJson(answer);
        } catch (Exception ex){
            Log.d(TAG,ex.getMessage());
            return;
        }

        // Offline: the queued file is overwritten. Online: the file is removed as in ajaxBegin.
        if(!isOnline()) {
            Log.d(TAG,filePath+" dosyası var");
            try (FileWriter file = new FileWriter(new File(filePath))) {
                file.write(_data);
                file.flush();
            } catch (IOException e) {
                showMessage("Dosya oluşturulamadı");
            }

        }else{


            // cihazımiz online durumunda. bu yüzden eğer bu path altında önceden oluşturmuş olduğumuz txt varsa siliyoruz. çünkü bu veriyi online bir cevapta sunucuya jquery ajax methodu bize sunmuş oldu
            Log.d(TAG,"şu anda online durumdayız. Sunucuya veri gitti. o yüzden"+filePath+" dosyası varsa sil");

            File file=new File(filePath);
            if (file.exists()) {
                try {
                    file.delete();
                }catch (Exception ex){

                }

            }else{
                Log.d(TAG,filePath+" dosyası yok");
            }


        }


        // The page addresses a field by assign_id and question_id joined with no separator: "12"
        // and "34" give "1234".
        String id=assign_id+question_id;
        // escaped so the scanned value stays a plain JS string literal
        String js_value=answer_text.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");

        // Runs after the file step in both branches, so the page field is filled whether or not
        // the device is online.
        activityHome.webView.post(new Runnable() {
            @Override
            public void run() {
                activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_set_value('"+id+"','"+js_value+"') }) ()", null);
            }
        });


        // Triggers the back button's click listener to close the QR screen. The posted script runs
        // separately on the WebView's thread.
        fragment.btnBack.performClick();
    }
    /**
     * Handles one captured media answer of type Audio, Picture, Drawing, PhotoScan, Invoice or
     * Video. Offline, it copies the file into root under an id-bearing name and shows a pending
     * preview in the page. Online, it gzips the file and calls the dataSender request that matches
     * the type.
     */
    public void ajaxBeginMultimedia( BaseFragment fragment,String postUrl,String question_input_type,String answer_text,String assign_id,String question_id,String QUESTION_UID,String Tokenuserid,String selectedImagePath) {

        // Only used as the audio upload's disable_ui argument, and always false.
        boolean disable_ui=false;

        // The extension is what follows the last dot: "/x/img.jpg" gives "jpg". If there is no
        // dot, or the dot is the first character, nothing at all happens.
        int positionOfToken=selectedImagePath.lastIndexOf('.');

        if(positionOfToken>0){

            String prefix_data="";

            String extension = selectedImagePath.substring(positionOfToken+1);

            Boolean is_offline=false;

            // isOnline already returns false under offline_mode. Online files get an "isonline"
            // field; queued files leave that field empty.
            if(isOnline() && !activityHome.offline_mode){
                prefix_data="isonline";
            }else{
                is_offline=true;

            }

            String filePath;
            try {

                if (question_input_type.equals("Picture")) {
                    // Pictures add a random int so several pictures for one question get separate
                    // files. Example: Picture-12-34-U-7-99-.jpg offline, or
                    // Picture-12-34-U-7-99-isonline.jpg online. Other types keep one file per
                    // question, and a new capture replaces the old one.
                    filePath =root.getAbsolutePath()+"/"+question_input_type+"-"+assign_id+"-"+question_id+"-"+QUESTION_UID+"-"+Tokenuserid+"-"+new Random().nextInt()+"-"+prefix_data+"."+extension;
                } else {
                    filePath =root.getAbsolutePath()+"/"+question_input_type+"-"+assign_id+"-"+question_id+"-"+QUESTION_UID+"-"+Tokenuserid+"-"+prefix_data+"."+extension;
                }

            } catch (Exception ex) {
                showMessage("Metin anlaşılamadı");
                return;
            }


            // Offline branch. Any exception inside it ends with the toast at the bottom, and the
            // page is not updated.
            if (is_offline) {
                try {
                    File sourceFile = new File(selectedImagePath);
                    File destFile = new File(filePath);
                    // Clears any earlier capture at the same name before copying the new one in.
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    // The copy always happens before the source is deleted, so a failed copy keeps
                    // the original file.
                    copyFile(sourceFile,destFile);

                    // sunucuya dosya gitmiyecek

                    if(!question_input_type.equals("Video")){
                        // Except for video, the source capture is deleted once copied, which
                        // leaves the file in root as the only copy.
                        sourceFile.delete();
                    }

                    // The queued file's absolute path is Base64-encoded with no line breaks. The
                    // view and delete URLs carry it followed by -assign_id-question_id.
                    byte[] texts = Base64.encode((filePath).getBytes("UTF-8"), Base64.NO_WRAP);
                    String text = new String(texts, "UTF-8");

                    //depending on question type (audio,picture) , mobile display pending sign
                    String delete_value="";

                    // Audio has no picture to show, so its preview is just a view link and a
                    // delete link.
                    if(question_input_type.equals("Audio")) {
                        delete_value="/api/web/task-active-detail-audio-delete-offline/"+text+"-"+assign_id+"-"+question_id;
                        String view_value="/api/web/view_audio_offline/"+text+"-"+assign_id+"-"+question_id;
                        String html_text="<li class=\"list-inline-item\"><a class=\"btn btn-block white btn_orange btn-lg\" href=\""+view_value+"\">Gör</a><a href=\""+delete_value+"\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                        // Hides the native question detail view so the page with the pending entry
                        // is visible.
                        activityHome.question_detail.setVisibility(View.GONE);

                        String id=assign_id+question_id;

                        activityHome.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_file_but_photo('"+id+"','"+html_text+"') }) ()", null);
                            }
                        });
                    }else{
                        // Only these five types get a preview; any other type value leaves the
                        // page unchanged.
                        if (question_input_type.equals("Drawing") || question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice")|| question_input_type.equals("Picture") || question_input_type.equals("Video")) {
                            if (question_input_type.equals("Drawing") || question_input_type.equals("PhotoScan")  || question_input_type.equals("Invoice") || question_input_type.equals("Video")) {
                                delete_value = "/api/web/task-active-detail-drawing-delete-offline/" + text + "-" + assign_id + "-" + question_id;
                            } else if (question_input_type.equals("Picture")) {
                                delete_value = "/api/web/task-active-detail-picture-delete-offline/" + text + "-" + assign_id + "-" + question_id;
                            }


                            String view_value;
                            String html_text;

                            // Videos show the bundled play icon as a PNG data URI instead of a
                            // frame from the video.
                            if(question_input_type.equals("Video")){

                                Bitmap bm = BitmapFactory.decodeResource(activityHome.getResources(), R.drawable.play);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] b = baos.toByteArray();
                                String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);

                                view_value = "/api/web/view-video-offline/" + text + "-" + assign_id + "-" + question_id;
                                html_text = "<li class=\"list-inline-item\"><a href=\"" + view_value + "\"><img class=\"card-img text-center _lazy_loader _survey_image\" src=\"data:image/png;base64," + encodedImage + "\"></a><a href=\"" + delete_value + "\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                            }else{
                                // The queued image is re-encoded as JPEG at quality 40 to keep the
                                // data URI short. decodeFile returns null for unreadable files,
                                // and the resulting NullPointerException on compress is what
                                // reaches the catch.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                String encodedImage;
                                // falls back to the placeholder icon when the saved file can't be decoded
                                try {
                                    Bitmap bm = BitmapFactory.decodeFile(filePath);
                                    bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                                    encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                }catch (Exception ex){
                                    Bitmap bm = BitmapFactory.decodeResource(activityHome.getResources(), R.drawable.photo);
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                }

                                view_value = "/api/web/view-picture-offline/" + text + "-" + assign_id + "-" + question_id;
                                html_text = "<li class=\"list-inline-item\"><a href=\"" + view_value + "\"><img class=\"card-img text-center _lazy_loader _survey_image\" src=\"data:image/png;base64," + encodedImage + "\"></a><a href=\"" + delete_value + "\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                            }


                            // Reached for every previewed type, so the detail view is hidden
                            // before the page is updated.
                            activityHome.question_detail.setVisibility(View.GONE);
                            String id=assign_id+question_id;



                            // Picture goes to detail_update_photo; every other previewed type goes
                            // to detail_update_file_but_photo.
                            if (question_input_type.equals("Drawing") || question_input_type.equals("Invoice") || question_input_type.equals("PhotoScan") || question_input_type.equals("Video")) {
                                activityHome.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_file_but_photo('"+id+"','"+html_text+"') }) ()", null);
                                    }
                                });

                            }else {
                                activityHome.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_photo('"+id+"','"+html_text+"') }) ()", null);
                                    }
                                });

                            }
                            // PhotoScan and Invoice come from a full-screen capture, so the drawer
                            // is unlocked, navigation shown, toolbar and detail hidden, and the
                            // fragment leaves full screen.
                            if (question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice")) {
                                activityHome.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                activityHome.toolbar.setVisibility(View.GONE);
                                activityHome.question_detail.setVisibility(View.GONE);
                                activityHome.navigationView.setVisibility(View.VISIBLE);

                                fragment.makeExitFullScreen();

                            }

                        }
                    }
                } catch (Exception ex) {
                    showMessage("Dosya oluşturulamadı");
                }
            } else {
                // Online branch. Because the name carries the "isonline" field, it never matches a
                // queued offline file for the same ids.
                File file=new File(filePath);
                if (file.exists()) {
                    try {
                        file.delete();
                    }catch (Exception ex){

                    }

                }else{
                    Log.d(TAG,filePath+" dosyası yok");
                }
                // Only video is first moved into root. Once the copy succeeds, the gzip and upload
                // work from the app's copy and the source is deleted.
                if(question_input_type.equals("Video")){
                    try {
                        File sourceFile = new File(selectedImagePath);
                        File destFile = new File(filePath);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        copyFile(sourceFile,destFile);
                        // From here on, selectedImagePath points at the copy inside root, so the
                        // .gz below is written there too.
                        selectedImagePath=destFile.getAbsolutePath();
                        sourceFile.delete();
                    }catch(Exception ex){
                        // a partial copy would be queued and sent later as the answer
                        new File(filePath).delete();
                    }
                }
                // zipleme işlemi yapıyoruz
                Log.d(TAG, selectedImagePath + " zip olacak mı?");

                // compressGzipFile writes <path>.gz beside the input. A false return skips every
                // upload and shows error_7 instead.
                gzip zip=new gzip();
                if(zip.compressGzipFile(selectedImagePath,selectedImagePath+".gz")){
                    try {
                        if (question_input_type.equals("Audio")) {
                            // Audio is the only type posted to the caller's postUrl; the others go
                            // to projectSaveAnswersFiles.
                            activityHome.dataSender.send_audio_data_request(postUrl,question_input_type,answer_text,assign_id,question_id,QUESTION_UID,new File(selectedImagePath+".gz"),"",disable_ui);
                        } else if (question_input_type.equals("Drawing")){

                            activityHome.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, question_input_type,answer_text,assign_id,question_id,QUESTION_UID,new File(selectedImagePath+".gz"),"","",false);


                            // For drawings, the detail view is hidden and full screen is left
                            // right after the request is started.
                            activityHome.question_detail.setVisibility(View.GONE);
                            fragment.makeExitFullScreen();


                        }else if(question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice")){
                            //this method used to send image to server , with PhotoScan type
                            String photoscan_type="";
                            // The variant follows the path: any path containing "_cropped" is sent
                            // as "_cropped", and any other as "_original".
                            if (!selectedImagePath.contains("_cropped")) {
                                photoscan_type="_original";
                            }else{
                                photoscan_type="_cropped";
                            }
                            if(question_input_type.equals("PhotoScan")) {
                                activityHome.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, question_input_type, answer_text, assign_id, question_id, QUESTION_UID, new File(selectedImagePath+".gz"), photoscan_type, "",false);
                            }else{
                                // Invoice uploads pass no variant string, unlike PhotoScan.
                                activityHome.dataSender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, "Invoice", answer_text, assign_id, question_id, QUESTION_UID, new File(selectedImagePath+".gz"), "", "",false);
                            }
                            activityHome.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            activityHome.toolbar.setVisibility(View.GONE);
                            activityHome.question_detail.setVisibility(View.GONE);
                            activityHome.navigationView.setVisibility(View.VISIBLE);

                            fragment.makeExitFullScreen();

                        } else if (question_input_type.equals("Picture")){

                            // Pictures use a new dataSender built for this call rather than the
                            // activity's shared instance.
                            dataSender sender = new dataSender(activityHome);
                            sender.send_photo_data_request(Config.getInstance().projectSaveAnswersFiles, question_input_type,answer_text,assign_id,question_id,QUESTION_UID,new File(selectedImagePath+".gz"),"","",false);
                            activityHome.toolbar.setVisibility(View.GONE);
                            activityHome.question_detail.setVisibility(View.GONE);
                            fragment.makeExitFullScreen();


                        }else if(question_input_type.equals("Video")){
                            // The video request is given the copied file itself rather than the
                            // .gz produced above.
                            activityHome.dataSender.send_video_data_request(Config.getInstance().projectSaveAnswersFiles, "Video",answer_text,assign_id,question_id,QUESTION_UID,new File(selectedImagePath),"");

                        }
                    } catch (IOException e) {
                        // An IOException from any sender shows error_8 and hides the detail view,
                        // but leaves full-screen state as it was.
                        activityHome.showAlertToast(activityHome.getString(R.string.error_8));
                        activityHome.question_detail.setVisibility(View.GONE);
                    }
                }else {
                    activityHome.showAlertToast(activityHome.getString(R.string.error_7));
                    activityHome.question_detail.setVisibility(View.GONE);
                    // The fragment is null-checked only on this path; the other branches call it
                    // directly.
                    if(fragment!=null) {
                        fragment.makeExitFullScreen();
                    }
                }

            }
        }
    }

    /**
     * Copies in 1 KB chunks. try-with-resources closes both streams even when a read or write
     * fails. Opening dst truncates any existing file, and a missing src throws
     * FileNotFoundException.
     */
    public static void copyFile(File src, File dst) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; a full buffer yields 1024 and a
            // last partial chunk a smaller count.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


    /**
     * Called by the page with the open form's assign id. It scans every file in the offline
     * directory and re-sends a pending preview for each queued media file whose second name field
     * matches, so queued captures appear in the form.
     */
    @JavascriptInterface
    public void updateAnswers(String assign_id) throws UnsupportedEncodingException {
        Config config = Config.getInstance();

        //burada assing id bul ondan sonra onun altındaki fotoları tariyoruz
        //sonrasında güncelle


        File folder = new File(config.getDataDir(activityHome,"offline_question_data"));
        if (folder.exists()) {
            File[] listOfFiles = folder.listFiles();

            if(listOfFiles.length>0){

                for (int i = 0; i < listOfFiles.length; i++) {
                    String fileName=listOfFiles[i].getName();

                    // Each name needs at least four hyphen-separated fields, or the indexing below
                    // throws and stops the scan. "Picture-12-34-U-7-99-.jpg" gives Picture, 12,
                    // 34, U.
                    String fileSplit[]=fileName.split("-");

                    String question_input_type=fileSplit[0];
                    String _assign_id = fileSplit[1];
                    String question_id = fileSplit[2];
                    String QUESTION_UID = fileSplit[3];

                    // bulunduğumuz formun activeassing idsi ile bulunan dosyayı karşılaştırıyoruz
                    Log.d("KUZU","AJAX BİTTİ DOĞRU YERDE mi? _assign_id="+assign_id+" -- assign_id="+_assign_id);
                    // Files for other assignments are passed over without change.
                    if(assign_id.equals(_assign_id)){
                        Log.d("KUZU","AJAX BİTTİ DOĞRU YERDE");


                        // Text answers get no preview here.
                        if(!question_input_type.equals("text")) {

                            if (question_input_type.equals("Drawing") || question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice") || question_input_type.equals("Picture") || question_input_type.equals("Video")) {
                                // Same URL encoding as ajaxBeginMultimedia, so the links built
                                // here match those made at capture time.
                                byte[] texts = Base64.encode((listOfFiles[i].getAbsolutePath()).getBytes("UTF-8"), Base64.NO_WRAP);
                                String text = new String(texts, "UTF-8");

                                String delete_value = "";

                                if (question_input_type.equals("Drawing") || question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice") || question_input_type.equals("Video")) {
                                    delete_value = "/api/web/task-active-detail-drawing-delete-offline/" + text + "-" + _assign_id + "-" + question_id;
                                } else if (question_input_type.equals("Picture")) {
                                    delete_value = "/api/web/task-active-detail-picture-delete-offline/" + text + "-" + _assign_id + "-" + question_id;
                                }


                                String view_value;
                                String html_text;

                                if(question_input_type.equals("Video")){
                                    Bitmap bm = BitmapFactory.decodeResource(activityHome.getResources(), R.drawable.play);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] b = baos.toByteArray();
                                    String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);

                                    view_value = "/api/web/view-video-offline/" + text + "-" + _assign_id + "-" + question_id;
                                    html_text = "<li class=\"list-inline-item\"><a href=\"" + view_value + "\"><img class=\"card-img text-center _lazy_loader _survey_image\" src=\"data:image/png;base64," + encodedImage + "\"></a><a href=\"" + delete_value + "\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                                }else{
                                    // Unlike the capture path, previews here are PNG, where the
                                    // quality value has no effect. A null decode falls back to the
                                    // placeholder before compress is called.
                                    Bitmap bm = BitmapFactory.decodeFile(listOfFiles[i].getAbsolutePath());
                                    if (bm == null) {
                                        // falls back to the placeholder icon when the queued file can't be decoded
                                        bm = BitmapFactory.decodeResource(activityHome.getResources(), R.drawable.photo);
                                    }
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] b = baos.toByteArray();
                                    String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);

                                    view_value = "/api/web/view-picture-offline/" + text + "-" + _assign_id + "-" + question_id;
                                    html_text = "<li class=\"list-inline-item\"><a href=\"" + view_value + "\"><img class=\"card-img text-center _lazy_loader _survey_image\" src=\"data:image/png;base64," + encodedImage + "\"></a><a href=\"" + delete_value + "\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                                }


                                // Same id scheme as at capture time. Each posted runnable holds
                                // its own copies of id and html_text, so every file updates its
                                // own field.
                                String id=_assign_id+question_id;

                                Log.d("KUZU","HTML="+html_text);

                                if ( question_input_type.equals("Drawing") || question_input_type.equals("PhotoScan") || question_input_type.equals("Invoice") ||  question_input_type.equals("Video")) {
                                    activityHome.webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_file_but_photo('"+id+"','"+html_text+"') }) ()", null);
                                        }
                                    });

                                }else {
                                    activityHome.webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_photo('"+id+"','"+html_text+"') }) ()", null);
                                        }
                                    });

                                }

                            } else if(question_input_type.equals("Audio")){
                                // Audio preview: view and delete links only, built the same way as
                                // in ajaxBeginMultimedia.
                                byte[] texts = Base64.encode((listOfFiles[i].getAbsolutePath()).getBytes("UTF-8"), Base64.NO_WRAP);
                                String text = new String(texts, "UTF-8");

                                String delete_value="/api/web/task-active-detail-audio-delete-offline/"+text+"-"+_assign_id+"-"+question_id;
                                String view_value="/api/web/view_audio_offline/"+text+"-"+_assign_id+"-"+question_id;
                                String html_text="<li class=\"list-inline-item\"><a class=\"btn btn-block white btn_orange btn-lg\" href=\""+view_value+"\">Gör</a><a href=\""+delete_value+"\" class=\"btn btn-block white btn-danger btn-xs \">Sil</a></li>";

                                // The detail view is hidden for audio entries only; image entries
                                // leave it as is.
                                activityHome.question_detail.setVisibility(View.GONE);

                                String id=_assign_id+question_id;

                                activityHome.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityHome.webView.evaluateJavascript("javascript:(function doSomething() { lkn.detail_update_file_but_photo('"+id+"','"+html_text+"') }) ()", null);
                                    }
                                });


                            }
                        }

                    }
                }

            }

        }
    }
}

/*
 * A full-screen fragment that captures photos for one question, with the built-in camera or
 * optionally the gallery picker, and collects them as thumbnails. The list of saved file paths is
 * held in files_list and capped at allowed_max. Tapping a thumbnail switches the layout to a
 * preview panel, where the photo can be deleted. On leaving, every collected file is handed on.
 * When assign_id is "-1" it goes to the activity's web view as base64; otherwise it is uploaded
 * with its EXIF data.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.image.ExiftData;
import net.obvolin.lib.image.ImageEditor;

public class FieldPicture extends BaseFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; each key must match between the put and the
     * get, or the value reads back as null or 0.
     */
    private static final String ARG_PARAM1 = "assign_id";
    private static final String ARG_PARAM2 = "question_id";
    private static final String ARG_PARAM3 = "QUESTION_UID";
    private static final String ARG_PARAM4 = "file_dir";
    private static final String ARG_PARAM5 = "allowed_max";
    private static final String ARG_PARAM6 = "max_photo_w";
    private static final String ARG_PARAM7 = "max_photo_h";
    private static final String ARG_PARAM8 = "max_photo_mb";
    private static final String ARG_PARAM9 = "can_use_gallery";
    private static final String ARG_PARAM10 = "camera_type";
    View view;
    Button btnBack2,btnDelete;
    ImageButton takePicture;
    ImageButton takePictureGallery;
    LinearLayout takePicture_container,question_data_result,question_data,toolbar,toolbar2;

    ImageView preview_image;


    Context context;


    CameraView camera;
    ActivityHome _activity;
    Settings settings;
    String file_name;
    String file_name_selected;


    int allowed_max;
    int max_photo_w;
    int max_photo_h;
    int max_photo_mb;

    String assign_id;
    String question_id;

    String QUESTION_UID;
    String file_dir;
    String can_use_gallery;
    String camera_type;

    /**
     * Absolute paths of the photos kept so far, in thumbnail order. Its size is checked against
     * allowed_max before every capture or gallery pick, and it is rebuilt on delete.
     */
    ArrayList<String> files_list = new ArrayList<String>();


    /**
     * allowed_max is passed as a String and parsed in onCreate, so it must hold a decimal integer.
     * max_photo_w and max_photo_h of 0 or less skip the gallery size limit.
     */
    public static FieldPicture newInstance(String assign_id, String question_id,String QUESTION_UID,String file_dir,String allowed_max,int max_photo_w,int max_photo_h,int max_photo_mb,String can_use_gallery,String camera_type) {
        FieldPicture fragment = new FieldPicture();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, assign_id);
        args.putString(ARG_PARAM2, question_id);

        args.putString(ARG_PARAM3, QUESTION_UID);

        args.putString(ARG_PARAM4, file_dir);

        args.putString(ARG_PARAM5, allowed_max);

        args.putInt(ARG_PARAM6, max_photo_w);
        args.putInt(ARG_PARAM7, max_photo_h);

        args.putInt(ARG_PARAM8, max_photo_mb);

        args.putString(ARG_PARAM9, can_use_gallery);

        args.putString(ARG_PARAM10, camera_type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            assign_id = getArguments().getString(ARG_PARAM1);
            question_id = getArguments().getString(ARG_PARAM2);
            QUESTION_UID = getArguments().getString(ARG_PARAM3);
            file_dir = getArguments().getString(ARG_PARAM4);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric string, which
            // would stop the fragment from being created.
            allowed_max = Integer.valueOf(getArguments().getString(ARG_PARAM5));
            max_photo_w = getArguments().getInt(ARG_PARAM6);
            max_photo_h = getArguments().getInt(ARG_PARAM7);
            max_photo_mb = getArguments().getInt(ARG_PARAM8);
            can_use_gallery = getArguments().getString(ARG_PARAM9);
            camera_type = getArguments().getString(ARG_PARAM10);

        }
        makeFullScreen();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this._activity = (ActivityHome) getActivity();
        this.settings = Settings.getInstance();
        this.settings.setContext(this._activity);
    }



    /**
     * camera is assigned in onCreateView, which runs before onResume, so it is non-null here. The
     * open, close and destroy calls pair the camera's state with the fragment's own lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        camera.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        camera.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        camera.destroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_field_picture, container, false);
        takePicture_container = view.findViewById(R.id.takePicture_container);
        takePictureGallery = view.findViewById(R.id.takePictureGallery);

        // Any value other than "0" leaves the gallery button visible. A null can_use_gallery would
        // throw here.
        if(can_use_gallery.equals("0")){
            takePictureGallery.setVisibility(View.GONE);
        }

        takePictureGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int files_list_count = files_list.size();
                // The limit is only tested once at least one photo exists, so with allowed_max of
                // 0 or less the first photo is still accepted. For example, with allowed_max 3 and
                // three files, the toast reports COUNT 3 and ACTIVE 3 and nothing starts.
                if(files_list_count > 0) {
                    if (files_list_count >= allowed_max) {
                        _activity.showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}", String.valueOf(allowed_max)).replace("{ACTIVE}", String.valueOf(files_list.size())));
                        return;
                    }
                }

                // The picker is built on the activity and started with request code 1010. Its
                // result is therefore delivered to that activity rather than to this fragment.
                ImagePicker.Builder builder = ImagePicker.Companion.with(_activity);

                if(max_photo_w > 0 && max_photo_h > 0){
                    builder.maxResultSize(max_photo_w, max_photo_h);
                }
                builder.compress(max_photo_mb);

                builder.galleryOnly();

                builder.start(1010);
            }
        });

        final LinearLayout btnBack = view.findViewById(R.id.btnBack);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Photos are handed on before the activity's toolbar and question panel are hidden
                // and full screen is left.
                sendAllPhotos();
                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);
                makeExitFullScreen();
            }
        });


        // The root view must be focusable and hold focus to receive key events. The hardware back
        // key is then routed through the same path as btnBack, so photos are always sent on exit.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    btnBack.performClick();
                    return true;
                }

                return false;
            }
        });
        camera = view.findViewById(R.id.camera);
        camera.setLifecycleOwner(this.getViewLifecycleOwner());
        camera.setPlaySounds(false);
        try {
            // Only the exact value "front" selects the front camera. The catch covers a null
            // camera_type by falling back to the back camera.
            if(camera_type.equals("front")){
                camera.setFacing(Facing.FRONT);
            }else{
                camera.setFacing(Facing.BACK);
            }
        }catch (Exception e){
            camera.setFacing(Facing.BACK);
        }

        camera.addCameraListener(new CameraListener() {
            public void onPictureTaken(PictureResult result) {
                // The picture is decoded within max_photo_w by max_photo_h, then shrunk toward
                // max_photo_mb and written to file_name. That path was set when the shutter was
                // pressed and is kept here, before the shutter is enabled again.
                final String shot_file_name = file_name;
                result.toBitmap(max_photo_w, max_photo_h, new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        File file = new File(shot_file_name);
                        ImageEditor imageEditor = new ImageEditor();
                        bitmap = imageEditor.getResizedBitmapSize(bitmap,file.getAbsolutePath(),max_photo_mb);

                        File finalFile = ImageEditor.bitmapToFile(_activity, bitmap,file);
                        String finalFile_path = finalFile.getAbsolutePath();
                        addImage(finalFile_path);
                    }
                });
                // This re-enables the shutter once the bitmap request is queued, before
                // onBitmapReady has written the file; a new press sets a new file_name, which this
                // shot no longer reads.
                takePicture.setEnabled(true);
            }
            public void onVideoTaken(VideoResult result) {
            }
        });
        camera.setMode(Mode.PICTURE);
        camera.setPictureFormat(PictureFormat.JPEG);


        // takePicture is used inside the camera listener above. That works because the listener
        // only runs after this assignment.
        takePicture = view.findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int files_list_count = files_list.size();

                if(files_list_count > 0) {
                    if (files_list_count >= allowed_max) {
                        _activity.showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}", String.valueOf(allowed_max)).replace("{ACTIVE}", String.valueOf(files_list.size())));
                        return;
                    }
                }
                // The name joins directory, assignment, question and the activity's Unix time. For
                // example, file_dir "/p", assign_id "12", question_id "7" and time T give
                // "/p/12-7-T.jpg". Two shots within the same time unit would share a name.
                file_name = file_dir+"/"+assign_id+"-"+question_id+"-"+_activity.getUnixTime()+".jpg";
                // Disabling the shutter until onPictureTaken keeps file_name from being
                // overwritten by a second press before that shot has kept it.
                takePicture.setEnabled(false);
                camera.takePicture();
            }
        });




        question_data_result = view.findViewById(R.id.question_data_result);
        question_data = view.findViewById(R.id.question_data);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar2 = view.findViewById(R.id.toolbar2);
        preview_image = view.findViewById(R.id.preview_image);
        btnBack2 = view.findViewById(R.id.btnBack2);
        // Leaves the preview panel, clears the selection and drops the preview background so the
        // capture controls show again.
        btnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                file_name_selected = "";
                question_data.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                question_data_result.setVisibility(View.GONE);
                toolbar2.setVisibility(View.GONE);
                preview_image.setBackground(null);
            }
        });

        btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Deletes the previewed file from disk and from the list. Thumbnails capture their
                // path in their click listener, so all of them are torn down and rebuilt.
                File fdelete = new File(file_name_selected);
                if (fdelete.exists()) {
                    fdelete.delete();
                }
                files_list.remove(file_name_selected);

                takePicture_container.removeAllViewsInLayout();
                // This keeps the old list object, while files_list starts empty. Each addImage
                // call below appends its path again, restoring the list in its original order
                // without the deleted entry.
                ArrayList<String> copy_files_list = files_list;


                files_list = new ArrayList<>();
                for(int c = 0;c < copy_files_list.size();c++){
                    addImage(copy_files_list.get(c));
                }

                // Reuses the preview's back handler to close the panel after deletion.
                btnBack2.performClick();

            }
        });
        return view;
    }


    /**
     * Decodes the saved file, shrinks it, and appends a clickable thumbnail plus its path to
     * files_list. Every photo must go through here to count toward allowed_max and to be sent
     * later.
     */
    public void addImage(String finalFile_path){
        Bitmap bitmap = BitmapFactory.decodeFile(finalFile_path);
        bitmap = getResizedBitmap(bitmap,finalFile_path);
        final ImageButton image_button = new ImageButton(_activity);
        image_button.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        );

        // LayoutParams sizes are in pixels, so the thumbnail is 80 px wide regardless of screen
        // density.
        lp.width = 80;
        lp.rightMargin = 15;

        image_button.setLayoutParams(lp);



        final Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
        image_button.setBackground(mDrawable);
        image_button.setPadding(10, 10, 10, 10);
        image_button.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The listener keeps this thumbnail's drawable and path. Tapping it shows the preview
        // panel and marks this file as the one btnDelete removes.
        image_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                question_data.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                question_data_result.setVisibility(View.VISIBLE);
                toolbar2.setVisibility(View.VISIBLE);

                preview_image.setImageDrawable(mDrawable);
                file_name_selected = finalFile_path;
            }
        });
        takePicture_container.addView(image_button);
        files_list.add(finalFile_path);

    }

    /**
     * Scales to the configured width and height, then applies the size-based reduction. Any
     * exception is swallowed, so the result is whatever the last step that succeeded produced,
     * possibly the unchanged input.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap,String fileaddress) {

        try{
            ImageEditor imageEditor = new ImageEditor();
            bitmap = imageEditor.getResizedBitmap(bitmap,max_photo_w,max_photo_h);
            bitmap = imageEditor.getResizedBitmapSize(bitmap,fileaddress,max_photo_mb);

        }catch (Exception e){}
        return bitmap;
    }


    /**
     * Runs each time the fragment is left and sends every file in files_list, in list order.
     */
    private void sendAllPhotos(){
        int files_list_size = files_list.size();
        if(files_list_size > 0){
            for (int i = 0; i < files_list.size(); i++) {
                File f = new File(files_list.get(i));
                String i_path = f.getAbsolutePath();
                // When assign_id is "-1", no upload is made. Each image is re-encoded as PNG at
                // full quality and passed to the page's lkn.after_camera together with the
                // activity's picker action and item.
                if(assign_id.equals("-1")) {
                    Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
                    // Newlines from Base64.DEFAULT are removed so the data fits inside a
                    // single-quoted JavaScript string literal.
                    String base64Image = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT).replace("\n","");
                    _activity.webView.evaluateJavascript(("javascript:(function doSomething() { lkn.after_camera('"+_activity.select_image_picker_action+"','"+_activity.select_image_picker_item+"','" + base64Image + "') }) ()"), null);
                }else {

                    // Otherwise each file's EXIF data, read as JSON, is sent alongside the file.
                    // The upload is tagged "Picture" and carries the assignment, question,
                    // QUESTION_UID and member IDs.
                    ExiftData exiftdata = new ExiftData();
                    String fileExifData = exiftdata.getFileExifAsJson(i_path);


                    AjaxHandler ajaxHandler = new AjaxHandler(_activity);
                    ajaxHandler.ajaxBeginMultimedia(this, Config.getInstance().projectSaveAnswersFiles, "Picture", fileExifData, assign_id, question_id, QUESTION_UID, String.valueOf(_activity.modelUser.getMemberID()), i_path);
                }
            }
        }
    }
}

/*
 * Full-screen photo capture screen hosted by ActivityLogin. Pictures come from the CameraView, or
 * from the gallery picker when it is allowed. Camera shots are resized and saved as JPEG files,
 * and each saved path is shown as a thumbnail button in takePicture_container. files_list holds
 * the saved paths in thumbnail order and drives the count limit, deletion and the final upload.
 * Tapping a thumbnail opens a preview pane and records its path in file_name_selected, which the
 * delete button acts on. Leaving the screen by the back button or the back key encodes every
 * listed file as base64 PNG and passes each one to the activity's web view through a JavaScript
 * call.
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
import net.obvolin.activities.ActivityLogin;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.image.ImageEditor;

public class FieldPictureLogin extends BaseFragment {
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
    Settings settings;


    Context context;
    ActivityLogin _activity;
    LinearLayout takePicture_container;
    ImageButton takePictureGallery;
    String assign_id,question_id;
    String QUESTION_UID,file_dir;
    int allowed_max;
    CameraView camera;
    ImageButton takePicture;
    /**
     * Target path for the next camera shot; it is set just before takePicture, and each picture
     * result keeps it so its asynchronous bitmap callback knows where to write.
     */
    String file_name;
    /**
     * Path of the thumbnail currently shown in the preview pane; it is reset to an empty string
     * when the preview closes.
     */
    String file_name_selected;
    LinearLayout question_data_result;
    LinearLayout question_data;
    LinearLayout toolbar;
    LinearLayout toolbar2;
    ImageView preview_image;
    Button btnBack2;
    Button btnDelete;
    /**
     * Paths of saved photos in the order their thumbnails were added; addImage appends to it, so
     * it stays in step with the children of takePicture_container.
     */
    ArrayList<String> files_list = new ArrayList<String>();
    String can_use_gallery;
    int max_photo_w;
    int max_photo_h;
    int max_photo_mb;
    String camera_type;


    /**
     * Everything except the three size limits travels as a string; allowed_max is parsed back to
     * an int in onCreate.
     */
    public static FieldPictureLogin newInstance(String assign_id,String question_id,String QUESTION_UID,String file_dir,String allowed_max,int max_photo_w,int max_photo_h,int max_photo_mb,String can_use_gallery,String camera_type) {
        FieldPictureLogin fragment = new FieldPictureLogin();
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

    public FieldPictureLogin() {
        // Required empty public constructor
    }

    @Override
    public  void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            assign_id = getArguments().getString(ARG_PARAM1);
            question_id = getArguments().getString(ARG_PARAM2);
            QUESTION_UID = getArguments().getString(ARG_PARAM3);
            file_dir = getArguments().getString(ARG_PARAM4);
            // allowed_max must be a decimal integer string, otherwise Integer.valueOf throws
            // NumberFormatException and creation fails.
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
        // The host must be an ActivityLogin, otherwise the cast throws ClassCastException; later
        // code uses its question_detail, webViewRegister and picker fields.
        _activity = (ActivityLogin) getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);


    }

    @Override
    public   void onResume() {
        super.onResume();

        // camera is assigned in onCreateView, which runs before onResume; open, close and destroy
        // follow the fragment's resume, pause and destroy.
        camera.open();

    }

    @Override
    public   void onPause() {
        super.onPause();

        camera.close();

    }
    @Override
    public   void onDestroy() {
        super.onDestroy();

        camera.destroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_picture, container, false);
        takePicture_container = view.findViewById(R.id.takePicture_container);
        takePictureGallery = view.findViewById(R.id.takePictureGallery);
        // can_use_gallery must be non-null; only the exact string "0" hides the gallery button,
        // and any other value leaves it visible.
        if (can_use_gallery.equals("0")) {
            takePictureGallery.setVisibility(View.GONE);
        }
        takePictureGallery.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int file_count = files_list.size();
                // The limit applies only once at least one photo exists. With allowed_max 3 and
                // three files the toast shows. With allowed_max 0 the first photo is still
                // allowed, but a second is refused because 1 >= 0.
                if (file_count>0&&file_count>=allowed_max) {
                    _activity.showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}",String.valueOf(allowed_max)).replace("{ACTIVE}",String.valueOf(files_list.size())));
                } else {
                    // The picker is built on the activity, so its result returns through the
                    // activity under request code 1010. The size cap is set only when both limits
                    // are positive.
                    ImagePicker.Builder builder  = ImagePicker.Companion.with(_activity);
                    if (max_photo_w>0&&max_photo_h>0) {
                        builder.maxResultSize(max_photo_w,max_photo_h);
                    }
                    builder.compress(max_photo_mb);
                    builder.galleryOnly();
                    builder.start(1010);
                }
            }
        });

        final LinearLayout btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Hides the activity's question panel, then delivers every path still in
                // files_list before leaving full screen.
                _activity.question_detail.setVisibility(View.GONE);
                sendAllPhotos();
                makeExitFullScreen();
            }
        });
        // The root view must be focusable and focused to receive key events; a back key press-down
        // is routed to the on-screen back button's handler and consumed.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    btnBack.performClick();
                    return true;
                }
                return false;
            }
        } );

        camera = view.findViewById(R.id.camera);
        camera.setLifecycleOwner(getViewLifecycleOwner());
        camera.setPlaySounds(false);
        try {
            // A null camera_type makes equals throw, and the catch turns that into the back
            // camera; only the exact value "front" selects the front camera.
            if (camera_type.equals("front")) {
                camera.setFacing(Facing.FRONT);
            } else {
                camera.setFacing(Facing.BACK);
            }
        } catch (Exception e1) {
            camera.setFacing(Facing.BACK);
        }
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // The bitmap is scaled to max_photo_w by max_photo_h, resized against
                // max_photo_mb, written to the path held in file_name when this result arrived
                // and then added as a thumbnail.
                final String shot_file_name = file_name;
                result.toBitmap(max_photo_w,max_photo_h , new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        File fi = new File(shot_file_name);
                        ImageEditor imageEditor = new ImageEditor();

                        //get and resize orintation and max width/height
                        Bitmap resizeBitmap = imageEditor.getResizedBitmapSize(bitmap,fi.getAbsolutePath(),max_photo_mb);

                        //make file from resized bitmap
                        File finalFile = ImageEditor.bitmapToFile(_activity,resizeBitmap,fi);

                        addImage(finalFile.getAbsolutePath());
                    }
                });
                // The shutter is re-enabled as soon as the picture result arrives, before the
                // bitmap callback has saved the file; while disabled, it blocks a second shot that
                // would replace file_name before this result has kept it.
                takePicture.setEnabled(true);

            }
            @Override
            public void onVideoTaken(VideoResult result) {
            }
        });
        camera.setMode(Mode.PICTURE);
        camera.setPictureFormat(PictureFormat.JPEG);

        takePicture = view.findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int file_count = files_list.size();
                if (file_count>0&&file_count>=allowed_max) {
                    _activity.showAlertToast(getString(R.string.detail_qt_start_camera_file_c_1).replace("{COUNT}",String.valueOf(allowed_max)).replace("{ACTIVE}",String.valueOf(files_list.size())));
                } else {
                    // Example: file_dir /data/x, assign_id 12, question_id 7 and unix time 1700
                    // give /data/x/12-7-1700.jpg.
                    file_name = file_dir + "/" + assign_id + "-" + question_id + "-" + _activity.getUnixTime() + ".jpg";
                    takePicture.setEnabled(false);
                    camera.takePicture();
                }
            }
        });

        question_data_result = view.findViewById(R.id.question_data_result);
        question_data = view.findViewById(R.id.question_data);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar2 = view.findViewById(R.id.toolbar2);
        preview_image = view.findViewById(R.id.preview_image);

        btnBack2 = view.findViewById(R.id.btnBack2);
        btnBack2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Closing the preview swaps the panes back, clears file_name_selected and removes
                // the preview background.
                file_name_selected = "";
                question_data.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                question_data_result.setVisibility(View.GONE);
                toolbar2.setVisibility(View.GONE);
                preview_image.setBackground(null);
            }
        });

        btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Removes the selected file from disk if it exists, then drops its path from
                // files_list.
                File fdelete = new File(file_name_selected);
                if (fdelete.exists()) {
                    fdelete.delete();
                }

                files_list.remove(file_name_selected);

                // Thumbnails are rebuilt from scratch. The old list is kept aside and files_list
                // is replaced with an empty one first, because addImage appends each path again;
                // without the swap every remaining path would be listed twice.
                takePicture_container.removeAllViewsInLayout();
                ArrayList<String> files_list_copy = files_list;
                files_list = new ArrayList<String>();
                for(int i = 0; i < files_list_copy.size(); i++)
                    addImage(files_list_copy.get(i));

                // Reuses the preview close handler to return to the camera pane.
                btnBack2.performClick();
            }
        });


        return view;
    }


    /**
     * Decodes the saved file, shrinks it with getResizedBitmap and appends an 80-pixel-wide
     * thumbnail button with a 15-pixel right margin. The click listener captures both the drawable
     * and the path, so preview and delete act on this exact file.
     */
    public void addImage(final String finalFile_path) {
        Bitmap resized_photo = BitmapFactory.decodeFile(finalFile_path);
        resized_photo = getResizedBitmap(resized_photo,finalFile_path);
        ImageButton imageView = new ImageButton(_activity);

        imageView.setAdjustViewBounds(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        params.width = 80;
        params.rightMargin = 15;
        imageView.setLayoutParams(params);

        Drawable mDrawable = new BitmapDrawable(getResources(), resized_photo);
        imageView.setBackground(mDrawable);
        imageView.setPadding(10, 10, 10, 10);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //now add a click listener to the image view
        imageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                question_data.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                question_data_result.setVisibility(View.VISIBLE);
                toolbar2.setVisibility(View.VISIBLE);
                preview_image.setImageDrawable(mDrawable);
                file_name_selected = finalFile_path;
            }
        });

        //add the new image to the container
        takePicture_container.addView(imageView);
        // Appending here keeps files_list in thumbnail order; any rebuild must start from an empty
        // list.
        files_list.add(finalFile_path);
    }

    /**
     * Applies the width and height limit first, then a resize based on file size; any exception
     * returns the decoded image unchanged.
     */
    public Bitmap getResizedBitmap(Bitmap image,String filePath) {
        try {
            ImageEditor imageEditor = new ImageEditor();

            //orintation and max width/height
            Bitmap resizeBitmap = imageEditor.getResizedBitmap(image,max_photo_w,max_photo_h);

            //resize bitmap by file size
            resizeBitmap  = imageEditor.getResizedBitmapSize(resizeBitmap,filePath,max_photo_mb);
            return resizeBitmap;
        } catch (Exception ex) {
            return image;
        }
    }

    /**
     * Each file is decoded, re-encoded as PNG (PNG ignores the quality value 100) and
     * base64-encoded. It is then sent as one lkn.after_camera call per photo, with the activity's
     * current picker action and item as the first two arguments.
     */
    private void sendAllPhotos() {
        if (files_list.size()>0) {
            for (int i = 0; i < files_list.size(); i++) {
                File f = new File(files_list.get(i));
                Bitmap b = BitmapFactory.decodeFile(f.getPath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // Base64.DEFAULT splits its output into lines. Removing the line breaks keeps the
                // value a single-line literal inside the generated JavaScript, and the base64
                // alphabet has no quote character that could end it.
                encodedImage = encodedImage.replace("\n", "");

                _activity.webViewRegister.evaluateJavascript("javascript:(function doSomething() { lkn.after_camera('" + _activity.select_image_picker_action + "','" + _activity.select_image_picker_item + "','" + encodedImage + "') }) ()", null);
            }//for
        }//if
    }
}

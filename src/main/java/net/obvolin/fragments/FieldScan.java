/*
 * Runs a full-screen camera capture step for one question of an assignment: the user takes a
 * picture, crops it, and the crop is saved to a file and uploaded. The arguments from newInstance
 * are read in onCreate and supply the ids, the output directory and the size limits that every
 * later step uses. A shutter click builds file_name and disables the shutter. onPictureTaken turns
 * the result into a bitmap and swaps question_data for cropview, and the OK button crops, saves to
 * file_name, appends the path to files_list and calls sendAllPhotos. While it is shown, the
 * fragment hides the host activity's navigation view and locks its drawer.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.util.ArrayList;

import me.pqpo.smartcropperlib.view.CropImageView;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.image.ImageEditor;

public class FieldScan extends BaseFragment {
    /**
     * Bundle keys for the arguments; newInstance writes them and onCreate reads them, so each
     * value must use the same key in both places.
     */
    private static final String ARG_PARAM1 = "assign_id";
    private static final String ARG_PARAM2 = "question_id";
    private static final String ARG_PARAM3 = "QUESTION_UID";
    private static final String ARG_PARAM4 = "file_dir";
    private static final String ARG_PARAM5 = "max_photo_w";
    private static final String ARG_PARAM6 = "max_photo_h";
    private static final String ARG_PARAM7 = "max_photo_mb";
    private static final String ARG_PARAM8 = "media_type";

    String assign_id;
    String question_id;
    String QUESTION_UID;
    String file_dir;
    String media_type;
    int max_photo_w;
    int max_photo_h;
    int max_photo_mb;

    /**
     * file_name is rebuilt on each shutter press and is the path the OK button writes the cropped
     * image to; file_name_original is built alongside it from the same parts.
     */
    String file_name;
    String file_name_original;
    String file_name_selected;
    /**
     * Absolute paths of saved crops. In this class it only grows, and sendAllPhotos uploads every
     * entry it holds at the time of the call.
     */
    public ArrayList<String> files_list = new ArrayList<>();


    View view;
    Context context;
    ActivityHome _activity;
    CameraView camera;
    ImageButton takePicture;
    ImageButton takeSave;
    Settings settings;
    LinearLayout toolbar;
    LinearLayout takePicture_container;
    LinearLayout crop_data;
    LinearLayout crop_data_button;
    LinearLayout question_data;
    LinearLayout cropview;
    LinearLayout btnBack;
    Button btn_cancel;
    Button btn_ok;
    CropImageView ivCrop;


    /**
     * Packs every value into the argument bundle so it is restored when the framework re-creates
     * the fragment; the three size limits are stored as ints.
     */
    public static FieldScan newInstance(String assign_id, String media_type, String question_id, String QUESTION_UID,String file_dir, int max_photo_w,int max_photo_h, int max_photo_mb) {
        FieldScan fragment = new FieldScan();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, assign_id);
        args.putString(ARG_PARAM2, question_id);
        args.putString(ARG_PARAM3, QUESTION_UID);
        args.putString(ARG_PARAM4, file_dir);
        args.putString(ARG_PARAM8, media_type);
        args.putInt(ARG_PARAM5, max_photo_w);
        args.putInt(ARG_PARAM6, max_photo_h);
        args.putInt(ARG_PARAM7, max_photo_mb);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the strings stay null and the limits stay 0, and those values then
        // reach the file names, toBitmap and the size selectors.
        if (getArguments() != null) {
            assign_id = getArguments().getString(ARG_PARAM1);
            media_type = getArguments().getString(ARG_PARAM8);
            question_id = getArguments().getString(ARG_PARAM2);
            QUESTION_UID = getArguments().getString(ARG_PARAM3);
            file_dir = getArguments().getString(ARG_PARAM4);
            max_photo_w = getArguments().getInt(ARG_PARAM5);
            max_photo_h = getArguments().getInt(ARG_PARAM6);
            max_photo_mb = getArguments().getInt(ARG_PARAM7);
        }

        // In this class, full screen is left only through makeExitFullScreen in the back button
        // handler.
        makeFullScreen();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host to be ActivityHome; any other activity throws
        // ClassCastException here. Hiding navigationView and locking the drawer closed keeps the
        // side menu out of reach during capture.
        _activity = (ActivityHome) getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);
        _activity.navigationView.setVisibility(View.GONE);
        _activity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // camera is assigned in onCreateView, which runs before onResume, so it is set here;
        // onPause closes it and onDestroy releases it.
        camera.open();
        _activity.navigationView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        camera.close();
        // Navigation is shown again whenever the fragment leaves the foreground, and onResume
        // hides it again.
        _activity.navigationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        camera.destroy();
        _activity.navigationView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_scan, container, false);
        takePicture_container = view.findViewById(R.id.takePicture_container);
        question_data = view.findViewById(R.id.question_data);
        cropview = view.findViewById(R.id.cropview);

        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the shown bitmap by switching back to the question panel; no file
                // is written and files_list is unchanged.
                question_data.setVisibility(View.VISIBLE);
                cropview.setVisibility(View.GONE);
            }
        });

        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                question_data.setVisibility(View.VISIBLE);
                cropview.setVisibility(View.GONE);

                // crop() returns the region chosen in ivCrop. file_name must already hold the path
                // built by the most recent shutter press.
                Bitmap cropped = ivCrop.crop();

                File tempfile = new File( file_name );
                ImageEditor imageEditor = new ImageEditor();
                // The path of the File returned by bitmapToFile, not of tempfile, is what gets
                // recorded and uploaded.
                File mainfile = imageEditor.bitmapToFile( _activity, cropped, tempfile );
                files_list.add(mainfile.getAbsolutePath());

                sendAllPhotos();

            }
        });

        ivCrop = view.findViewById(R.id.iv_crop);

        toolbar = view.findViewById(R.id.toolbar);
        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back restores the activity's chrome: it unlocks the drawer, hides the activity
                // toolbar and question_detail, and shows navigation before leaving full screen.
                _activity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);
                _activity.navigationView.setVisibility(View.VISIBLE);

                makeExitFullScreen();

            }
        });

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // receives no back key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Checking ACTION_DOWN runs the back handler once per press rather than on both
                // the down and the up event; returning true consumes the key so the default back
                // handling does not run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    btnBack.performClick();
                    return true;
                }

                return false;
            }
        });

        camera = view.findViewById(R.id.camera);
        camera.setLifecycleOwner(getViewLifecycleOwner());
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {

                // The picture is decoded scaled to fit within max_photo_w by max_photo_h. The
                // bitmap arrives later through the callback, so the crop view is shown only once
                // it is ready.
                result.toBitmap(max_photo_w, max_photo_h, new BitmapCallback() {
                    @Override
                    public void onBitmapReady(@Nullable Bitmap bitmap) {

                        ivCrop.setImageToCrop( bitmap );

                        question_data.setVisibility(View.GONE);
                        cropview.setVisibility(View.VISIBLE);

                    }
                });

                // The shutter is re-enabled as soon as the picture result arrives, before the
                // bitmap callback has run.
                takePicture.setEnabled(true);

            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {

            }
        });

        camera.setMode(Mode.PICTURE);
        camera.setPictureFormat(PictureFormat.JPEG);

        //Limit picture size to the maximum photo dimensions
        SizeSelector width = SizeSelectors.maxWidth(max_photo_w);
        SizeSelector height = SizeSelectors.maxHeight(max_photo_h);
        // and() keeps only sizes that meet both bounds; with limits 1600 and 1200, a 1600x1200
        // size passes while 2048x1536 fails on width.
        SizeSelector dimensions = SizeSelectors.and(width, height);
        SizeSelector ratio = SizeSelectors.and(SizeSelectors.and(dimensions));
        SizeSelector result = SizeSelectors.or(ratio);
        camera.setPictureSize(result);

        takePicture = view.findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both names combine the directory, assign_id, question_id and the activity's unix
                // time, for example dir/12-7-<time>_cropped.jpg. getUnixTime is called once for
                // each name.
                file_name = file_dir + "/" + assign_id + "-" + question_id + "-" + _activity.getUnixTime() + "_cropped.jpg";
                file_name_original = file_dir + "/" + assign_id + "-" + question_id + "-" + _activity.getUnixTime() + "_original.jpg";

                // Disabling the button stops a second capture from being requested until
                // onPictureTaken enables it again.
                takePicture.setEnabled(false);

                camera.takePicture();

            }
        });




        return view;
    }

    /**
     * Scales image to the max_photo_w by max_photo_h limits through ImageEditor, then passes that
     * result, tip and max_photo_h to getResizedBitmapSize and returns what it gives back.
     */
    public Bitmap getResizedBitmap(Bitmap image, String tip) {

        ImageEditor imgEditor = new ImageEditor();
        Bitmap image_new = imgEditor.getResizedBitmap(image, max_photo_w, max_photo_h);

        return imgEditor.getResizedBitmapSize(image_new, tip, max_photo_h);

    }

    public void sendAllPhotos() {

        // An empty list sends nothing. Each entry gets its own AjaxHandler and its own call, so n
        // paths start n separate ajaxBeginMultimedia requests.
        if( files_list.size() > 0 ) {

            for (int x = 0; x <= files_list.size() - 1; x = x + 1) {

                // Entries were stored through getAbsolutePath, so this yields the same path
                // string.
                String image_path = (new File(files_list.get(x)).getAbsolutePath());

                AjaxHandler ajaxHandler = new AjaxHandler(_activity);
                // Each upload carries media_type, an empty string, the three question identifiers
                // and the user's member ID as text, with the file path last.
                ajaxHandler.ajaxBeginMultimedia(
                        this,
                        Config.getInstance().projectSaveAnswersFiles,
                        media_type,
                        "",
                        assign_id,
                        question_id,
                        QUESTION_UID,
                        String.valueOf(_activity.modelUser.getMemberID()),
                        image_path
                );

            }
        }
    }
}

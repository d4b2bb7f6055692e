/*
 * Shows a drawing pad on which the user sketches an answer, then saves it as a PNG and uploads it.
 * newInstance stores the assignment id, question id and question UID in the arguments, and
 * onCreate reads them. onCreateView sets up the pad with a red pen on white. The save button
 * writes the image to a timestamped file in the multimedia drawings folder and checks that the
 * file exists. It then reads the file's metadata as JSON and sends file and metadata through the
 * multimedia upload, tagged as Drawing.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mukesh.DrawingView;

import java.io.File;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.PermissionCheck;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.image.ExiftData;

public class FieldDrawing extends BaseFragment {
    /**
     * Bundle keys shared by newInstance and onCreate for the three ids that the upload sends.
     */
    private static final String ARG_PARAM1 = "assign_id";
    private static final String ARG_PARAM2 = "question_id";
    private static final String ARG_PARAM3 = "QUESTION_UID";

    String assign_id;
    String question_id;
    String QUESTION_UID;

    View view;
    Context context;
    Settings settings;

    ActivityHome _activity;

    DrawingView drawingView;
    Button question_save;
    ImageView imgDrawing;

    public FieldDrawing() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Assignment id.
     * @param param2 Question id.
     * @param param3 Question UID.
     * @return A new instance of fragment FieldDrawing.
     */
    public static FieldDrawing newInstance(String param1, String param2, String param3) {
        FieldDrawing fragment = new FieldDrawing();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids stay null and are passed as null to the upload.
        if (getArguments() != null) {
            assign_id = getArguments().getString(ARG_PARAM1);
            question_id = getArguments().getString(ARG_PARAM2);
            QUESTION_UID = getArguments().getString(ARG_PARAM3);
        }
        makeFullScreen();
    }

    @Override
    public void onAttach(Context context_a) {
        super.onAttach(context_a);
        context = context_a;

        // Casts the host activity because back and save use its toolbar, question_detail and
        // modelUser, so only ActivityHome can host this fragment.
        _activity = (ActivityHome)getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Leaves full screen on destroy as well, so the screen mode is restored even when back was
        // never pressed.
        makeExitFullScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_field_drawing, container, false);

        final LinearLayout btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only hides the panel and ends full screen. It does not save, so an unsaved
                // drawing is dropped.
                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);

                makeExitFullScreen();
            }
        });

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Only ACTION_DOWN of the back key acts, so one press triggers back once and true consumes
        // it.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        btnBack.performClick();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

        imgDrawing = view.findViewById(R.id.imgDrawing);

        drawingView = view.findViewById(R.id.scratch_pad);
        // Pen and eraser are initialised before their sizes and colour are set, and the background
        // is set to white.
        drawingView.initializePen();
        drawingView.initializeEraser();
        drawingView.setBackgroundColor(Color.WHITE);
        drawingView.setEraserSize(4);
        drawingView.setPenSize(5);
        drawingView.setPenColor(Color.RED);

        question_save = view.findViewById(R.id.question_save);
        question_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked before any folder is created. Without it a message
                // is shown and nothing is written.
                if(!PermissionCheck.readAndWriteExternalStorage(_activity)) {
                    Toast.makeText(_activity, getString(R.string.detail_qt_start_video_s), Toast.LENGTH_LONG).show();
                    return;
                }

                // Drawings go into a drawings folder under the app's multimedia data folder, which
                // mkdirs creates on first use.
                String folder = Config.getInstance().getDataDir(_activity, "multimedia") + "/drawings/";

                File localFile = new File(folder);
                if (!localFile.exists()) {
                    localFile.mkdirs();
                }

                // The base name is the current time in whole seconds, so two saves within the same
                // second reuse one name.
                String uid = String.valueOf(System.currentTimeMillis() / 1000);

                // Saves as PNG with quality 100. PNG is lossless and ignores the quality value. A
                // false result stops the save with an error message.
                boolean image_saved = drawingView.saveImage(folder, uid, Bitmap.CompressFormat.PNG, 100);

                if (!image_saved) {
                    Toast.makeText(context, getString(R.string.detail_qt_start_drawing_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // The path is rebuilt from folder, uid and .png. If no file is found there, a
                // message is shown and nothing is uploaded.
                String file_path = folder + uid + ".png";
                File file = new File(file_path);
                if (!file.exists()) {
                    Toast.makeText(context, getString(R.string.detail_qt_start_camera_file), Toast.LENGTH_LONG).show();
                    return;
                }

                ExiftData exiftData = new ExiftData();
                String json = exiftData.getFileExifAsJson(file_path);

                // Sends the file and its metadata JSON with the three ids and the signed-in user's
                // member id.
                AjaxHandler ajax = new AjaxHandler(_activity);
                ajax.ajaxBeginMultimedia(FieldDrawing.this, Config.getInstance().projectSaveAnswersFiles, "Drawing", json, assign_id, question_id, QUESTION_UID, String.valueOf(_activity.modelUser.getMemberID()), file_path);
            }
        });

        return view;
    }


}

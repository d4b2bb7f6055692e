/*
 * QR answer screen hosted by ActivityHome. btnStartCamera checks camera permission, shows the
 * scanner overlay and installs a decode callback. A decoded code is stored in answer_text, shown
 * in qr_result and saved at once by clicking question_save. Saving sends the cleaned text with the
 * assignment, question and member ids through AjaxHandler. The scanner preview follows the
 * fragment lifecycle: it starts in onResume and is released in onPause.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.PermissionCheck;
import net.obvolin.helpers.Settings;

public class FieldQr extends BaseFragment {
    private static final String ARG_PARAM1 = "assign_id";
    private static final String ARG_PARAM2 = "question_id";
    private static final String ARG_PARAM3 = "QUESTION_UID";


    View view;
    Settings settings;

    Context context;
    ActivityHome _activity;
    public LinearLayout btnBack;
    private CodeScanner mCodeScanner;
    CodeScannerView scannerView;
    Button btnStartCamera;
    TextView qr_result;
    FrameLayout qrContainer;
    Button question_save;
    String assign_id,question_id,QUESTION_UID;
    /**
     * Starts empty, so saving before any scan shows the save error instead of sending.
     */
    String answer_text = "";

    public static FieldQr newInstance(String assign_id,String question_id,String QUESTION_UID) {
        FieldQr fragment = new FieldQr();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, assign_id);
        args.putString(ARG_PARAM2, question_id);
        args.putString(ARG_PARAM3, QUESTION_UID);
        fragment.setArguments(args);
        return fragment;
    }

    public FieldQr() {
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
        }

        makeFullScreen();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;
        // The host must be an ActivityHome, whose toolbar, question_detail and modelUser this
        // screen uses.
        _activity = (ActivityHome) getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);


    }

    @Override
    public   void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_qr, container, false);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);
                makeExitFullScreen();
            }
        });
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

        qrContainer = view.findViewById(R.id.qrContainer);
        scannerView = view.findViewById(R.id.scanner_view);
        // The scanner is created with the view, before the first onResume, which then starts its
        // preview.
        mCodeScanner = new CodeScanner(_activity, scannerView);
        qr_result = view.findViewById(R.id.qr_result);


        final Button btnBack2 = view.findViewById(R.id.btnBack2);
        btnBack2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Only hides the overlay; the decode callback that is already installed stays in
                // place.
                qrContainer.setVisibility(View.GONE);
            }
        });

        btnStartCamera = view.findViewById(R.id.btnStartCamera);
        btnStartCamera.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Without camera permission, nothing is shown and no callback is installed.
                boolean has_permission = PermissionCheck.cameraPermission(context);
                if (!has_permission) {
                    Toast.makeText(context, getString(R.string.detail_qt_start_qr_c)+1, Toast.LENGTH_LONG).show();
                    return;
                }


                qrContainer.setVisibility(View.VISIBLE);
                // Each tap of btnStartCamera replaces both the decode callback and the scanner
                // view's click listener.
                mCodeScanner.setDecodeCallback(new DecodeCallback() {
                    @Override
                    public void onDecoded(final Result result) {
                        // The decode callback may run off the main thread, so the view updates and
                        // the save are posted to the UI thread.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                answer_text = result.getText();
                                qr_result.setVisibility(View.VISIBLE);
                                qr_result.setText(answer_text);
                                qrContainer.setVisibility(View.GONE);
                                // question_save is assigned later in onCreateView, but a decode
                                // can only happen after a click has installed this callback, so it
                                // is set by then.
                                question_save.performClick();
                            }
                        });
                    }
                });
                // Tapping the scanner view restarts the preview, which lets the user scan again
                // after a decode.
                scannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCodeScanner.startPreview();
                    }
                });
            }
        });

        question_save = view.findViewById(R.id.question_save);
        question_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // An empty answer, which is the initial state, stops the save with a toast.
                if (answer_text.equals("")) {
                    Toast.makeText(context, getString(R.string.detail_qt_save_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // Single quotes become double quotes and line breaks become spaces before sending,
                // so a'b followed by a newline and c is sent as a"b c.
                answer_text = answer_text.replace("'", "\"");
                answer_text = answer_text.replace("\n", " ");

                AjaxHandler ajaxHandler = new AjaxHandler(_activity);
                // The member id comes from the activity's user model and is sent as a decimal
                // string, along with FieldQr.this and the fixed type "qr".
                ajaxHandler.ajaxBeginQr(FieldQr.this,"qr",answer_text,assign_id,question_id,QUESTION_UID,String.valueOf(_activity.modelUser.getMemberID()));

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCodeScanner != null) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    public void onPause() {
        // Scanner resources are released before super.onPause; the null check covers a pause when
        // no view was ever created.
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }


}

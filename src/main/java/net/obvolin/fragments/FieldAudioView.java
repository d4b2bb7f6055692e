/*
 * Plays a single audio file, given by its path, full screen with a replay button and a back
 * button. newInstance stores the path in the arguments and onCreate reads it. onCreateView starts
 * playback at once by clicking the replay button itself. Back, from either the on-screen button or
 * the hardware key, stops playback, hides the activity's toolbar and question panel and leaves
 * full screen.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Settings;

public class FieldAudioView extends BaseFragment {
    /**
     * Bundle key shared by newInstance and onCreate for the path of the file to play.
     */
    private static final String ARG_PARAM1 = "file_path";

    String file_path;

    View view;
    Context context;
    Settings settings;

    ActivityHome _activity;

    /**
     * recorder is only ever assigned null here, so onDestroy in practice releases just the player.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    LinearLayout question_data_result;
    Button btnListenAgain;
    boolean is_result = false;

    public FieldAudioView() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Path of the audio file to play.
     * @return A new instance of fragment FieldAudioView.
     */
    public static FieldAudioView newInstance(String param1) {
        FieldAudioView fragment = new FieldAudioView();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments file_path stays null, and startPlaying then fails when it opens
            // the file.
            file_path = getArguments().getString(ARG_PARAM1);
        }
        makeFullScreen();
    }

    @Override
    public void onAttach(Context context_a) {
        super.onAttach(context_a);
        context = context_a;
        // Casts the host activity because back hides its toolbar and question_detail, so only
        // ActivityHome can host this fragment.
        _activity = (ActivityHome)getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_field_sound_view, container, false);

        final LinearLayout btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the panel is hidden, so audio does not continue after
                // leaving.
                stopPlaying();

                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);

                makeExitFullScreen();
            }
        });

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Only ACTION_DOWN of the back key acts, so one press triggers back once and true consumes
        // it. Other keys pass through.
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

        question_data_result = view.findViewById(R.id.question_data_result);

        btnListenAgain = view.findViewById(R.id.btnListenAgain);
        // Releases any previous player before starting a fresh one, so each press replays from the
        // beginning.
        btnListenAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                startPlaying();
            }
        });

        // Runs the replay handler once, so playback begins as soon as the view is built. Its
        // stopPlaying finds no player yet and does nothing.
        btnListenAgain.performClick();

        return view;
    }

    /**
     * Creates a new MediaPlayer on file_path and starts it after a blocking prepare. The player
     * duplicates the file descriptor, so the stream is closed once it is set. An IOException, such
     * as a missing file, is only logged.
     */
    private void startPlaying() {
        player = new MediaPlayer();
        try {
            final File file = new File(file_path);
            FileInputStream inputStream = new FileInputStream(file);
            player.setDataSource(inputStream.getFD());
            inputStream.close();
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("LOG_TAG", "prepare() failed="+ e.getMessage());
        }
    }

    /**
     * Releases and clears the player. A null player raises an exception that is swallowed, which
     * makes this callable when nothing is playing.
     */
    private void stopPlaying() {
        try {
            player.release();
            player = null;
        } catch (Exception e) {
        }
    }


}

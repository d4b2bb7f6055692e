/*
 * Records a spoken answer to a question from the microphone, lets the user replay it, and then
 * uploads it with its metadata. newInstance builds the fragment from an assignment id, a question
 * id and a question UID, and onCreate reads them back. The start icon creates a recorder that
 * writes to a timestamped file in the multimedia audios folder and starts a seconds counter. The
 * stop icon ends the recording, plays the take and swaps to a result panel with use, record-again
 * and listen buttons. The fileName field holds the path of the current take, and every recording,
 * playback, delete and upload step reads it.
 */
package net.obvolin.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.AjaxHandler;
import net.obvolin.helpers.Config;
import net.obvolin.helpers.PermissionCheck;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.image.ExiftData;

public class FieldAudio extends BaseFragment {
    /**
     * Bundle keys that newInstance uses to store the three ids and onCreate uses to read them
     * back, so both sides must use the same keys.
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

    /**
     * Path of the current take, or empty when there is none. Each instance of this fragment starts
     * without a take. Delete and upload check only whether it is empty.
     */
    private String fileName = "";
    /**
     * Both are null whenever idle. startRecording and startPlaying always create new objects, and
     * the stop methods and onDestroy release and clear them.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    LinearLayout question_data;
    ImageView audio_start;
    ImageView audio_stop;
    TextView audio_text;
    LinearLayout question_data_result;
    Button btnUseAsAnswer;
    Button btnRecordAgain;
    Button btnListenAgain;
    /**
     * Counts seconds on screen while recording. It is cancelled and cleared before each new start,
     * on stop, on leaving with a take and at destroy, so only one timer updates the label.
     */
    CountDownTimer timer;
    /**
     * Timer length in milliseconds. The label shows elapsed seconds, found by subtracting the time
     * still remaining from total_time.
     */
    int total_time = 30000000;
    /**
     * Read by the back key to choose between recording again and leaving.
     */
    boolean is_result = false;

    public FieldAudio() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Assignment id.
     * @param param2 Question id.
     * @param param3 Question UID.
     * @return A new instance of fragment FieldAudio.
     */
    public static FieldAudio newInstance(String param1, String param2, String param3) {
        // The ids go into a Bundle rather than the constructor so that they survive the system
        // recreating the fragment.
        FieldAudio fragment = new FieldAudio();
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
        // Without arguments the three ids stay null and are passed as null to the upload.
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
        // Casts the host activity, since toolbar, question_detail and modelUser are reached
        // through it. Any other host would throw ClassCastException here.
        _activity = (ActivityHome)getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);
    }

    /**
     * Cancels the counter and releases any recorder or player still held, so the audio resources
     * are freed when the fragment goes away. The file named by fileName is kept.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        cancelTimer();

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
        view = inflater.inflate(R.layout.fragment_field_sound, container, false);

        LinearLayout btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.toolbar.setVisibility(View.GONE);

                // When a take exists, leaving means submitting it. A take still recording is
                // finished first, so the whole file is sent. Its metadata is read as JSON
                // and sent with the file through the multimedia upload, tagged as Audio and
                // carrying the signed-in user's member id. Without a take, the question panel is
                // hidden and full screen ends.
                if (!fileName.equals("")) {
                    cancelTimer();
                    stopRecording();

                    ExiftData exiftData = new ExiftData();
                    String json = exiftData.getFileExifAsJson(fileName);

                    AjaxHandler ajax = new AjaxHandler(_activity);
                    ajax.ajaxBeginMultimedia(FieldAudio.this, Config.getInstance().projectSaveAnswersFiles, "Audio", json, assign_id, question_id, QUESTION_UID, String.valueOf(_activity.modelUser.getMemberID()), fileName);
                }
                else {
                    _activity.question_detail.setVisibility(View.GONE);

                    makeExitFullScreen();
                }
            }
        });

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Handles the hardware back key on the root view, which is made focusable above so it
        // receives key events. Only ACTION_DOWN acts, so a press is handled once and not again on
        // release. Returning true consumes the key.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // In the result state, back discards the take and returns to recording.
                        // Otherwise it acts like the back button, which uploads any existing take.
                        if (is_result) {
                            btnRecordAgain.performClick();
                        }
                        else {
                            btnBack.performClick();
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

        question_data_result = view.findViewById(R.id.question_data_result);
        question_data = view.findViewById(R.id.question_data);

        btnUseAsAnswer = view.findViewById(R.id.btnUseAsAnswer);
        btnUseAsAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first. The back handler then uploads the take, because
                // fileName is still set.
                stopPlaying();

                btnBack.performClick();
            }
        });

        btnRecordAgain = view.findViewById(R.id.btnRecordAgain);
        btnRecordAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to the recording panel. It stops playback, deletes the current file if
                // there is one and clears fileName, so the next start makes a new name. Errors
                // while deleting are ignored and the name is cleared anyway.
                stopPlaying();

                if (!fileName.equals("")) {
                    try {
                        File file = new File(fileName);

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    catch (Exception ex) {

                    }

                    fileName = "";
                }

                audio_text.setText("");
                audio_text.setVisibility(View.GONE);

                // Start is re-enabled and stop disabled, and the dimmed alpha marks the
                // unavailable icon.
                audio_start.setEnabled(true);
                audio_stop.setEnabled(false);

                audio_start.setAlpha(Float.valueOf("1"));
                audio_stop.setAlpha(Float.valueOf("0.6"));

                question_data.setVisibility(View.VISIBLE);
                question_data_result.setVisibility(View.GONE);

                is_result = false;
            }
        });

        btnListenAgain = view.findViewById(R.id.btnListenAgain);
        btnListenAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first releases the previous player, so each replay begins from the
                // start on a fresh MediaPlayer.
                stopPlaying();
                startPlaying();
            }
        });

        audio_text = view.findViewById(R.id.audio_text);

        audio_stop = view.findViewById(R.id.audio_stop);
        audio_stop.setEnabled(false);
        audio_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here: cancel the counter, finish the recording so the file is
                // complete, then play it back at once and show the result panel.
                cancelTimer();

                stopRecording();
                startPlaying();

                audio_text.setText("");
                audio_text.setVisibility(View.GONE);
                question_data.setVisibility(View.GONE);
                question_data_result.setVisibility(View.VISIBLE);

                is_result = true;
            }
        });

        audio_start = view.findViewById(R.id.audio_start);
        audio_start.setOnClickListener(new View.OnClickListener() {

            // Stays true: every click of start begins a new take, and audio_stop ends it.
            boolean mStartRecording = true;

            @Override
            public void onClick(View v) {

                // Both permission checks must pass before any folder or file is touched. Otherwise
                // a message is shown and nothing else happens.
                if (!PermissionCheck.audioPermission(context)) {
                    Toast.makeText(_activity, getString(R.string.detail_qt_start_video_a), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!PermissionCheck.readAndWriteExternalStorage(_activity)) {
                    Toast.makeText(_activity, getString(R.string.detail_qt_start_video_s), Toast.LENGTH_LONG).show();
                    return;
                }

                // Takes are kept in an audios folder under the app's multimedia data folder, which
                // mkdirs creates on first use.
                String folder = Config.getInstance().getDataDir(_activity, "multimedia") + "/audios/";

                File localFile = new File(folder);
                if (!localFile.exists()) {
                    localFile.mkdirs();
                }

                if (mStartRecording)
                {
                    // A new take replaces the old one, so the old file is deleted and fileName
                    // cleared, which forces a fresh name below.
                    if (!fileName.equals("")) {
                        try {
                            File file = new File(fileName);

                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        catch (Exception ex) {

                        }

                        fileName = "";
                    }

                    audio_start.setAlpha(Float.valueOf("0.6"));
                    audio_stop.setAlpha(Float.valueOf("1"));
                }

                audio_start.setEnabled(false);
                audio_stop.setEnabled(true);
                audio_start.setAlpha(Float.valueOf("0.6"));
                audio_stop.setAlpha(Float.valueOf("1"));

                // Names the take from the current time in whole seconds, so a seconds value of
                // 1234 gives 1234.wav. Two starts within the same second get the same name.
                if (fileName.equals(""))
                {
                    String uid = String.valueOf(System.currentTimeMillis() / 1000);
                    final String fileUID = uid + ".wav";

                    fileName = folder + fileUID;
                }

                cancelTimer();

                // Ticks every 1000 ms and writes elapsed whole seconds into the label's {COUNT}
                // slot. For example, with 29995000 ms remaining it shows (30000000 - 29995000) /
                // 1000 = 5. onFinish does nothing.
                timer = new CountDownTimer(total_time, 1000) {

                    public void onTick(long millisUntilFinished) {
                        audio_text.setText(_activity.getString(R.string.detail_qt_start_text).replace("{COUNT}", String.valueOf((total_time - (int)millisUntilFinished) / 1000)));
                    }

                    public void onFinish() {
                    }
                }.start();

                onRecord(mStartRecording);

                audio_text.setVisibility(View.VISIBLE);

                // Tapping the counter label opens an actions dialog for the current take. A new
                // listener is set on each start, so mStartPlaying begins at true each time.
                audio_text.setOnClickListener(new View.OnClickListener() {

                    boolean mStartPlaying = true;

                    @Override
                    public void onClick(View view) {
                        final String action_delete = getString(R.string.detail_qt_start_voice_delete);
                        final String action_play = getString(R.string.detail_qt_start_voice_play);
                        final String action_exif = getString(R.string.detail_qt_start_voice_exif);
                        final String action_cancel = getString(R.string.detail_qt_start_camera_actions_cancel);
                        // The chosen row is matched by comparing its label with each action string
                        // in turn, so the first matching label wins.
                        final CharSequence[] items = {action_delete, action_play, action_exif, action_cancel};
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_activity);
                        alertBuilder.setTitle(getString(R.string.detail_qt_start_voice_actions));
                        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Delete removes the file and hides the label. fileName is cleared
                                // whether or not the delete succeeded.
                                if (items[item].equals(action_delete)) {
                                    try {
                                        File file = new File(fileName);

                                        if (file.exists()) {
                                            file.delete();
                                        }

                                        Toast.makeText(context, getString(R.string.detail_qt_start_voice_delete_s), Toast.LENGTH_LONG).show();
                                        audio_text.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        Toast.makeText(context, getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage()), Toast.LENGTH_LONG).show();
                                    }

                                    fileName = "";

                                } else if (items[item].equals(action_play)) {
                                    // Play alternates between starting and stopping playback on
                                    // successive picks.
                                    onPlay(mStartPlaying);

                                    mStartPlaying = !mStartPlaying;


                                } else if (items[item].equals(action_exif)) {
                                    // Exif closes the list and shows the file's metadata one entry
                                    // per line. Its OK button shows the actions dialog again from
                                    // the saved builder.
                                    dialog.dismiss();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                                    builder.setMessage(TextUtils.join("\n", getFileExifAsString(fileName)));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton( _activity.getString(R.string.g_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Reopen the actions dialog
                                            alertBuilder.show();
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();

                                } else if (items[item].equals(action_cancel)) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        alertBuilder.show();
                    }


                });

            }
        });

        return view;
    }

    /**
     * Maps the toggle flag onto startPlaying or stopPlaying.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Always creates a new MediaPlayer and plays fileName through a file descriptor, which the
     * player duplicates, so the stream is closed once it is set. prepare blocks, so start runs
     * before this returns. An IOException, such as a missing file, is only logged, and the player
     * stays in the field until stopPlaying releases it.
     */
    private void startPlaying() {
        player = new MediaPlayer();
        try {
            final File file = new File(fileName);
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
     * Releases and clears the player. If none was created, player is null and the resulting
     * exception is swallowed, so this can be called in any state.
     */
    private void stopPlaying() {
        try {
            player.release();
            player = null;
        } catch (Exception e) {
        }
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }

    }

    /**
     * Sets up a microphone recorder that writes 3GPP with the AMR narrowband encoder to fileName.
     * Source and format are set before the output file and encoder, then prepare and start run,
     * which is the order MediaRecorder expects. When prepare fails, the error is logged and the
     * recorder is not started.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(fileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("LOG_TAG", "prepare() failed");
            return;
        }

        recorder.start();
    }

    /**
     * Stops and releases the recorder. Any exception, including one from a null recorder or from a
     * stop right after start, is swallowed; a held recorder is still released and cleared.
     */
    private void stopRecording() {
        try {
            recorder.stop();
        }
        catch (Exception ex) {

        }
        finally {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Cancels and clears the seconds counter, if one runs.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

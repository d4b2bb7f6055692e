/*
 * Full-screen viewer hosted by ActivityHome for a single picture_url, whose marker text chooses
 * how it is shown: a local image file, a local video file, or otherwise an image loaded through
 * PicassoTask. The back button and the back key both stop any playing video, hide the activity's
 * toolbar and question panel, and leave full screen.
 */
package net.obvolin.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;

import net.obvolin.BaseFragment;
import net.obvolin.R;
import net.obvolin.activities.ActivityHome;
import net.obvolin.helpers.Settings;
import net.obvolin.lib.picasso.PicassoTask;

public class FieldPictureView extends BaseFragment {
    private static final String ARG_PARAM1 = "picture_url";

    View view;
    Settings settings;


    Context context;
    ActivityHome _activity;
    String picture_url;
    ImageView preview_image;
    VideoView videoView;


    public static FieldPictureView newInstance(String picture_url) {
        FieldPictureView fragment = new FieldPictureView();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, picture_url);
        fragment.setArguments(args);
        return fragment;
    }

    public FieldPictureView() {
        // Required empty public constructor
    }

    @Override
    public  void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // picture_url must be non-null by the time onCreateView runs, because contains is
            // called on it there.
            picture_url = getArguments().getString(ARG_PARAM1);
        }


        makeFullScreen();
    }
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;
        // The host must be an ActivityHome, whose toolbar and question_detail the back handler
        // hides.
        _activity = (ActivityHome) getActivity();
        settings = Settings.getInstance();
        settings.setContext(_activity);


    }

    @Override
    public   void onResume() {
        super.onResume();
    }

    @Override
    public   void onPause() {
        super.onPause();
    }

    @Override
    public   void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_picture_view, container, false);


        final LinearLayout btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Any error from the video view is ignored, so closing always goes on to hide the
                // panels and leave full screen.
                try {
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }
                } catch (Exception e) {}
                _activity.toolbar.setVisibility(View.GONE);
                _activity.question_detail.setVisibility(View.GONE);
                makeExitFullScreen();
            }
        });
        // Focus is needed for the key listener; a back key press-down is forwarded to btnBack and
        // consumed.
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

        preview_image = view.findViewById(R.id.preview_image);
        videoView = view.findViewById(R.id.videoView);

        // contains, not a prefix test, picks the branch, and replace removes every occurrence of
        // the marker; for example "filepath-/a.jpg" becomes "/a.jpg", which is decoded straight
        // from disk.
        if (picture_url.contains("filepath-")) {
            videoView.setVisibility(View.GONE);
            preview_image.setVisibility(View.VISIBLE);
            picture_url = picture_url.replace("filepath-", "");
            Bitmap b = BitmapFactory.decodeFile(picture_url);
            preview_image.setImageBitmap(b);
        } else if (picture_url.contains("videopath-")) {
            preview_image.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            picture_url = picture_url.replace("videopath-", "");
            // The video plays from a file Uri and starts at once; only the back handler stops it.
            Uri video = Uri.fromFile(new File(picture_url));
            videoView.setVideoURI(video);
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            preview_image.setVisibility(View.VISIBLE);

            // A value without either marker is passed unchanged to PicassoTask, which is set up on
            // the activity before it loads into preview_image.
            PicassoTask picassoTask = PicassoTask.getInstance();
            picassoTask.picassoBuilder(_activity);
            Log.d("kuzu",picture_url);
            picassoTask.loadImageWithPicasso(preview_image,picture_url);
        }
        return view;
    }
}

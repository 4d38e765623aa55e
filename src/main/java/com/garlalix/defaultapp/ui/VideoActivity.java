/*
 * Reads the target from the intent. If the target carries a "link" query parameter, that value is
 * played instead. The progress bar stays until the media is prepared, and playback is requested
 * right away. When the video completes the activity finishes, and finish reports the viewing time
 * measured from onCreate to the analytics instance when one exists.
 */
package com.garlalix.defaultapp.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;

/**
 * Stand-alone video player. Plays the "video_url" extra (a video file URL, or an
 * appsurl/videoviewer link carrying the file URL in its "link" parameter) and closes when the
 * video ends.
 */
public class VideoActivity extends BaseActivity {

    private static final String TAG = VideoActivity.class.getSimpleName();
    public static final String VIDEO_URL = "video_url";

    private String mVideoUrl;
    private Date mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);
        Utility.setActivity(VideoActivity.class);

        mVideoUrl = getIntent().getStringExtra(VIDEO_URL);
        // A videoviewer link names the file in its "link" parameter.
        String link = Uri.parse(mVideoUrl).getQueryParameter("link");
        // A plain file url has no "link" parameter, so the extra is played unchanged. A viewer
        // link with link=X plays X.
        if (link != null) {
            mVideoUrl = link;
        }
        Log.d(TAG, "video url: " + mVideoUrl);
        // The clock starts before loading, so the reported time includes buffering as well as
        // playback.
        mStartTime = new Date();

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.video_progressbar);
        VideoView videoView = (VideoView) findViewById(R.id.surface_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion goes through finish, so the view is reported when the video ends as
                // well as when the user leaves.
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse(mVideoUrl));
        // VideoView holds a start call made before preparation and begins playing once the media
        // is ready.
        videoView.start();
    }

    @Override
    public void finish() {
        // The report covers the time from mStartTime in onCreate until this call.
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportVideoView(mStartTime, mVideoUrl);
        }
        super.finish();
    }
}

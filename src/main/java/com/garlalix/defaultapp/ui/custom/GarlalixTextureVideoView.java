/*
 * Plays a MediaPlayer video on this TextureView and fits it to the view with a transform matrix.
 * Three things must all happen, in any order, before playback starts: play() is called,
 * asynchronous preparation ends, and the surface becomes available. Whichever comes last starts
 * the player through startIfReady. The surface may appear before or after setDataSource, and each
 * path hands it to the player. Video size changes, surface resizes and configuration changes all
 * refit the matrix. Destroying the surface releases the player.
 */
package com.garlalix.defaultapp.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.garlalix.defaultapp.util.Log;

import java.io.IOException;

/**
 * Plays a video on a TextureView, scaled by its ScaleType. Playback starts once play() was called,
 * the video is prepared and the surface is available. The listener hears when the video is
 * prepared and when it ends, on the UI thread.
 */
public class GarlalixTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "GarlalixTextureVideoView";

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    public enum ScaleType {
        CENTER_CROP
    }

    private MediaPlayer mMediaPlayer;
    private ScaleType mScaleType = ScaleType.CENTER_CROP;
    private Activity mActivity;
    private MediaPlayerListener mListener;
    private Surface mSurface;
    private float mVideoWidth;
    private float mVideoHeight;
    /**
     * This is true only after MediaPlayer.setDataSource succeeded. Until then play() returns
     * without effect.
     */
    private boolean mIsDataSourceSet;
    private boolean mIsViewAvailable;
    /**
     * Destroying the surface resets this to false. A later play() then does nothing until
     * setDataSource prepares a new player.
     */
    private boolean mIsVideoPrepared;
    private boolean mIsPlayCalled;

    public GarlalixTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setDataSource(Context context, Uri uri) {
        mMediaPlayer = new MediaPlayer();
        // The surface exists here only if the view became available first. Otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(context, uri);
            mIsDataSourceSet = true;
            // If setDataSource throws IOException, this flag stays false and prepare is never
            // reached.
            prepare();
        } catch (IOException e) {
            Log.d(TAG, "Cannot open video " + uri + " : " + e.getMessage());
        }
    }

    public void play() {
        if (!mIsDataSourceSet) {
            return;
        }
        mIsPlayCalled = true;
        startIfReady();
    }

    /**
     * The view gets its new size in the layout after the change, so the video is fitted again
     * then.
     */
    public void onConfigChanged(Configuration config) {
        post(new Runnable() {
            @Override
            public void run() {
                updateTextureViewSize();
            }
        });
    }

    private void prepare() {
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = width;
                mVideoHeight = height;
                updateTextureViewSize();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // mActivity must be set through setActivity before the player prepares or
                // completes, because both callbacks use it to reach the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onVideoEnd();
                        }
                    }
                });
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsVideoPrepared = true;
                // This tries to start playback before telling the listener, so playback may
                // already be running when onVideoPrepared arrives.
                startIfReady();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onVideoPrepared();
                        }
                    }
                });
            }
        });
        // This returns at once. mIsVideoPrepared becomes true only in the onPrepared callback
        // above.
        mMediaPlayer.prepareAsync();
    }

    private void startIfReady() {
        // For example, if play() and preparation are done but the surface is not yet available,
        // nothing happens here. onSurfaceTextureAvailable then sets mIsViewAvailable and calls
        // this method again, which starts the player.
        if (mIsPlayCalled && mIsVideoPrepared && mIsViewAvailable) {
            mMediaPlayer.start();
        }
    }

    /**
     * CENTER_CROP: the video fills the view, keeping its aspect ratio; the overflow is cut off
     * equally on both sides.
     */
    private void updateTextureViewSize() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // The sizes are zero until the player reports the video size or until layout gives the
        // view its size. The transform is left unchanged until both are known.
        if (mVideoWidth == 0 || mVideoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (mScaleType == ScaleType.CENTER_CROP) {
            // TextureView stretches the video to the view's size. Scaling one axis by the ratio of
            // the two aspect ratios restores the video's shape. For example, a 1920x1080 video
            // (1.778) in a 1080x1920 view (0.5625) takes the first branch: scaleX = 1.778 / 0.5625
            // ≈ 3.16, so about 3413 px of width show through a 1080 px view.
            float videoRatio = mVideoWidth / mVideoHeight;
            float viewRatio = viewWidth / viewHeight;
            if (videoRatio > viewRatio) {
                scaleX = videoRatio / viewRatio;
            } else {
                scaleY = viewRatio / videoRatio;
            }
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mIsViewAvailable = true;
        // This fits the video immediately if its size was reported before the surface existed.
        updateTextureViewSize();
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // This is reset so that startIfReady cannot call start on the released player.
            mIsVideoPrepared = false;
        }
        mSurface = null;
        mIsViewAvailable = false;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

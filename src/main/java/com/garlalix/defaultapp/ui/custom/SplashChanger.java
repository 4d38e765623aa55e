/*
 * Picks the splash image by rotating through every drawable whose name starts with
 * default_launcher, and plays an optional default_video resource over the activity before handing
 * control back. A 1-based position, stored in the default shared preferences under
 * splash_screen_count, moves forward on each getImage call. startVideo must run first. It caches
 * the layout that the show and hide methods and the end-of-video callback toggle, and it registers
 * this object as the video view's listener.
 */
package com.garlalix.defaultapp.ui.custom;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SplashChanger implements GarlalixTextureVideoView.MediaPlayerListener {

	public static final String SPLASH_VIDEO_IDENTIFIER = "default_video";
	public static final String SPLASH_IMAGE_IDENTIFIER = "default_launcher";

	private GarlalixCruzActivity activity;
	private GarlalixTextureVideoView mVideoView;
	private RelativeLayout videoParentLayout;

	private boolean isVideoCompleted;

	public SplashChanger(GarlalixCruzActivity activity) {
		this.activity = activity;
	}

	public Drawable getImage() {
		Drawable drawable = activity.getResources().getDrawable(
				R.drawable.default_launcher);

		if (activity.getResources().getBoolean(
				R.bool.splash_screen_change_enabled)) {
			// The prefix match also catches default_launcher itself, so the default image is one
			// entry in the rotation.
			ArrayList<String> splashList = getSplashList();
			if (splashList.size() > 0) {
				int count = PreferenceManager.getDefaultSharedPreferences(
						activity).getInt("splash_screen_count", 1);
				// Wraps the rotation: with three images, a stored 4 resets to 1, so the sequence
				// runs 1, 2, 3, 1. The code itself only ever writes values of 2 or more.
				if (count > splashList.size()) {
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().remove("splash_screen_count").apply();
					count = 1;
				}
				int resourceId = activity.getResources().getIdentifier(
						splashList.get(count - 1), "drawable",
						activity.getPackageName());
				// The next position is stored before the lookup result is checked. A name that
				// resolves to 0 still advances the rotation, and the default image shows for that
				// turn.
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putInt("splash_screen_count", ++count).apply();
				if (resourceId != 0) {
					drawable = activity.getResources().getDrawable(resourceId);
				}
			}
		}

		return drawable;
	}

	private static ArrayList<String> getSplashList() {
		ArrayList<String> list = new ArrayList<String>();
		// Class.getFields returns fields in no guaranteed order, so the rotation order is whatever
		// order the runtime returns.
		Field[] drawableFields = R.drawable.class.getFields();
		for (Field field : drawableFields) {
			try {
				if (field.getName().startsWith(SPLASH_IMAGE_IDENTIFIER)) {
					list.add(field.getName());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return list;
	}

	public void startVideo() {
		videoParentLayout = (RelativeLayout) activity
				.findViewById(R.id.videoParentLayout);

		Uri dataSourceUri = getSplashVideo();
		if (dataSourceUri != null) {
			// Clears the shared dialog flag and hides the progress view before the video covers
			// the screen; onVideoEnd may set the flag again.
			GarlalixCruzActivity.mShowDialog = false;
			activity.findViewById(R.id.ws_progress_dialog).setVisibility(
					View.GONE);

			showVideoLayout();
			mVideoView = (GarlalixTextureVideoView) activity
					.findViewById(R.id.textureView);
			mVideoView.setScaleType(GarlalixTextureVideoView.ScaleType.CENTER_CROP);

			mVideoView.setActivity(activity);
			mVideoView.setDataSource(activity, dataSourceUri);
			mVideoView.setListener(this);
			mVideoView.play();
		}
	}

	private Uri getSplashVideo() {
		// Looks the video up as a drawable-typed resource. A result of 0 means there is no such
		// resource, so no video plays and the splash state is left unchanged.
		int resourceId = activity.getResources().getIdentifier(
				SPLASH_VIDEO_IDENTIFIER, "drawable", activity.getPackageName());
		if (resourceId != 0) {
			return Uri.parse("android.resource://" + activity.getPackageName()
					+ "/" + resourceId);
		}
		return null;
	}

	@Override
	public void onVideoPrepared() {

	}

	@Override
	public void onVideoEnd() {
		// On later launches the layout is hidden one second after playback ends. On the first
		// launch it stays up and the progress dialog is shown instead. new Handler() binds to the
		// calling thread's looper.
		if (!GarlalixCruzActivity.mIsFirstLaunch) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideVideoLayout();
				}
			}, 1000);

		} else {
			GarlalixCruzActivity.mShowDialog = true;
			Utility.displayProgressDailog(activity);
		}

		isVideoCompleted = true;
	}

	public void hideVideoLayout() {
		// Needs videoParentLayout, which only startVideo assigns.
		videoParentLayout.setVisibility(View.GONE);
	}

	public void showVideoLayout() {
		videoParentLayout.setVisibility(View.VISIBLE);
	}

	public void onConfigurationChanged(Configuration config) {
		if (mVideoView != null) {
			mVideoView.onConfigChanged(config);
		}
	}

	public boolean isVideoCompleted() {
		return isVideoCompleted;
	}
}

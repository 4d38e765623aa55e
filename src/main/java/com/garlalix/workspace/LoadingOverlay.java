/*
 * Activity shown before an app launches. In refresh mode it only shows a progress bar with
 * reloading text and starts no task. Otherwise it reads the app from the intent and downloads its
 * portrait and landscape splash images on a background task, each filling half of a 0-100 bar,
 * then opens GarlalixCruzActivity. The static instance is set in onCreate and cleared in finish,
 * and the task checks it to tell whether the screen is still open.
 */
package com.garlalix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Loading screen. It either shows refresh progress or downloads the selected app's splash images,
 * then starts GarlalixCruzActivity.
 */
public class LoadingOverlay extends Activity
{
	/**
	 * Non-null only between the end of onCreate and finish.
	 */
	public static LoadingOverlay instance = null;
	private WorkspaceApps app;
	public ProgressBar mDownloadProgress;
	boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ws_loadingoverlay);


		if (PreferencesManager.instance(this).hasSingleAppInGarlalixViewer())
			findViewById(R.id.parentLayout).setBackgroundColor(Color.parseColor("#989898"));
		
		
		// The FOR_REFRESH extra picks the mode and defaults to false, which means a launch.
		isRefresh = getIntent().getBooleanExtra("FOR_REFRESH", false);
		
		boolean isPreview = Utility.isPreviewMode(this);

		if (isRefresh)
		{
			findViewById(R.id.refresh_progressbar).setVisibility(View.VISIBLE);
			
			mDownloadProgress = (ProgressBar) findViewById(R.id.refresh_progressbar);
			((TextView) findViewById(R.id.loadtext)).setText("Reloading Applications...");
		}
		else
		{
			String appJson = getIntent().getStringExtra("APP_JSON");
			Gson gson = new Gson();
			// The launch path needs an APP_JSON extra, because the parsed app's splash URLs are
			// passed straight to the task.
			app = gson.fromJson(appJson, WorkspaceApps.class);

			findViewById(R.id.applaunch_progressbar).setVisibility(View.VISIBLE);
			
			mDownloadProgress = (ProgressBar) findViewById(R.id.applaunch_progressbar);
			findViewById(R.id.applaunch_progressbar).setVisibility(View.VISIBLE);
			
			if(isPreview)
				((TextView) findViewById(R.id.loadtext)).setText("Loading your application in preview mode...");
			

			DownloadSplashImage d = new DownloadSplashImage();
			// Argument order matters: doInBackground reads only index 1 (portrait URL) and index 2
			// (landscape URL).
			d.execute(app.getNetworkId(), app.getPortraitSplashUrl(), app.getLandscapeSplashUrl());
		}

		// The task's offsets of 0 and 50 assume this 0-100 scale.
		mDownloadProgress.setProgress(0);
		mDownloadProgress.setMax(100);

		instance = this;

	}

	@Override
	public void finish()
	{
		instance = null;
		super.finish();
	}

	private void startApplication()
	{
		GarlalixCruzActivity.mFromWorkspace = true;

		Intent lGarlalixCruzIntent = new Intent(this, GarlalixCruzActivity.class);
		// Reads the selected app from preferences, not from the app field parsed in onCreate.
		WorkspaceApps app = PreferencesManager.instance(getApplicationContext()).getCurrSelectedWorkSpaceApp();

		if (PreferencesManager.instance(this).hasSingleAppInGarlalixViewer())
			lGarlalixCruzIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		lGarlalixCruzIntent.putExtra("net_id", app.getNetworkId());
		
		startActivity(lGarlalixCruzIntent);
		// finish clears instance before the fade transition is applied.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Get splash images from server.
	 * **/
	class DownloadSplashImage extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			mDownloadProgress.setProgress(values[0]);
		}

		/**
		 * saves URL to given file
		 * **/
		public void saveUrlToFile(String url, String file, int offset) throws IOException
		{
			// Only spaces are encoded; any other character is passed to URL as it is.
			url = url.replaceAll(" ", "%20");
			URL url1 = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
			// A 5-second limit applies to both connect and read, so a stalled server raises
			// SocketTimeoutException and the timeout handler in doInBackground runs.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			
			InputStream input = new BufferedInputStream(connection.getInputStream());

			File baseDirectory = FileManager.getBaseDirectory(getApplicationContext());

			if (baseDirectory != null)
			{
				
				File splashDirectory = new File(baseDirectory.getPath() + File.separator + "WorkspaceImages");
				if (splashDirectory.exists() == false)
				{
					splashDirectory.mkdir();
				}
				else
				{
					Log.d("Workspace", "splashDirectory not created");
				}

				if (splashDirectory.exists())
				{
					OutputStream output = new FileOutputStream(file);
					byte data[] = new byte[1024];

					long total = 0;
					int count;
					// Is -1 when the server sends no length, so progress is skipped for that file.
					int lengthOfFile = connection.getContentLength();
					while ((count = input.read(data)) != -1)
					{
						total += count;
						// Progress can only be computed when the server reports the length
						if (lengthOfFile > 0)
						{
							// Each file adds up to 50 points on top of its offset. For example, a
							// 2000-byte landscape file with 1000 bytes read gives 1000*50/2000 =
							// 25, plus 50, so the bar shows 75.
							publishProgress((int) (total * 50) / lengthOfFile + offset);
						}

						output.write(data, 0, count);
					}

					output.flush();
					output.close();
				}
				else
				{
					Log.d("Workspace", "splashDirectory does not exist");
					
				}
			}
			input.close();
		}

		/**
		 * Takes URL and downloads it to the file storage with name as md5 convertion of the url
		 * **/
		@Override
		protected Void doInBackground(String... params)
		{

			try
			{
				// With no URLs and the screen still open, the bar is filled by 5 every 100 ms,
				// which takes 20 steps (about 2 seconds) to reach 100.
				if (TextUtils.isEmpty(params[1]) && TextUtils.isEmpty(params[2]) && instance != null)
				{
					while (mDownloadProgress.getProgress() < mDownloadProgress.getMax())
					{
						Thread.sleep(100);
						mDownloadProgress.setProgress(mDownloadProgress.getProgress() + 5);
					}
				}
				else
				{

					File splashDirectory = new File(FileManager.getBaseDirectory(getApplicationContext()).getPath() + File.separator + "WorkspaceImages");

					if (splashDirectory.exists() == false)
					{
						splashDirectory.mkdirs();
					}
					
					// Removes the previous app's splash files so the folder holds only the current
					// ones.
					FileUtils.cleanDirectory(splashDirectory);
					
					// Only http or https URLs are downloaded; otherwise the bar jumps straight
					// past that file's half.
					if (params[1] != null && (params[1].startsWith("http://") || params[1].startsWith("https://")))
					{
						// The file name is the MD5 hex of the URL plus .png, so a reader can find
						// the file again by hashing the same URL.
						saveUrlToFile(params[1], splashDirectory.getAbsolutePath() + File.separator + AQUtility.getMD5Hex(params[1]) + ".png", 0);
					}
					else
					{
						publishProgress(50);
					}

					if (params[2] != null && (params[2].startsWith("http://") || params[2].startsWith("https://")))
					{
						saveUrlToFile(params[2], splashDirectory.getAbsolutePath() + File.separator + AQUtility.getMD5Hex(params[2]) + ".png", 50);
					}
					else
					{
						publishProgress(100);
					}
				}

			}
			catch (SocketTimeoutException e)
			{

				Log.d("Workspace Splash Timeout", e.getStackTrace().toString());
				if (instance != null)
				{
					// The task has already finished the activity, so onPostExecute sees
					// isFinishing and does not start the app.
					setResult(Activity.RESULT_CANCELED);
					LoadingOverlay.this.finish();
				}

				LoadingOverlay.this.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// The alert must be shown on the UI thread, and is skipped if the task was
						// cancelled.
						if(isCancelled()==false)
							Utility.displayAlert(LoadingOverlay.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
					}
				});

			}
			catch (Exception e)
			{
				// Any other failure is only printed, so onPostExecute still starts the app even
				// without splash images.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(null);
			// Launches only while the screen is still open and the task was not cancelled.
			if(isFinishing()==false && isCancelled()==false)
			{
				setResult(Activity.RESULT_OK);
				startApplication();
			}
				
		}
	}
}

/*
 * Application object holding app-wide state: a static application context, an observable, a
 * floating progress button shown in a system-level window, a progress notification, the current
 * activity, and a timer that ends the process after a stay in the background. BaseActivity feeds
 * it onPause, onStop and onResume calls; the pause and resume counts are compared 500 ms after a
 * stop or resume to flip isInForeground. When the app is judged to be in the background and no ad
 * is loaded, analytics get a pause event and the kill timer starts; the next resume cancels that
 * timer. onCreate must run first, since it creates the progress button and the notification
 * builder that the other methods use.
 */
package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garlalix.ads.AdmobListener;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.GarlalixObservable;
import com.garlalix.defaultapp.ui.custom.ProgressButton;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Utility;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseApplication extends Application {
    /**
     * Set in onCreate, so it is null before the Application is created.
     */
    public static Context mAppContext;
    /**
     * Tasks run on pooled worker threads that are created as needed, not on the main thread.
     */
    public static final Executor MAIN_THREAD_EXECUTOR = Executors.newCachedThreadPool();
    public static final String KILL_APP_IN_BACKGROUND_IN_MILLISEC_IDENTIFIER = "kill_app_in_background_in_millisec";

    public GarlalixObservable mGarlalixObservable;
    private ProgressButton mProgressButton;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * The last activity passed to setActivity by BaseActivity.onCreate; it is not cleared when
     * that activity is destroyed.
     */
    private Activity mActivity;
    private CountDownTimer mAppKillingCountDownTimer;

    /**
     * Starts true, so the first stop schedules a background check.
     */
    private boolean isInForeground = true;
    /**
     * Both counters only ever grow and are compared, never reset.
     */
    private int resumed = 0;
    private int paused = 0;

    public void onPause() {
        paused++;
    }

    public void onStop() {
        // The 500 ms delay lets the next activity's resume be counted first. For example, when
        // switching from A to B, A pauses (paused=1), B resumes (resumed=2) and A stops; at the
        // check 1 < 2, so the app stays in the foreground. Pressing home instead leaves paused=2
        // and resumed=2, so it goes to the background.
        if (isInForeground) {
            synchronized (this) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        foregroundOrBackground();
                        // While an ad is loaded, going to the background neither reports to
                        // analytics nor starts the kill timer; the analytics pause event is also
                        // skipped during the first launch.
                        if (!isInForeground() && !AdmobListener.isAdLoaded) {
                            if (AnalyticsFactory.getAnalyticsInstance() != null && !GarlalixCruzActivity.mIsFirstLaunch) {
                                AnalyticsFactory.getAnalyticsInstance().onApplicationPause();
                            }
                            killAppInBackground();
                        }
                    }
                }, 500);
            }
        }
        // Hidden on every stop and shown again on every resume.
        mProgressButton.setVisibility(View.GONE);
    }

    public void onResume() {
        // Any resume stops a running kill timer before the foreground check is made.
        cancelKillingAppTask();
        mProgressButton.setVisibility(View.VISIBLE);
        resumed ++;
        // Only scheduled while the app is in the background; if resumes then outnumber pauses, the
        // app becomes foreground and reports a background-to-foreground launch.
        if (!isInForeground) {
            synchronized (this) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        foregroundOrBackground();
                        if (isInForeground() && !AdmobListener.isAdLoaded) {
                            if (AnalyticsFactory.getAnalyticsInstance() != null && !GarlalixCruzActivity.mIsFirstLaunch) {
                                AnalyticsFactory.getAnalyticsInstance().reportLaunchEvent("BToFLaunch");
                                AnalyticsFactory.getAnalyticsInstance().onApplicationResume();
                            }
                        }
                    }
                }, 500);

            }
        }
    }

    public void foregroundOrBackground() {
        // State changes only when the counts disagree with it; otherwise the flag is left as it
        // is.
        if (paused >= resumed && isInForeground) {
            isInForeground = false;
        } else if (resumed > paused && !isInForeground) {
            isInForeground = true;
        }
    }

    public boolean isInForeground() {
        return this.isInForeground;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        mAppContext = getApplicationContext();
		mGarlalixObservable = new GarlalixObservable();
		mProgressButton = new ProgressButton(getApplicationContext());
		// With a maximum of 100, setProgress values are read on a 0 to 100 scale.
		mProgressButton.setMax(100);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(getApplicationContext());
		mProgressButton.setDrawableSize(Utility.convertDpToPx(38, getApplicationContext()));
	}


	public GarlalixObservable getObserver(){
		return mGarlalixObservable;
	}
	public void showProgressButton(){
		mProgressButton.startAnimating();
		mProgressButton.setProgress(0);
		addViewToWindow(mProgressButton);
	}
	public void showNotification(String title, String body,int smallIcon){
		mBuilder.setContentTitle(title).setContentText(body).setSmallIcon(smallIcon);
		// Id 0 is shared by showNotification, setNotificationProgress and completeNotification, so
		// each call updates the same notification; the reused builder keeps the title and text
		// between calls.
		mNotifyManager.notify(0,mBuilder.build());
	}
	public void setProgress(int progress){
		mProgressButton.setProgress(progress);
	}
	public void setNotificationProgress(int progress){
		// Determinate bar out of 100, matching the progress button's scale.
		mBuilder.setProgress(100, progress, false);
		mNotifyManager.notify(0,mBuilder.build());
	}
	public void removeProgressButton(){
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.removeView(mProgressButton);
	}
	public void completeNotification(String title, String body){
		// Progress of (0, 0, false) removes the bar from the finished notification.
		mBuilder.setContentTitle(title).setContentText(body).setProgress(0, 0, false);
		mNotifyManager.notify(0,mBuilder.build());
	}
	public void removeAllNotification(){
		mNotifyManager.cancelAll();
	}

	private void addViewToWindow(View view){
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// A system-error-level overlay that is neither focusable nor touchable, so touches pass
		// through it to the app below; it is placed 5 px in from the top-right corner.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,PixelFormat.RGBA_8888);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.y = 5;
		params.x = 5;
		wm.addView(view, params);
	}

    public void onActivityClose(){
        if(AnalyticsFactory.getAnalyticsInstance() != null){
            AnalyticsFactory.getAnalyticsInstance().updatePreviousAnalyticInfo();
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private void killAppInBackground(){
        // A delay of 0, which includes a missing resource, disables killing; an existing timer is
        // never replaced.
        final int killDelay = getTimeBasedOnConfig();
        if(killDelay != 0 && mAppKillingCountDownTimer == null) {
            // Ticks every 1000 ms but does nothing on them; at the end it finishes the last
            // registered activity and then ends the process with System.exit(0).
            mAppKillingCountDownTimer = new CountDownTimer(killDelay, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if(mActivity != null) {
                        mActivity.finish();
                    }
                    System.exit(0);
                }
            };
            mAppKillingCountDownTimer.start();
        }
    }

    private int getTimeBasedOnConfig() {
        try {
            // Looks up the resource id by name through reflection on R.integer; because the field
            // is static, the argument passed to getInt is ignored.
            Field field = R.integer.class.getField(KILL_APP_IN_BACKGROUND_IN_MILLISEC_IDENTIFIER);
            return getResources().getInteger(field.getInt(KILL_APP_IN_BACKGROUND_IN_MILLISEC_IDENTIFIER));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Any failed lookup returns 0, which means no kill timer.
        return 0;
    }

    public void cancelKillingAppTask() {
        if(mAppKillingCountDownTimer != null) {
            // Clearing the field lets killAppInBackground create a new timer on the next
            // background check.
            mAppKillingCountDownTimer.cancel();
            mAppKillingCountDownTimer = null;
        }
    }
}
